/*
 * Declares the boolean setting feature.openservicebroker.exclude with a default of false and a
 * translatable description. The servlet receives it by that name as excludePool.
 */
package oracle.dbtools.dbapi.openservicebroker;

import jakarta.inject.Named;

import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public abstract class OpenServiceBrokerSettings {

    /**
     * Public so that injection points can name the setting by this key.
     */
    public static final String EXCLUDE = "feature.openservicebroker.exclude";
    @Named(OpenServiceBrokerSettings.EXCLUDE)
    private static final ConfigurationSetting _EXCLUDE = ConfigurationSetting
            .setting(Boolean.valueOf(false),
            	DBAPIMessages.from("DescripOSBExclude"));

}
