package oracle.dbtools.url.mapping.db.targets;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.pools.DataSourceTarget;

/**
 * Finds the schemas of database pools, with their metadata, as the pools' mapping tables record
 * them.
 */
public interface SchemaTargets {

	/**
	 * @param schema the pool and schema
	 * @return the schema, null if the pool records none of that name
	 */
	public SchemaTarget schemaTarget(DataSourceIdentifier schema);

	/**
	 * @param target the pool and schema
	 * @return the schema, null if the pool records none of that name
	 */
	public SchemaTarget schemaTarget(DataSourceTarget target);

	/**
	 * @param target      the pool
	 * @param schemaAlias the path alias of a schema
	 * @return the schema the alias maps to, null if there is none
	 */
	public SchemaTarget schemaTarget(DataSourceTarget target, String schemaAlias);
}
