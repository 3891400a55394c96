/*
 * Declares the configuration keys for the sdw feature and its self-service schema, and registers a
 * ConfigurationSetting under each key through @Named, each with a description taken from
 * SDWInstallMessages.
 */
package oracle.dbtools.sdw.util;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.sdw.installer.SDWInstallMessages;

@Provides
public abstract class SDWSettings {
    /**
     * This same key is the dotted fallback that SDWInstallPrompts reads and one of the keys its
     * prompt options set.
     */
    public static final String FEATURE_SDW = "feature.sdw";
    public static final String FEATURE_SDW_SELF_SERVICE_SCHEMA = "feature.sdw.selfServiceSchema";

    /* ---------------------------------------------------------------------
     * Configuration settings with initialization that need to be logged/shown
     * with meaningful text, are initialized here using the ConfigurationSetting class
     * --------------------------------------------------------------------- */
        
    @Named(FEATURE_SDW)
        private static final ConfigurationSetting _FEATURE_SDW = ConfigurationSetting.setting(
            /* factory = */false, 
            /* name = */SDWInstallMessages.from("DESCRIP_FEATURE_SDW"))
                .modify()
                .override(true)
                .build();

    /**
     * Unlike the feature setting, this one has no modify and override step, so it keeps exactly
     * what setting() builds.
     */
    @Named(FEATURE_SDW_SELF_SERVICE_SCHEMA)
        private static final ConfigurationSetting _FEATURE_SDW_SELF_SERVICE_SCHEMA = ConfigurationSetting.setting(
            /* factory = */false, 
            /* name = */SDWInstallMessages.from("DESCRIP_FEATURE_SDW_SELF_SERVICE_SCHEMA"));
        
        
}
