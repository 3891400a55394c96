package oracle.dbtools.url.mapping.db;

import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.url.mapping.RequestMappers;

/**
 * Makes {@link DatabaseURLMapping}s.
 */
public interface DatabaseURLMappings {

	/**
	 * @return a builder of a mapping that maps any path until given a request mapper
	 */
	public DatabaseURLMapping.Builder builder();

	/**
	 * @return the databases that mappings can target
	 */
	public DataSourceTargets dataSources();

	/**
	 * @return the request mappers that mappings can use
	 */
	public RequestMappers requestMappers();
}
