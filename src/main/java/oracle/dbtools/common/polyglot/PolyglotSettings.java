/*
 * Declares the names and defaults of the JavaScript polyglot configuration settings. Each string
 * constant names one private static final setting field through @Named, and every setting here is
 * marked undocumented.
 */
package oracle.dbtools.common.polyglot;

import jakarta.inject.Named;

import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The {@link PolyglotSettings} class defines the configuration settings
 * supported by the polyglot framework.
 * 
 */
@Provides
public abstract class PolyglotSettings {
    
    public static final String COMMON_JS_REQUIRE = "js.commonjs-require";
    public static final String COMMON_JS_REQUIRE_CWD = "js.commonjs-require-cwd";
    public static final String JS_ALLOW_EXPERIMENTAL_OPTIONS = "js.allowExperimentalOptions";
    public static final String JS_ALLOW_ALL_ACCESS = "js.allowAllAccess";
    /**
     * JavaScriptEngines injects this setting by the literal "js.engine.cache.timeout" rather than
     * through this constant, so the two strings must stay identical.
     */
    public static final String JS_ENGINE_CACHE_TIMEOUT = "js.engine.cache.timeout";
    public static final String JS_INSPECT_PORT = "js.inspect.port";
    public static final String JS_INSPECT_PATH = "js.inspect.path";
    
    @Named(COMMON_JS_REQUIRE)
    private static final ConfigurationSetting _COMMON_JS_REQUIRE =
        ConfigurationSetting.setting(false).modify().status(ConfigurationStatus.UNDOCUMENTED).build();
    
    /**
     * Built with no argument to setting(), unlike the settings that pass a default value.
     */
    @Named(COMMON_JS_REQUIRE_CWD)
    private static final ConfigurationSetting _COMMON_JS_REQUIRE_CWD =
        ConfigurationSetting.setting().status(ConfigurationStatus.UNDOCUMENTED).build();
    
    @Named(JS_ALLOW_EXPERIMENTAL_OPTIONS)
    private static final ConfigurationSetting _JS_ALLOW_EXPERIMENTAL_OPTIONS =
        ConfigurationSetting.setting(false).modify().status(ConfigurationStatus.UNDOCUMENTED).build();
    
    @Named(JS_ALLOW_ALL_ACCESS)
    private static final ConfigurationSetting _JS_ALLOW_ALL_ACCESS =
        ConfigurationSetting.setting(false).modify().status(ConfigurationStatus.UNDOCUMENTED).build();
    
    /**
     * A default of minus one second falls below the zero threshold JavaScriptEngines checks, so by
     * default its engine cache is built with a maximum size of zero rather than a write expiry.
     */
    @Named(JS_ENGINE_CACHE_TIMEOUT)
    private static final ConfigurationSetting _JS_ENGINE_CACHE_TIMEOUT =
        ConfigurationSetting.setting(TimeDuration.parse("-1s")).modify().status(ConfigurationStatus.UNDOCUMENTED).build();
    
    /**
     * The inspect port defaults to zero; the inspect path, like the require folder, is built with
     * no default argument.
     */
    @Named(JS_INSPECT_PORT)
    private static final ConfigurationSetting _JS_INSPECT_PORT =
        ConfigurationSetting.setting(0).modify().status(ConfigurationStatus.UNDOCUMENTED).build();
    
    @Named(JS_INSPECT_PATH)
    private static final ConfigurationSetting _JS_INSPECT_PATH =
        ConfigurationSetting.setting().status(ConfigurationStatus.UNDOCUMENTED).build();
    
}
