/*
 * Creates TenantMappingCache instances that share the injected log and cache configurations, so
 * each caller supplies only its own loader. Every call builds a new, separate cache.
 */
package oracle.dbtools.url.mapping.tenant;

import jakarta.inject.Inject;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
public class TenantMappingCacheFactory {
  private final Log log; 
  private final CacheConfigurations confs;

  @Inject
  public TenantMappingCacheFactory(Log log, CacheConfigurations cacheConfs) {
    this.log = log;
    this.confs = cacheConfs;
  }
  
  public <K, V extends TenantMapping> TenantMappingCache<K, V> getTenantMappingCache(TenantMapping.Loader<K, V> loader) {
    return new TenantMappingCache<>(this.log, loader, confs);    
  }
}
