/*
 * Declares the two global settings that CacheConfigurations reads, bound under the same property
 * names: cache.metadata.enabled defaults to true and cache.metadata.timeout to one second, each
 * described by a CacheMessages message.
 */
package oracle.dbtools.cache;

import jakarta.inject.Named;

import java.util.concurrent.TimeUnit;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class CacheSettings {
    
    @Named(CacheConfigurations._METADATA_CACHE_ENABLED)
    private static final ConfigurationSetting _METADATA_CACHE_ENABLED = ConfigurationSetting.setting(true, CacheMessages.from(CacheMessages.METADATA_CACHE_ENABLED_DESCRIPTION)).modify().global(true).build();
    
    @Named(CacheConfigurations._METADATA_CACHE_TIMEOUT)
    private static final ConfigurationSetting _METADATA_CACHE_TIMEOUT = ConfigurationSetting.setting(new TimeDuration(1L, TimeUnit.SECONDS), CacheMessages.from(CacheMessages.METADATA_CACHE_TIMEOUT_DESCRIPTION)).modify().global(true).build();

}
