package oracle.dbtools.http.settings;

import jakarta.inject.Named;

import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.ErrorResponseFormat;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The settings of the HTTP entry point: how error responses are rendered, how requests are traced,
 * and how HTTPS is recognized.
 */
@Provides
public abstract class HttpSettings {

    public static final String DEBUG_PRINT_DEBUG_TO_SCREEN = "debug.printDebugToScreen";
    public static final String ERROR_EXTERNAL_PATH = "error.externalPath";
    public static final String ERROR_RESPONSE_FORMAT = "error.responseFormat";
    /**
     * Its setting defaults to null, as do those of ERROR_EXTERNAL_PATH and
     * SECURITY_HTTPS_HEADER_CHECK. The (String) cast picks the String overload of setting.
     */
    public static final String REQUEST_TRACE_HEADER_NAME = "request.traceHeaderName";
    /**
     * Its setting defaults to false and is the only one here declared without a description
     * message.
     */
    public static final String SECURITY_FORCE_HTTPS = "security.forceHTTPS";
    public static final String SECURITY_HTTPS_HEADER_CHECK = "security.httpsHeaderCheck";
    /**
     * Its setting defaults to true, so TransportValidation refuses non-HTTPS requests for SECURE
     * resources unless it is turned off.
     */
    public static final String SECURITY_VERIFY_SSL = "security.verifySSL";

    /**
     * Error pages show the stack trace and the log of the request when true.
     */
    @Named(DEBUG_PRINT_DEBUG_TO_SCREEN)
    private static final ConfigurationSetting _DEBUG_PRINT_DEBUG_TO_SCREEN = ConfigurationSetting.setting(false,
        HttpMessages.from(HttpMessages.PRINT_DEBUG_DESCRIPTION));

    /**
     * The folder of the error pages given by the administrator, one per status.
     */
    @Named(ERROR_EXTERNAL_PATH)
    private static final ConfigurationSetting _ERROR_EXTERNAL_PATH = ConfigurationSetting.setting((String) null,
        HttpMessages.from(HttpMessages.ERROR_EXTERNALPATH_DESCRIPTION));

    /**
     * HTML or JSON error responses, or chosen by the request (AUTO).
     */
    @Named(ERROR_RESPONSE_FORMAT)
    private static final ConfigurationSetting _ERROR_RESPONSE_FORMAT = ConfigurationSetting.setting(ErrorResponseFormat.class,
        ErrorResponseFormat.AUTO, HttpMessages.from(HttpMessages.ERROR_RESPONSEFORMAT_DESCRIPTION));

    /**
     * The request header whose value is taken as the request's ECID.
     */
    @Named(REQUEST_TRACE_HEADER_NAME)
    private static final ConfigurationSetting _REQUEST_TRACE_HEADER_NAME = ConfigurationSetting.setting((String) null,
        HttpMessages.from(HttpMessages.TRACE_HEADER_DESCRIPTION));

    /**
     * Every request is taken as made over HTTPS when true.
     */
    @Named(SECURITY_FORCE_HTTPS)
    private static final ConfigurationSetting _SECURITY_FORCE_HTTPS = ConfigurationSetting.setting(false);

    /**
     * A request header and value, {@code name: value}, that mark a request forwarded from HTTPS.
     */
    @Named(SECURITY_HTTPS_HEADER_CHECK)
    private static final ConfigurationSetting _SECURITY_HTTPS_HEADER_CHECK = ConfigurationSetting.setting((String) null,
        HttpMessages.from(HttpMessages.HTTPS_HEADER_CHECK_DESCRIPTION));

    /**
     * Whether credentials may only be sent over HTTPS.
     */
    @Named(SECURITY_VERIFY_SSL)
    private static final ConfigurationSetting _SECURITY_VERIFY_SSL = ConfigurationSetting.setting(true,
        HttpMessages.from(HttpMessages.SECURITY_VERIFYSSL_DESCRIPTION));
}
