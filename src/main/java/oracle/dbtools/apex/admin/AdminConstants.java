/*
 * Property key names under which the admin configuration settings are read, grouped by prefix
 * (cache, debug, error, log, misc, procedure, security, status, owa), plus a map of default values
 * for two of those keys.
 */
package oracle.dbtools.apex.admin;

import java.util.HashMap;

/**
 * Constants used for parameters in the properties file.
 */
public class AdminConstants {

    /**
     * Cache settings for OWA JDBC URLs and OWA procedures: a maximum count and the expiry after
     * access or after write, each read under its own key.
     */
    public static final String CACHE_MAX_OWA_JDBC_URL = "cache.maxOWAJDBCURL";
    public static final String CACHE_EXPIRE_AFTER_ACCESS_OWA_JDBC_URL = "cache.expireAfterAccessOWAJDBCURL";
    public static final String CACHE_MAX_OWA_PROCEDURE = "cache.maxOWAProcedures";
    public static final String CACHE_EXPIRE_AFTER_WRITE_PROCEDURE = "cache.expireAfterWriteProcedure";
    public static final String CACHE_EXPIRE_AFTER_ACCESS_PROCEDURE = "cache.expireAfterAccessProcedure";
    /**
     * Deprecated key; its name stays in this class so older properties files can still be matched
     * against it.
     */
    @Deprecated
    public static final String DEBUG_DEBUGGER = "debug.debugger";
    public static final String DEBUG_PRINTDEBUGTOSCREEN = "debug.printDebugToScreen";
    public static final String ERROR_KEEPERRORMESSAGES = "error.keepErrorMessages";
    public static final String ERROR_EXTERNAL_PATH = "error.externalPath";
    public static final String ERROR_EXTERNAL_PATTERN = "error.externalPattern";
    public static final String LOG_LOGGING = "log.logging";
    public static final String MISC_DEFAULTPAGE = "misc.defaultPage";
    public static final String PROCEDURE_PREPROCESSING = "procedure.preProcess";
    public static final String PROCEDURE_POSTPROCESSING = "procedure.postProcess";
    public static final String SECURITY_DISABLEDEFAULTEXCLUSIONLIST = "security.disableDefaultExclusionList";
    public static final String SECURITY_REQUESTAUTHENTICATIONFUNCTION = "security.requestAuthenticationFunction";
    public static final String SECURITY_EXCLUSIONLIST = "security.exclusionList";
    public static final String SECURITY_INCLUSIONLIST = "security.inclusionList";
    public static final String SECURITY_MAXENTRIES = "security.maxEntries";
    public static final String SECURITY_VALIDATION_EXPIRATION = "security.validationCacheExpiration";
    public static final String SECURITY_VALIDATION_EXPIRE_AFTER_ACCESS = "security.validationCacheExpireAfterAccess";
    public static final String SECURITY_VALIDATIONFUNCTION = "security.requestValidationFunction";
    public static final String SECURITY_VALIDATIONFUNCTION_TYPE = "security.validationFunctionType";
    public static final String SECURITY_VERIFY_SSL = "security.verifySSL";
    public static final String SECURITY_OAUTH_TOKEN_LIFETIME = "security.oauth.tokenLifetime";
    public static final String SECURITY_TRUSTED_PROXIES = "security.trustedProxies";
    public static final String SECURITY_JAAS_CONF = "security.jaas.configFile";
    public static final String SECURITY_FORCE_HTTPS = "security.forceHTTPS";
    public static final String SECURITY_FILE_CREDENTIALS = "security.credentials.file";
    public static final String SECURITY_HTTPS_HEADER_CHECK = "security.httpsHeaderCheck";
    public static final String STATUS_STATISTICS = "status.statistics";
    /**
     * Deprecated name for the document table; ApexFileLoader reads it only when OWA_DOC_TABLE is
     * not set.
     */
    @Deprecated
    public static final String APEX_DOC_TABLE = "apex.docTable";
    public static final String OWA_DOC_TABLE = "owa.docTable";

    /**
     * Default values, stored as strings and keyed by property name; only the keys put in the
     * static block have an entry, so get() on any other key yields null.
     */
    public static final HashMap<String, String> PROPERTY_DEFAULTVALUEMAP = new HashMap<>();
    static {
        // The default exclusion list stays on unless it is turned off in the configuration.
        PROPERTY_DEFAULTVALUEMAP.put(AdminConstants.SECURITY_DISABLEDEFAULTEXCLUSIONLIST, "false");
        // Stored as the string "2000", so callers must parse it into a number.
        PROPERTY_DEFAULTVALUEMAP.put(AdminConstants.SECURITY_MAXENTRIES, "2000");
    }
}
