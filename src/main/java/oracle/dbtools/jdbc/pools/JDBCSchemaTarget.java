/*
 * Binds one data source identifier to a JDBC connection pool and carries the request attributes
 * for a schema: workspace identifier, base path, crypto keys and identity domain. The constructor
 * loads a DataSourceConnection from the pool resolver straight away and keeps it in a MaybeValid
 * holder. After that, pool, getConnection and connectionDescriptor either use that loaded value or
 * rethrow the load error. Targets are never changed in place: modify copies every attribute into a
 * Builder. resolve uses that Builder to make a copy bound to a container or service named by a URL
 * prefix, then tests the copy with a real connection.
 */
package oracle.dbtools.jdbc.pools;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.SchemaConnectionFactory;
import oracle.dbtools.common.config.db.SchemaConnectionFactoryBase;
import oracle.dbtools.common.functions.MaybeValid;
import oracle.dbtools.common.functions.Validity;
import oracle.dbtools.common.jdbc.ConfigurationIsTemplateException;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.DataSourceConnection;
import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.SchemaTarget;
import oracle.ucp.jdbc.PoolDataSource;

public class JDBCSchemaTarget extends SchemaConnectionFactoryBase implements DataSourceTarget,
		SchemaTarget, SchemaConnectionFactory {

	private final BigInteger apexWorkspaceIdentifier;
	private final String basePath;
	private final JDBCPoolResolver poolResolver;
	private final CryptoKeys cryptoKeys;
	/**
	 * Holds either the loaded DataSourceConnection or the error from loading it. It is filled
	 * once, in the constructor, using the resolver's clock.
	 */
	private final transient MaybeValid<DataSourceConnection> ds;
	private final IdentityDomain identityDomain;
	private final transient Log log;

	private JDBCSchemaTarget(Log log, JDBCPoolResolver poolResolver,
			DataSourceIdentifier schema, IdentityDomain identityDomain,
			String basePath, CryptoKeys cryptoKeys,
			BigInteger apexWorkspaceIdentifier) {
		super(log, schema);
		this.log = log;
		this.poolResolver = poolResolver;
		this.identityDomain = identityDomain;
		this.basePath = basePath;
		this.cryptoKeys = cryptoKeys;
		this.apexWorkspaceIdentifier = apexWorkspaceIdentifier;

		// Loading happens during construction, so every built target, including each candidate
		// made by resolve, already tries to resolve its pool. A failure is kept in ds instead of
		// being thrown here.
		this.ds = MaybeValid.loader(poolResolver.clock(),
				() -> new DataSourceConnection(log, poolResolver.resolve(), schema)).load();
	}

	@Override
	public BigInteger apexWorkspaceIdentifier() {
		return apexWorkspaceIdentifier;
	}

	@Override
	public String basePath() {
		return basePath;
	}

	public Configuration conf() {
		return poolResolver.conf();
	}

	public ConnectionDescriptor connectionDescriptor() {
		// Narrows the pool's descriptor to this target's identifier. If the pool failed to load,
		// dataSourceConnection throws first.
		return pool().descriptor().schema(id());
	}

	@Override
	public CryptoKeys cryptoKeys() {
		return cryptoKeys;
	}

	protected PoolDataSource dataSource() throws SQLException {
		return pool();
	}

	/**
	 * Exposes the load failure held in ds without throwing, unlike pool().
	 */
	public Throwable error() {
		return ds.error();
	}
	
	public Connection getConnection(ConnectionSchemaType userType)
			throws SQLException {
		return dataSourceConnection().getConnection(userType);
	}

	@Override
	public IdentityDomain identityDomain() {
		return identityDomain;
	}

	public boolean isPresent() {
		return true;
	}

	/**
	 * A ConfigurationIsTemplateException from pool() makes the target report invalid. Any other
	 * exception from pool() still propagates.
	 */
	public boolean isValid() {
		JDBCPool pool;
		try {
			pool = pool();
		} catch (ConfigurationIsTemplateException e) {
			return false;
		}
		return pool.isValid();
	}

	public Log log() {
		return log;
	}
	
	/**
	 * Keeps this target's pool resolver and identifier, and takes the workspace identifier, base
	 * path, crypto keys and identity domain from the given schema. A null identity domain there
	 * becomes IdentityDomain.none().
	 */
	public JDBCSchemaTarget merge(SchemaTarget schema) {
		JDBCSchemaTarget merged = modify()
				.apexWorkspaceIdentifier(schema.apexWorkspaceIdentifier())
				.basePath(schema.basePath()).cryptoKeys(schema.cryptoKeys())
				.identityDomain(schema.identityDomain()).build();

		return merged;
	}

	@Override
	public Builder modify() {
		return new Builder(log, poolResolver, id()).identityDomain(
				identityDomain).cryptoKeys(cryptoKeys).basePath(basePath)
				.apexWorkspaceIdentifier(apexWorkspaceIdentifier);
	}

	public JDBCPool pool() {
		return (JDBCPool) dataSourceConnection().dataSource();
	}

	/**
	 * Returns null when the prefix is null, when the identifier already has a service or
	 * container, or when neither kind of switch applies. Otherwise it returns the result of
	 * probing a derived target.
	 */
	public DataSourceTarget.ResolvedTarget resolve(String prefix) {
		if (prefix != null) {
			// Only an ID without a service or container set is adjusted here.
			String maybePDBIdentifier = prefix.toUpperCase();
			boolean resolved = id().service() != null || id().container() != null;
			if (!resolved) {
				// Switch to the container named by the prefix.
				if(supportsContainerSwitch()) {
					JDBCSchemaTarget pdb = modify().container(maybePDBIdentifier).build();
					return resolve(prefix, pdb);
				} else {
					// If the database is configured through a service name suffix, then resolve
					// the service name formed from the prefix and that suffix.
					String serviceNameSuffix = conf().get("db.serviceNameSuffix");
					// A prefix starting with an underscore is never turned into a service name.
					// For example, prefix "hr" with suffix "_SVC" gives service "HR_SVC".
					if(serviceNameSuffix != null && !prefix.startsWith("_") ) {
						String service = maybePDBIdentifier + serviceNameSuffix;
						JDBCSchemaTarget pdb = modify().service(service).build();
						return resolve(prefix, pdb);
					}
				}
			}
		}
		return null;
	}

	public boolean supportsSchemaResolution() {
		return connectionDescriptor().supportsSchemaResolution();
	}

	@Override
	public String toString() {
		return "JDBCSchemaTarget [apexWorkspaceIdentifier="
				+ apexWorkspaceIdentifier + ", cryptoKeys=" + cryptoKeys
				+ ", ds=" + ds + ", id=" + id() + ", identityDomain="
				+ identityDomain + ", log=" + log + "]";
	}

	public Validity validity() {
		return isValid() ? Validity.VALID : Validity.INVALID;
	}

	/**
	 * Unwraps ds. It returns the loaded connection, rethrows a RuntimeException load error
	 * unchanged, and wraps any other error in IllegalStateException, so callers need no throws
	 * clause.
	 */
	private DataSourceConnection dataSourceConnection() {
    	if(ds == null) {
    		log.warning("The DataSourceConnection assosiated to: "+this.toString()+" , was "+ds);
    	}
		if (ds.isValid()) {
			return ds.get();
		}
		Throwable error = ds.error();
		if (error instanceof RuntimeException) {
			throw (RuntimeException) error;
		}
		throw new IllegalStateException(error);
	}

	/**
	 * Probes the candidate by opening a connection and closing it at once; success yields the
	 * resolved target. Credential failures are rethrown so they surface rather than reading as an
	 * unknown prefix. Any other pool or SQL failure yields null.
	 */
	private DataSourceTarget.ResolvedTarget resolve(String prefix, JDBCSchemaTarget pdb) {
		try (Connection conn = pdb.getConnection()) {
			return resolved(prefix, pdb);
		} catch (ConnectionPoolException e) {
			Throwable cause = e.getCause();
			if (cause instanceof SQLException) {
				SQLException sqlCause = (SQLException) cause;
				if (sqlCause.getErrorCode() == 1017
						|| sqlCause.getErrorCode() == 1005) {
					// ORA-01017 invalid username/password; logon denied
					// ORA-01005 Null password given
					throw e;
				}
			}
			// Other connection failures mean the prefix does not resolve
		} catch (SQLException e) {
			// ignore 
		}
		return null;
	}

	/**
	 * @return True if no service name suffix is configured and the connection
	 *         descriptor supports switching containers.
	 */
	private boolean supportsContainerSwitch() {
		String serviceNameSuffix = conf().get(
				"db.serviceNameSuffix");
		return serviceNameSuffix == null
				&& connectionDescriptor().supportsContainerSwitch();
	}

	/**
	 * Collects the attributes for a new target. The pool and schema fields wrap builders taken
	 * from the resolver and the identifier, so service and container settings reach them.
	 */
	public static class Builder implements DataSourceTarget.Builder,
			SchemaTarget.Builder, SchemaConnectionFactory.Builder {

		/**
		 * Defaults to none, so a built target never holds a null identity domain.
		 */
		private IdentityDomain identityDomain = IdentityDomain.none();
		private final Log log;
		private final JDBCPoolResolver.Builder pool;
		private final DataSourceIdentifier.Builder schema;

		private BigInteger apexWorkspaceIdentifier;
		private String basePath;
		private CryptoKeys cryptoKeys;

		Builder(Log log, JDBCPoolResolver pool, DataSourceIdentifier schema) {
			this.log = log;
			this.pool = pool.modify();
			this.schema = schema.modify();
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
		public JDBCSchemaTarget build() {
			// Each build makes a fresh resolver and identifier, and so a new target whose
			// constructor loads its own connection.
			JDBCPoolResolver pool = this.pool.build();
			return new JDBCSchemaTarget(log, pool, schema.build(), identityDomain, basePath, cryptoKeys,
					apexWorkspaceIdentifier);
		}

		@Override
		public Builder container(String container) {
			schema.container(container);
			return this;
		}

		@Override
		public Builder cryptoKeys(CryptoKeys cryptoKeys) {
			this.cryptoKeys = cryptoKeys;
			return this;
		}

		@Override
		public Builder identityDomain(IdentityDomain identityDomain) {
			if (identityDomain == null) {
				this.identityDomain = IdentityDomain.none();
			} else {
				this.identityDomain = identityDomain;
			}
			return this;
		}

		@Override
		public Builder pool(String pool) {
			return this;
		}
		
		@Override
		public Builder poolType(PoolType poolType) {
			// ignore
			return this;
		}

		@Override
		public Builder schema(String schema) {
			this.schema.schema(schema);
			return this;
		}

		@Override
		public Builder schema(String schema, String password) {
			this.schema.schema(schema, password);
			return this;
		}

		@Override
		public Builder schemaType(SchemaType schemaType) {
			this.schema.schemaType(schemaType);
			return this;
		}

		/**
		 * The service is set on both the resolver and the identifier so the resolved pool matches
		 * the target's identity. container, by contrast, changes only the identifier.
		 */
		@Override
		public Builder service(String service) {
			this.pool.service(service);
			this.schema.service(service);
			return this;
		}
	}

	/**
	 * Builds a target with no workspace identifier, base path or crypto keys, and with the none
	 * identity domain.
	 */
	public static JDBCSchemaTarget schemaTarget(Log log,
			JDBCPoolResolver pool, DataSourceIdentifier id) {
		return new Builder(log, pool, id)
				.build();
	}
}
