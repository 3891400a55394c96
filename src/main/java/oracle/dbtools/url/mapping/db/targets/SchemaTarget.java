package oracle.dbtools.url.mapping.db.targets;

import java.math.BigInteger;

import oracle.dbtools.auth.crypto.CryptoKeys;
import oracle.dbtools.auth.domain.IdentityDomain;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.common.pools.SchemaType;

/**
 * A schema in a database pool, with what the pool's mapping tables record of it.
 */
public interface SchemaTarget extends DataSourceTarget {

	/**
	 * @return the identifier of the APEX workspace of the schema, null if it has none
	 */
	public BigInteger apexWorkspaceIdentifier();

	/**
	 * @return the path alias of the schema, null if it has none
	 */
	public String basePath();

	/**
	 * @return the keys the schema's own cookies and tokens are protected with, null if it has none
	 */
	public CryptoKeys cryptoKeys();

	/**
	 * @return the identity domain of the schema
	 */
	public IdentityDomain identityDomain();

	/**
	 * These are covariant overrides, so a chain of builder calls keeps the schema-specific setters
	 * available.
	 */
	@Override
	public Builder modify();

	/**
	 * Every inherited setter is redeclared to return this Builder. Without that, calling pool() or
	 * schema() would lose apexWorkspaceIdentifier(), basePath() and the other schema setters.
	 */
	public interface Builder extends DataSourceTarget.Builder {

		public Builder apexWorkspaceIdentifier(BigInteger apexWorkspaceIdentifier);

		public Builder basePath(String basePath);

		@Override
		public SchemaTarget build();

		@Override
		public Builder container(String container);

		public Builder cryptoKeys(CryptoKeys cryptoKeys);

		public Builder identityDomain(IdentityDomain identityDomain);

		@Override
		public Builder pool(String pool);

		@Override
		public Builder poolType(PoolType poolType);

		@Override
		public Builder schema(String schema);

		@Override
		public Builder schema(String schema, String password);

		@Override
		public Builder schemaType(SchemaType schemaType);

		@Override
		public Builder service(String service);
	}
}
