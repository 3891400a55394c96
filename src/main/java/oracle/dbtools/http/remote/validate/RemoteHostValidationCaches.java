/*
 * Holds one PerRemoteValidationCache per RemoteHostIdentifier in a Guava LoadingCache. The cache
 * is built from the host cache configuration. Entries are created lazily on first lookup. Each
 * entry gets the same log, cache configurations and remote configuration, which may be null
 * because it is optional.
 */
package oracle.dbtools.http.remote.validate;

import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import jakarta.inject.Inject;

import oracle.dbtools.cache.CacheConfigurations;
import oracle.dbtools.conf.remote.RemoteConfiguration;
import oracle.dbtools.plugin.api.di.annotations.ApplicationScoped;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@ApplicationScoped
public class RemoteHostValidationCaches {


    
    @Inject
    RemoteHostValidationCaches(Log log, 
            CacheConfigurations confs, 
            @Optional RemoteConfiguration remoteConfiguration) {
        
        this.hosts = confs.host().cacheBuilder().build(new CacheLoader<RemoteHostIdentifier, PerRemoteValidationCache>() {
            @Override
            public PerRemoteValidationCache load(RemoteHostIdentifier key) {
                return new PerRemoteValidationCache(log, confs, remoteConfiguration); 
                        
            }
        });
    }
    
    public PerRemoteValidationCache hostCache(RemoteHostIdentifier host) {
        // getUnchecked loads a missing entry through the loader above and wraps any loader failure
        // in an unchecked exception.
        PerRemoteValidationCache cache = this.hosts.getUnchecked(host);
        return cache;
    }

    
    
    private final LoadingCache<RemoteHostIdentifier, PerRemoteValidationCache> hosts;
}
