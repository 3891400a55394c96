/*
 * Declares two configuration setting names as public constants and registers a described
 * ConfigurationSetting under each name with @Named, so other classes can inject the configured
 * values by those names.
 */
package oracle.dbtools.rest.settings;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.rest.RestServicesMessages;

/**
 * Settings for RESTful Services.
 */
@Provides
public abstract class RESTfulServicesSettings {

    public static final String REST_PRE_HOOK = "procedure.rest.preHook";

    @Named(REST_PRE_HOOK)
    private static final ConfigurationSetting _REST_PRE_HOOK = ConfigurationSetting.setting()
            .description(RestServicesMessages.from("DESCRIP_REST_PREHOOK"))
            .build();
    public static final String PUBLIC_PROPERTIES_URL = "public.properties.url";

    /**
     * Marked global, unlike the pre-hook setting; GlobalPublicProperties injects this value as the
     * source of its properties.
     */
    @Named(PUBLIC_PROPERTIES_URL)
    private static final ConfigurationSetting _PUBLIC_PROPERTIES_URL = ConfigurationSetting.setting()
            .description(RestServicesMessages.from("DESCRIP_PUBLIC_PROPERTIES_URL"))
            .global(true)
            .build();
}
