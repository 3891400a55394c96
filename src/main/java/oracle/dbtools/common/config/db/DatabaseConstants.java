/*
 * Holds the string keys under which database pool, JDBC, PL/SQL gateway and security settings are
 * read from configuration, plus some allowed values and defaults for those keys. Nothing here is
 * computed; callers look up these exact strings, so changing a value changes which saved setting
 * is found.
 */
package oracle.dbtools.common.config.db;

public class DatabaseConstants {
    public static final String APPLICATION_NAME = "apex";
    public static final String CACHETYPE_EXPIRE = "expire";
    public static final String CACHETYPE_LRU = "lru";
    /**
     * Connection type values that go under DB_CONNECTION_TYPE.
     */
    public static final String CONN_TYPE_BASIC = "basic";
    public static final String CONN_TYPE_CUSTOMURL = "customurl";
    public static final String CONN_TYPE_TNS = "tns";
    /**
     * Key whose value selects among the CONN_TYPE_ values above.
     */
    public static final String DB_CONNECTION_TYPE = "db.connectionType";
    public static final String DB_CUSTOMURL = "db.customURL";
    public static final String DB_HOST = "db.hostname";
    public static final String DB_PASSWORD = "db.password";
    public static final String DB_PER_THREAD_CACHE = "db.cacheConnectionPerThread";
    public static final String DB_PORT = "db.port";
	public static final String DB_PROXY_PLSQL_GATEWAY = "db.proxyPlSqlGateway";
    public static final String DB_SERVICE_NAME_SUFFIX = "db.serviceNameSuffix";
    public static final String DB_SERVICENAME = "db.servicename";
    /**
     * Default value paired with DB_TEMPLATE_SERVICE_NAME.
     */
    public static final String DB_DEFAULT_TEMPLATE_SERVICE_NAME = "placeholder";
    public static final String DB_TEMPLATE_SERVICE_NAME = "db.templateServiceName"; /* used when a data pool config is configured with a servicename token */
    public static final String DB_SID = "db.sid";
    public static final String DB_TNSALIASNAME = "db.tnsAliasName";
    public static final String DB_TNSDIRECTORY = "db.tnsDirectory";
    public static final String DB_COMMON_CDB_POOL = "db.commonCDBPool";
	public static final String DB_PROXY_BLACK_LIST = "db.proxyBlackList";
    /**
     * Comma-separated default list for DB_PROXY_BLACK_LIST.
     */
    public static final String DB_PROXY_BLACK_LIST_DEFAULTS = "SYS,SYSTEM,SYSOPER";
	public static final String DB_USERNAME = "db.username";
	public static final String DB_WALLET_ZIP = "db.wallet.zip";
	public static final String DB_WALLET_ZIP_PATH = "db.wallet.zip.path";
    public static final String DB_WALLET_ZIP_SERVICE = "db.wallet.zip.service";

    /**
     * Values for JDBC_DRIVERTYPE.
     */
    public static final String DRIVERTYPE_OCI8 = "oci8";
    public static final String DRIVERTYPE_THIN = "thin";
    public static final String DB_INVALID_POOL_TIMEOUT = "db.invalidPoolTimeout";
    public static final String DB_IDLE_POOL_TIMEOUT = "db.idlePoolTimeout";
    /**
     * Deprecated key; the constant stays so that existing references still compile.
     */
    @Deprecated
    public static final String JDBC_ABANDONEDCONNECTIONTIMEOUT = "jdbc.AbandonedConnectionTimeout";
    public static final String JDBC_CONNECTION_FACTORY = "jdbc.connectionFactory";
    public static final String JDBC_DRIVER_NAME = "jdbc.driverName";
    public static final String JDBC_DRIVERTYPE = "jdbc.DriverType";
    public static final String JDBC_INACTIVITYTIMEOUT = "jdbc.InactivityTimeout";
    public static final String JDBC_INITIALLIMIT = "jdbc.InitialLimit";
    public static final String JDBC_MAX_ROWS = "jdbc.maxRows";
    public static final String JDBC_MAXCONNECTIONREUSECOUNT = "jdbc.MaxConnectionReuseCount";
    public static final String JDBC_MAXCONNECTIONREUSETIME = "jdbc.MaxConnectionReuseTime";
    public static final String JDBC_SECONDSTOTRUSTIDLECONNECTION = "jdbc.SecondsToTrustIdleConnection";
    public static final String JDBC_MAXLIMIT = "jdbc.MaxLimit";
    public static final String JDBC_MAXSTATEMENTSLIMIT = "jdbc.MaxStatementsLimit";
    public static final String JDBC_MINLIMIT = "jdbc.MinLimit";
    public static final String JDBC_ONS_CONFIG = "jdbc.ONSConfig";
    public static final String JDBC_ONS_ENABLED = "jdbc.enableONS";
    public static final String JDBC_CONNECTIONWAITTIMEOUT = "jdbc.ConnectionWaitTimeout";
    public static final String JDBC_STATEMENT_TIMEOUT = "jdbc.statementTimeout";
    /**
     * Numeric default paired with JDBC_STATEMENT_TIMEOUT.
     */
    public static final int JDBC_STATEMENT_TIMEOUT_DEFAULT = 900;
    public static final String JDBC_UCP_ENABLE_JMX = "jdbc.ucp.enableJMX";
    public static final String DEBUG_TRACK_RESOURCES = "debug.trackResources";

    /**
     * Keys that govern retrying pool connection acquisition: the number of tries, the back-off
     * between them and the cap on that interval.
     */
    public static final String DB_ACQUIRE_RETRY_COUNT = "db.acquireRetryCount";
    public static final String DB_ACQUIRE_BACK_OFF_INTERVAL = "db.aquireBackOffInterval";
	public static final String DB_ACQUIRE_MAXIMUM_INTERVAL = "db.acquireMaximumInterval";
    /**
     * Value used to limit the number of rows SQLQuery will load, and thus return to
     * a client.
     */
    public static final int DEFAULT_MAX_ROWS = 10000;

    public static final String JDBC_AUTHENTICATION_ENABLED = "jdbc.auth.enabled";
    public static final String JDBC_AUTHENTICATION_BLACK_LIST = "jdbc.auth.blackList";
    /**
     * Comma-separated default for JDBC_AUTHENTICATION_BLACK_LIST; here the entries are separated
     * by a comma and a space.
     */
    public static final String JDBC_AUTHENTICATION_BLACK_LIST_DEFAULTS = "ORDS_PUBLIC_USER, ORDS_METADATA, APEX_REST_PUBLIC_USER, APEX_LISTENER, APEX_PUBLIC_USER";
    public static final String JDBC_ADMINISTRATOR_ROLE = "jdbc.auth.admin.role";
    public static final String JDBC_RETRY_COUNT = "jdbc.RetryCount";
    public static final String REST_ENABLED_SQL = "restEnabledSql.active";
	public static final String SECURITY_REQUEST_AUTHENTICATION_FUNCTION = "security.requestAuthenticationFunction";
	public static final String DB_POOL_DESTROY_TIMEOUT = "db.poolDestroyTimeout";

    /** This key can be used to completely disable PL/SQL Gateway. */
    @Deprecated public static final String FEATURE_PLSQL_GATEWAY = "plsql.gateway.enabled";
    /** The plsql.gateway.mode key value maps onto the PLSQLGatewayMode enum. */
    public static final String PLSQL_GATEWAY_MODE = "plsql.gateway.mode";
    /**
     * Values stored under PLSQL_GATEWAY_MODE.
     */
    public static final String PLSQL_GW_MODE_DISABLED = "disabled";
    public static final String PLSQL_GW_MODE_DIRECT = "direct";
    public static final String PLSQL_GW_MODE_PROXIED = "proxied";
    public static final String OWA_DOCTABLE = "owa.docTable";
    public static final String DB_BATCH_LOAD_ERRORS_MAX = "db.batchload.errorsMax";

    /**
     * Administrator credentials for the pool database and, separately, for the CDB level; each
     * password key sits under its user key's prefix.
     */
    public static final String DB_ADMIN_USER = "db.adminUser";
    public static final String DB_ADMIN_PASSWORD = "db.adminUser.password";
    public static final String DB_CDB_ADMIN_USER = "db.cdb.adminUser";
    public static final String DB_CDB_ADMIN_PASSWORD = "db.cdb.adminUser.password";

    /* Ocid for a given Database Tools Connection */
    public static final String DBTOOLS_CONN_OCID = "ocid.dbtools.connection";
}
