/*
 * Serves as the injected DatabaseURLMappings: each builder() call returns a fresh
 * DatabaseURLMappingImpl.Builder over the same shared dependency bundle, while dataSources() and
 * requestMappers() return the injected data source targets and the bundle's request mappers. No
 * other state is kept, so dataSources() always returns the instance given at construction.
 */
package oracle.dbtools.url.mapping.db;

import jakarta.inject.Inject;

import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.RequestMappers;

@Provides
public class DatabaseURLMappingsProvider implements DatabaseURLMappings {
  @Inject
  DatabaseURLMappingsProvider(final DatabaseURLMappingDependencies deps, DataSourceTargets dataSources) {
    this.deps = deps;
    this.dataSources = dataSources;
  }

  /* (non-Javadoc)
   * @see oracle.dbtools.url.mapping.db.DatabaseURLMappings#builder()
   */
  @Override
  public DatabaseURLMapping.Builder builder() {
    return new DatabaseURLMappingImpl.Builder(this.deps);
  }
  
  /* (non-Javadoc)
   * @see oracle.dbtools.url.mapping.db.DatabaseURLMappings#dataSources()
   */
  @Override
  public DataSourceTargets dataSources() {
    return this.dataSources;
  }
  
  /* (non-Javadoc)
   * @see oracle.dbtools.url.mapping.db.DatabaseURLMappings#requestMappers()
   */
  @Override
  public RequestMappers requestMappers() {
    return this.deps.requestMappers;
  }

  private final DatabaseURLMappingDependencies deps;
  private final DataSourceTargets dataSources;

}
