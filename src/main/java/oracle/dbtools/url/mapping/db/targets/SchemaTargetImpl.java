/*
 * Wraps a DataSourceTarget with four pieces of schema metadata: workspace identifier, path alias,
 * crypto keys and identity domain. Every connection, configuration, validity and authentication
 * call is passed unchanged to the wrapped target, and only the metadata is answered here.
 * Instances come only from the nested Builder. The Builder forwards pool, schema, service and
 * container settings to a builder of the target and keeps the metadata itself. Its build() builds
 * that target and pairs it with the metadata. modify() goes the other way, seeding a new Builder
 * with the target and this instance's metadata, so a copy can change one value and keep the rest.
 */
package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.auth.JDBCAuthenticationMode;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.HasDataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * A {@link SchemaTarget} over the {@link DataSourceTarget} of the schema: connections come from
 * the target, the metadata is held beside it.
 */
final class SchemaTargetImpl implements SchemaTarget, HasDataSourceTarget {

	/**
	 * Settings of the pool go straight into the target builder, while metadata waits in fields
	 * until build(). Each setter returns this, so calls chain in any order.
	 */
	static final class Builder implements SchemaTarget.Builder {
		private BigInteger apexWorkspaceIdentifier;
		private String basePath;
		private CryptoKeys cryptoKeys;
		/**
		 * Starts as no domain rather than null, so a builder whose domain is never set still
		 * passes a non-null domain to the constructor.
		 */
		private IdentityDomain identityDomain = IdentityDomain.none();
		private final DataSourceTarget.Builder target;

		/**
		 * Starts from a builder of the given target, so any pool setting not overridden keeps the
		 * target's value.
		 */
		Builder(DataSourceTarget target) {
			this.target = target.modify();
		}

		@Override
		public Builder apexWorkspaceIdentifier(BigInteger apexWorkspaceIdentifier) {
			this.apexWorkspaceIdentifier = apexWorkspaceIdentifier;
			return this;
		}

		@Override
		public Builder basePath(String basePath) {
			this.basePath = basePath;
			return this;
		}

		@Override
		public SchemaTargetImpl build() {
			// The wrapped target is built only here, after every forwarded setting has been
			// applied to its builder.
			return new SchemaTargetImpl(target.build(), apexWorkspaceIdentifier, basePath, cryptoKeys, identityDomain);
		}

		@Override
		public Builder container(String container) {
			target.container(container);
			return this;
		}

		@Override
		public Builder cryptoKeys(CryptoKeys cryptoKeys) {
			this.cryptoKeys = cryptoKeys;
			return this;
		}

		/**
		 * Null is no identity domain.
		 */
		@Override
		public Builder identityDomain(IdentityDomain identityDomain) {
			// Together with the field's starting value, this means the constructor never receives
			// a null domain from this builder.
			this.identityDomain = identityDomain == null ? IdentityDomain.none() : identityDomain;
			return this;
		}

		@Override
		public Builder pool(String pool) {
			target.pool(pool);
			return this;
		}

		@Override
		public Builder poolType(PoolType poolType) {
			target.poolType(poolType);
			return this;
		}

		@Override
		public Builder schema(String schema) {
			target.schema(schema);
			return this;
		}

		@Override
		public Builder schema(String schema, String password) {
			target.schema(schema, password);
			return this;
		}

		@Override
		public Builder schemaType(SchemaType schemaType) {
			target.schemaType(schemaType);
			return this;
		}

		@Override
		public Builder service(String service) {
			target.service(service);
			return this;
		}
	}

	/**
	 * Private, so the Builder is the only way to make an instance, and the Builder keeps
	 * identityDomain non-null.
	 */
	private SchemaTargetImpl(DataSourceTarget target, BigInteger apexWorkspaceIdentifier, String basePath, CryptoKeys cryptoKeys,
			IdentityDomain identityDomain) {
		this.target = target;
		this.apexWorkspaceIdentifier = apexWorkspaceIdentifier;
		this.basePath = basePath;
		this.cryptoKeys = cryptoKeys;
		this.identityDomain = identityDomain;
	}

	@Override
	public BigInteger apexWorkspaceIdentifier() {
		return apexWorkspaceIdentifier;
	}

	@Override
	public JDBCAuthenticationMode authenticationMode() {
		return target.authenticationMode();
	}

	@Override
	public String basePath() {
		return basePath;
	}

	@Override
	public boolean canAuthenticate(String user) {
		return target.canAuthenticate(user);
	}

	@Override
	public Configuration conf() {
		return target.conf();
	}

	@Override
	public ConnectionDescriptor connectionDescriptor() throws SQLException {
		return target.connectionDescriptor();
	}

	@Override
	public CryptoKeys cryptoKeys() {
		return cryptoKeys;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Only another SchemaTargetImpl can be equal. A different SchemaTarget holding the same
		// values is not.
		if (!(obj instanceof SchemaTargetImpl)) {
			return false;
		}
		SchemaTargetImpl other = (SchemaTargetImpl) obj;
		return Objects.equals(target, other.target) && Objects.equals(apexWorkspaceIdentifier, other.apexWorkspaceIdentifier)
				&& Objects.equals(basePath, other.basePath) && Objects.equals(cryptoKeys, other.cryptoKeys)
				&& Objects.equals(identityDomain, other.identityDomain);
	}

	@Override
	public Throwable error() {
		return target.error();
	}

	@Override
	public Connection getConnection(ConnectionSchemaType userType) throws SQLException {
		return target.getConnection(userType);
	}

	@Override
	public int hashCode() {
		// cryptoKeys is left out of the hash but compared in equals. Equal instances still hash
		// alike, because every value hashed here is also compared there.
		return Objects.hash(target, apexWorkspaceIdentifier, basePath, identityDomain);
	}

	@Override
	public DataSourceIdentifier id() {
		// Identity comes from the wrapped target, so two instances that differ only in metadata
		// report the same id.
		return target.id();
	}

	@Override
	public IdentityDomain identityDomain() {
		return identityDomain;
	}

	@Override
	public Connection inject(Services.Builder services, ConnectionSchemaType connectionType, Set<TypeQualifier<Connection>> constraints)
			throws ConnectionPoolException, SQLException, IllegalStateException {
		return target.inject(services, connectionType, constraints);
	}

	@Override
	public boolean isPresent() {
		return target.isPresent();
	}

	@Override
	public boolean isValid() {
		return target.isValid();
	}

	@Override
	public Log log() {
		return target.log();
	}

	/**
	 * The builder starts from this schema: its target and its metadata.
	 */
	@Override
	public Builder modify() {
		// The domain goes through the builder's setter, so a null can't enter. This instance's
		// fields are final, so changes made on the builder reach only the instance it builds.
		return new Builder(target).apexWorkspaceIdentifier(apexWorkspaceIdentifier).basePath(basePath).cryptoKeys(cryptoKeys)
				.identityDomain(identityDomain);
	}

	@Override
	public ResolvedTarget resolve(String prefix) {
		return target.resolve(prefix);
	}

	@Override
	public boolean supportsSchemaResolution() {
		return target.supportsSchemaResolution();
	}

	@Override
	public DataSourceTarget target() {
		// Gives the bare target without the metadata, for callers that work through
		// HasDataSourceTarget.
		return target;
	}

	@Override
	public String toString() {
		// Shows the target's id and three of the metadata values, and leaves out the crypto keys.
		return "SchemaTargetImpl [id=" + id() + ", basePath=" + basePath + ", apexWorkspaceIdentifier=" + apexWorkspaceIdentifier
				+ ", identityDomain=" + identityDomain + "]";
	}

	@Override
	public boolean useRequestCredentials() {
		return target.useRequestCredentials();
	}

	@Override
	public Validity validity() {
		return target.validity();
	}

	private final BigInteger apexWorkspaceIdentifier;
	private final String basePath;
	private final CryptoKeys cryptoKeys;
	private final IdentityDomain identityDomain;
	private final DataSourceTarget target;
}
