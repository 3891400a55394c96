/*
 * Keeps one PerSchemaCache per URL mapping target for the whole application, creating it the first
 * time a target is requested.
 */
package oracle.dbtools.rest.resource.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.inject.Inject;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.url.mapping.db.targets.URLMappingTargetIdentifier;

@Provides
@ApplicationScoped
public class SchemaCaches {

  private final LoadingCache<URLMappingTargetIdentifier, PerSchemaCache> schemas;

  @Inject
  public SchemaCaches(final Log log, final CacheConfigurations confs) {
    // No size limit or expiry is configured, so an entry stays until the application scope ends.
    this.schemas = CacheBuilder.newBuilder().build(new CacheLoader<URLMappingTargetIdentifier, PerSchemaCache>() {
      @Override
      public PerSchemaCache load(URLMappingTargetIdentifier key) throws Exception {
        return new PerSchemaCache(log, confs);
      }
    });
  }

  public PerSchemaCache schemaCache(URLMappingTargetIdentifier schema) {
    // The first call for a target runs the loader, and later calls return the same instance; a
    // loader failure surfaces as an unchecked exception.
    PerSchemaCache cache = this.schemas.getUnchecked(schema);
    return cache;
  }

}
