/*
 * Holds string constants for ORDS installs, upgrades and uninstalls. Most are dotted property keys
 * such as "db.port". Others are plain values such as "basic" or "ORDS_METADATA", command names,
 * separators, suffixes and a JDBC URL. Every field is static and final, and all except the two
 * HashSets are strings that only match by exact, case-sensitive comparison. A static initializer
 * runs once when the class is initialized and fills INSTALL_PARAM_SET with the keys it lists, so
 * INSTALL_PARAM_SET.contains(name) reflects that list and nothing else.
 */
package oracle.dbtools.common.install;

import java.util.HashSet;

/**
 * A class that represents any values, names, flags, or other constants
 * that are used in ORDS installations, upgrades and uninstalls.
 *
 */
public class InstallConstants {

    /** Connection type constants */
    public static final String CONN_TYPE_BASIC = "basic";
    /**
     * The connection-type values are lowercase, and String.equals is case-sensitive, so "Basic"
     * does not equal CONN_TYPE_BASIC unless a caller compares with equalsIgnoreCase.
     */
    public static final String CONN_TYPE_CUSTOMURL = "customurl";
    public static final String CONN_TYPE_TNS  = "tns";

    /**
     *  Base installation parameters
     */
    public static final String DB_CONNECTION_TYPE = "db.connectionType";
    /**
     * DB_CUSTOMURL and DB_TNSALIASNAME use camel case after the dot, so a lookup must reproduce
     * that case exactly; "db.tnsaliasname" is a different key from DB_TNSALIASNAME.
     */
    public static final String DB_CUSTOMURL = "db.customURL";
    public static final String DB_HOST = "db.hostname";
    public static final String DB_PORT = "db.port";
    public static final String DB_SERVICENAME = "db.servicename";
    public static final String DB_SID = "db.sid";
    public static final String DB_TNSALIASNAME = "db.tnsAliasName";
    public static final String DB_TNSDIRECTORY = "db.tnsDirectory";
    /**
     * The text of USE_BEQUEATH has no "db." prefix even though it sits in this group, so a filter
     * on that prefix would skip it.
     */
    public static final String USE_BEQUEATH = "bequeath.connect";

    public static final String DB_USERNAME = "db.username";
    public static final String DB_PASSWORD = "db.password";

    public static final String ADD_ORDS_REST_SERVICES = "rest.services.ords.add";
    public static final String USER_PUBLIC_PASSWORD = "user.public.password";

    public static final String SCHEMA_PASSWORD = "ords.schema.password";
    /**
     * GENERATE_PASSWORD is a value rather than a key: it has no dots and is not among the entries
     * added to INSTALL_PARAM_SET.
     */
    public static final String GENERATE_PASSWORD = "<<GENERATE>>";
    
    public static final String SCHEMA_TABLESPACE_DEFAULT = "schema.tablespace.default";
    public static final String SCHEMA_TABLESPACE_TEMP = "schema.tablespace.temp";
    public static final String USER_TABLESPACE_DEFAULT = "user.tablespace.default";
    public static final String USER_TABLESPACE_TEMP = "user.tablespace.temp";
    /**
     * Of the eight tablespace keys, only the four schema.* and user.* ones go into
     * INSTALL_PARAM_SET. The users.*, perm.* and temp.* keys are left out, so
     * contains("users.tablespace.perm") returns false.
     */
    public static final String USERS_TABLESPACE_PERM = "users.tablespace.perm";
    public static final String USERS_TABLESPACE_TEMP = "users.tablespace.temp";
    public static final String PERM_TABLESPACE_DEFAULT = "perm.tablespace.default";
    public static final String TEMP_TABLESPACE_DEFAULT = "temp.tablespace.default";
    /** 
     * PlSQL gateway parameters. 
     */
    public static final String ADD_PLSQL_GATEWAY = "plsql.gateway.add";
    /**
     * From this gateway group only ADD_PLSQL_GATEWAY is listed in INSTALL_PARAM_SET; the user,
     * password, process-type, direct-mode and APEX entries here are not.
     */
    public static final String GATEWAY_USER = "gateway.user";
    public static final String GATEWAY_PASSWORD = "gateway.password";
    public static final String GATEWAY_USER_PROCESS_TYPE = "gateway.user.process.type";
    public static final String PROXIED_GATEWAY_USER = "proxied.gateway.user";
    public static final String RUNTIME_USER = "runtime.user";
    public static final String RUNTIME_USER_PROCESS_TYPE = "runtime.user.process.type";
    public static final String USE_DIRECT_GATEWAY_MODE = "use.direct.mode";
    public static final String CONFIGURE_APEX = "gateway.configure.apex";    

    /**
     * APEX credentials parameters.
     */
    public static final String ADD_APEX_REST_SERVICES = "rest.services.apex.add";
    /**
     * Both APEX password keys and ADD_APEX_REST_SERVICES are added to INSTALL_PARAM_SET, while
     * LOCAL_PROXY_USER is not.
     */
    public static final String USER_APEX_LISTENER_PWD = "user.apex.listener.password";
    public static final String USER_APEX_REST_PUBLIC_PWD = "user.apex.restpublic.password";
    public static final String LOCAL_PROXY_USER = "local.proxy.user";

    /**
     * Multitenant additions
     */
    public static final String PDB_OPEN_AS_NEEDED = "pdb.open.asneeded";
    public static final String PDB_OPEN_READWRITE = "pdb.open.readwrite";
    /**
     * The key text here is "pdb.skip.closed", with a trailing d that the constant name lacks. All
     * six pdb.* keys are added to INSTALL_PARAM_SET.
     */
    public static final String PDB_SKIP_CLOSE = "pdb.skip.closed";
    public static final String PDB_SKIP_READONLY = "pdb.skip.readonly";
    public static final String PDB_EXCLUDE = "pdb.exclude";
    public static final String PDB_DISABLE_LOCKDOWN = "pdb.disable.lockdown";
    /**
     *  STANDALONE CONFIGURATION VALUES
     */
    public static final String STANDALONE_MODE = "standalone.mode";
    /**
     * In this standalone group, only STANDALONE_STATIC_CONTEXT_PATH and STANDALONE_DOC_ROOT stay
     * out of INSTALL_PARAM_SET. Some key texts differ from their constant names:
     * STANDALONE_SSL_HOST is "standalone.https.host" and STANDALONE_IMAGES_PATH is
     * "standalone.static.path".
     */
    public static final String STANDALONE_HTTP_PORT = "standalone.http.port";
    public static final String STANDALONE_BIND_HOSTS = "standalone.bind.hosts";
    public static final String STANDALONE_USE_HTTPS = "standalone.use.https";
    public static final String STANDALONE_HTTPS_PORT = "standalone.https.port";
    public static final String STANDALONE_USE_SSL_CERT = "standalone.use.ssl.cert";
    public static final String STANDALONE_SSL_HOST = "standalone.https.host";
    public static final String STANDALONE_SSL_CERT_PATH = "standalone.https.cert";
    public static final String STANDALONE_SSL_KEY_PATH = "standalone.https.cert.key";
    public static final String STANDALONE_IMAGES_PATH = "standalone.static.path";
    public static final String STANDALONE_STATIC_CONTEXT_PATH = "standalone.static.context.path";
    public static final String STANDALONE_DOC_ROOT = "standalone.doc.root";

    /*
     * Cloud constants
     */
    public static final String SERVICE_TYPE="service.type";
    /**
     * ATP, DBASS and EXADATA are short undotted lowercase values, and DBASS holds the text
     * "dbaas". Of this group only SERVICE_TYPE is in INSTALL_PARAM_SET.
     */
    public static final String ATP="atp";
    public static final String DBASS="dbaas";
    public static final String EXADATA="exadata";
    public static final String DB_PROXYPLSQLGATEWAY="db.proxyPlSqlGateway";

    /**
     * JDBC_MAX_LIMIT is not added to INSTALL_PARAM_SET, whereas FEATURE_SDW, DATABASE_API and
     * RESTENABLED_SQL_ACTIVE are.
     */
    public static final String JDBC_MAX_LIMIT = "jdbc.MaxLimit";

    public static final String FEATURE_SDW = "feature.sdw";

    public static final String DATABASE_API = "database.api.enabled";

    public static final String RESTENABLED_SQL_ACTIVE = "restEnabledSql.active";

    /**
     *  Other misc value holders
     **/
    public static final String MIGRATE_APEX = "migrate.apex.rest";
    /**
     * BEQUEATH_USE_ORACLE_HOME is camel case with no dot and REQUIRES_CONFIG is upper case, unlike
     * the dotted lowercase keys around them; both still match only by exact string.
     */
    public static final String BEQUEATH_USE_ORACLE_HOME = "useOracleHome";
    public static final String SYS_USERNAME = "sys.user";
    public static final String SYS_PASSWORD = "sys.password";
    public static final String CONFIG_DIR = "config.dir";
    public static final String CONFIG_STATUS = "config.status";
    public static final String REQUIRES_CONFIG = "REQUIRES_CONFIG";
    public static final String ORDS_ADMIN_USERNAME = "ords.admin.username";
    public static final String ORDS_ADMIN_PASSWORD = "ords.admin.password";
    public static final String ORDS_SQLDEV_USERNAME = "ords.sqldev.username";
    public static final String ORDS_SQLDEV_PASSWORD = "ords.sqldev.password";
    public static final String ORDS_SECURITY_VERIFY_SSL = "security.verifySSL";
    public static final String USE_WALLET = "conf.use.wallet";
    public static final String SECURITY_GENERATE_TOKEN = "security.generate.token.enabled";

    public static final String PARAM_CREATOR = "file.creator";
    public static final String SQLDEV_CREATOR = "sqldev";
    public static final String APEX_RELEASE = "apex.release";
    public static final String APEX_IMAGE_PREFIX = "apex.image.prefix";

    public static final String DB_URL = "db.url";
    
    /* connection factory being used */
    public static final String CONN_FACTORY_TYPE = "conn.factory.type";
    public static final String DEFAULT_PARAM_FILE = "file.default.parameter";
    public static final String LOG_FOLDER = "log.folder";
    public static final String APEX_PUBLIC_USER_PWD = "user.apex.public.password";
    public static final String USE_ORACLE_SCRIPT = "use.oraclescript.param";
    public static final String USE_APEX_CDN = "use.apex.cdn";

    /**
     * Flags used to determine the install/uninstall type
     */
    public static final String CREATE = "create"; // installing a fresh instance of ORDS
    public static final String UPDATE = "update"; // upgrading an existing ORDS instance
    /**
     * The product.* and schema.* entries are dotted keys, unlike the single-word CREATE and UPDATE
     * just above; none of them is added to INSTALL_PARAM_SET.
     */
    public static final String PRODUCT_ABBREVIATION = "product.abbreviation";
    public static final String PRODUCT_NAME = "product.name";
    public static final String PRODUCT_VERSION = "product.version";
    public static final String SCHEMA_NAME = "schema.name";
    public static final String SCHEMA_VERSION = "schema.version";
    public static final String SCHEMA_ONLY = "schema.only";

   /**
     * USER NAMES
     **/
    public static final String USER_NAME_METADATA = "user.name.metadata"; 
    /**
     * METADATA_USERNAME and ORDS_SCHEMA_NAME hold identical text, so equals between them returns
     * true.
     */
    public static final String METADATA_USERNAME = "ORDS_METADATA"; // value holder
    public static final String ORDS_SCHEMA_NAME = "ORDS_METADATA"; // constant
    public static final String USER_NAME_PUBLIC = "user.name.public";
    /**
     * Each USER_NAME_* key is followed by an upper-case user name string. For example,
     * USER_NAME_PUBLIC is followed by PUBLIC_USERNAME, "ORDS_PUBLIC_USER". None of the USER_NAME_*
     * keys is in INSTALL_PARAM_SET.
     */
    public static final String PUBLIC_USERNAME = "ORDS_PUBLIC_USER";
    public static final String USER_NAME_APEX_PUBLIC_USER = "user.name.apex.publicuser";
    public static final String APEX_PUBLIC_USER = "APEX_PUBLIC_USER";
    public static final String USER_NAME_LISTENER = "user.name.apex.listener";
    public static final String APEX_LISTENER = "APEX_LISTENER";
    public static final String USER_NAME_REST_PUBLIC = "user.name.apex.restpublic";
    public static final String APEX_REST_PUBLIC_USER = "APEX_REST_PUBLIC_USER";

    // Service value is either local user on local schema or common user on common schema or common user on local schema
    public static final String USERS_TYPE = "users.type";
    /**
     * The three USERS_TYPE values are camel case, so "commonuser.commonschema" does not equal
     * COMMON_USER_COMMON_SCHEMA under equals.
     */
    public static final String COMMON_USER_COMMON_SCHEMA = "commonUser.commonSchema";
    public static final String COMMON_USER_LOCAL_SCHEMA = "commonUser.localSchema";
    public static final String LOCAL_USER_LOCAL_SCHEMA = "localUser.localSchema";

    public static final String ORDS_PLSQL_GATEWAY = "ORDS_PLSQL_GATEWAY";
    /**
     * TNS-specific installation parameter names
     */
    public static final String TNS_HOST = "tns.host";
    public static final String TNS_PORT = "tns.port";
    public static final String TNS_SERVICENAME = "tns.servicename";
    public static final String TNS_SID = "tns.sid";

    /**
     * Custom URL-specific installation parameter names
     */
    public static final String CUSTOMURL_HOST = "customUrl.host";
    public static final String CUSTOMURL_PORT = "customUrl.port";
    public static final String CUSTOMURL_SERVICENAME = "customUrl.servicename";
    public static final String CUSTOMURL_SID = "customUrl.sid";

    /**
     * Installation type (simple vs. advanced) constants
     */
    public static final String INSTALL_TYPE = "install.type";
    public static final String INSTALL_MODE = "install.mode";
    /**
     * INSTALL_SIMPLE, INSTALL_ADVANCED, INSTALL_INTERACTIVE and INSTALL_NONINTERACTIVE share the
     * dotted "install." form with the keys INSTALL_TYPE and INSTALL_MODE, so the text alone does
     * not tell a key from a value.
     */
    public static final String INSTALL_SIMPLE = "install.simple";
    public static final String INSTALL_ADVANCED = "install.advanced";
    public static final String INSTALL_INTERACTIVE = "install.interactive";
    public static final String INSTALL_NONINTERACTIVE = "install.noninteractive";
    public static final String INSTALL_PARAMS = "install.params";
    public static final String INSTALL_PARAM_FILE = "file.parameter";

    public static final String INSTALLER = "installer";
    public static final String ADB = "adb";

    /**
     * Command action constants
     */
    public static final String INSTALL = "install";
    /**
     * INSTALL, UNINSTALL, UPGRADE and VALIDATE are single words, while the snapshot actions are
     * dotted; none of them is in INSTALL_PARAM_SET.
     */
    public static final String UNINSTALL = "uninstall";
    public static final String UPGRADE = "upgrade";
    public static final String VALIDATE = "validate";
    public static final String EXPORT_SNAPSHOT = "export.snapshot";
    public static final String IMPORT_SNAPSHOT = "import.snapshot";

    public static final String REMOVE_CONFIGURED_GATEWAY = "remove.gateway";
    public static final String CONFIGURE_GATEWAY = "configure.gateway";

    /**
     * Multitenant commands
     */
    public static final String CDB_COMMON_SCHEMA = "cdb.common.schema";
    /**
     * Each multitenant command text is "cdb." plus a word, and CDB_COMMON_SCHEMA is the only one
     * added to INSTALL_PARAM_SET.
     */
    public static final String CDB_INSTALL = "cdb.install";
    public static final String CDB_MIGRATE = "cdb.migrate";
    public static final String CDB_UPGRADE = "cdb.upgrade";
    public static final String CDB_UNINSTALL = "cdb.uninstall";
    public static final String CDB_VALIDATE = "cdb.validate";
    public static final String CDB_ROOT = "cdb.root";

    /**
     *
     * DATABASE PRODUCT INFO
     *
     */
    public static final String DB_NAME = "db.name";
    public static final String DB_PRODUCT = "db.product";
    public static final String DB_VERSION = "db.version";
    public static final String DB_RELEASE_YEAR = "db.release.year";

    /**
     *
     * CUSTOMIZATIONS
     *
     */

    public static final String SKIP = "skip";
    public static final String NONE = "none";

    public static final String EXCLUDE_PUBLIC_USER = "exclude.user.public";

    public static final String STANDALONE_SKIP_STATIC_RESOURCES = "standalone.skip.static.resources";

    public static final String RESET_PASSWORDS = "reset.passwords";
    public static final String CHANGE_PASSWORD = "change.password";

    public static final String CONTAINERS_INFO = "containers.info";
    public static final String CONTAINERS_INFO_TABLESPACES = "containers.info.tablespaces";
    public static final String CONTAINERS_SCHEMA_TABLESPACES = "container.schema.tablespaces";
    /**
     * Both "^" and "|" are regular-expression metacharacters, so passing either to String.split
     * needs Pattern.quote or a backslash escape; otherwise "|" splits between every character and
     * "^" does not split at all.
     */
    public final static String CON_SEPARATOR = "^";
    public final static String CON_DELIMITER = "|";
    public static final String GATEWAY_APEX_INFO = "gateway.apex.info";
    public static final String GATEWAY_PROXIED_INFO = "gateway.proxied.info";
    public static final String GATEWAY_INFO = "gateway.info";
    public static final String CURRENT_CONTAINERS_INFO = "current.containers.info";
    public static final String CDB_DB_DOMAIN = "cdb.db.domain";
    public static final String RESTART_FILE = "restart.file";
    public static final String RESTART_ONLY = "restart.only";
    public static final String RESTART_CDB_UPGRADE = "restart.cdb.upgrade";
    public static final String RESTART_CDB_MIGRATE = "restart.cdb.migrate";
    public static final String RESTART_CONTAINER_LIST = "container.process.list"; // list of containers left to be processed
    public static final String RESTART_COMPLETED_LIST = "container.completed.list"; // list of containers completed
    public static final String ORDS_CURRENT_VERSION = "current.version";
    
    public static final String CONFIG_ORDS_METADATA = "config.ords.metadata";
    public static final String SILENT_OPTION = "silent.option";
    
    /**
     * These are lowercase strings, not booleans. TRUE.equals("TRUE") is false, whereas
     * Boolean.parseBoolean("TRUE") returns true.
     */
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    
    
    /**
     * These short undotted names are not in INSTALL_PARAM_SET, and POSITION holds the abbreviation
     * "pos".
     */
    public static final String ARGUMENT = "argument";
    public static final String SCRIPT = "script";
    public static final String NAME = "name";
    public static final String PARAMFROM = "paramFrom";
    public static final String POSITION = "pos";
    public static final String VALUE = "value";
    public static final String NLS_DESCRIP = "nls_descrip";

    // location of the ords params file
    public static final String INSTALL_PARAMS_XML = "params/ords_params.properties";
    // the set of allowed parameter names
    public final static HashSet<String> INSTALL_PARAM_SET = new HashSet<>();
    // optional parameters
    public final static HashSet<String> INSTALL_PARAM_OPTIONAL = new HashSet<>();
    // role name for ORDS administrators
    public final static String ORDS_ADMIN_ROLE = "Listener Administrator";
    // role name for SQL Developer users
    public final static String ORDS_SQLDEV_ROLE = "SQL Developer";
    // if true will try to connect using pdb name instead of service name 
    public final static String USE_PDB_NAME = "use.pdbname";
    // connection string for bequeath
    public final static String BEQUEATH_CONN_URL = "jdbc:oracle:oci8:@";
    // used to hold session user for ORDS_PLSQL_GATEWAY
    public final static String SESSION_USER = "container.sessionUser";
    /**
     * DB_DEFAULT_TBS begins with a hyphen, and SKIP_RESET_PASSWORD has the same angle-bracket form
     * as GENERATE_PASSWORD; neither is a dotted key.
     */
    public static final String DB_DEFAULT_TBS = "-DEFAULT";
    public static final String SKIP_RESET_PASSWORD = "<<SKIP_RESET>>";
    /**
     * Each suffix starts with an underscore, so plain concatenation is enough: "X" + AL_SUFFIX
     * gives "X_al".
     */
    public static final String AL_SUFFIX = "_al";
    public static final String RT_SUFFIX = "_rt";
    public static final String PU_SUFFIX = "_pu";

    static {
        // Runs once during class initialization, before any code outside the class can read the
        // set. HashSet.add ignores duplicates, so USER_PUBLIC_PASSWORD, added here near the start
        // and again at the end, is stored once. Lookups are case-sensitive: contains("db.port") is
        // true, but contains("DB.PORT") is false.
        INSTALL_PARAM_SET.add(CONFIG_DIR);
        INSTALL_PARAM_SET.add(DB_CONNECTION_TYPE);
        INSTALL_PARAM_SET.add(DB_CUSTOMURL);
        INSTALL_PARAM_SET.add(DB_HOST);
        INSTALL_PARAM_SET.add(DB_PORT);
        INSTALL_PARAM_SET.add(DB_SERVICENAME);
        INSTALL_PARAM_SET.add(DB_SID);
        INSTALL_PARAM_SET.add(DB_TNSALIASNAME);
        INSTALL_PARAM_SET.add(DB_TNSDIRECTORY);
        INSTALL_PARAM_SET.add(DB_USERNAME);
        INSTALL_PARAM_SET.add(DB_PASSWORD);
        INSTALL_PARAM_SET.add(USER_PUBLIC_PASSWORD);
        INSTALL_PARAM_SET.add(SCHEMA_TABLESPACE_DEFAULT);
        INSTALL_PARAM_SET.add(SCHEMA_TABLESPACE_TEMP);
        INSTALL_PARAM_SET.add(USER_TABLESPACE_DEFAULT);
        INSTALL_PARAM_SET.add(USER_TABLESPACE_TEMP);
        INSTALL_PARAM_SET.add(STANDALONE_MODE);
        INSTALL_PARAM_SET.add(STANDALONE_HTTP_PORT);
        INSTALL_PARAM_SET.add(STANDALONE_BIND_HOSTS);
        INSTALL_PARAM_SET.add(STANDALONE_HTTPS_PORT);
        INSTALL_PARAM_SET.add(STANDALONE_IMAGES_PATH);
        INSTALL_PARAM_SET.add(STANDALONE_SSL_CERT_PATH);
        INSTALL_PARAM_SET.add(STANDALONE_SSL_KEY_PATH);
        INSTALL_PARAM_SET.add(STANDALONE_SSL_HOST);
        INSTALL_PARAM_SET.add(STANDALONE_USE_HTTPS);
        INSTALL_PARAM_SET.add(STANDALONE_USE_SSL_CERT);
        INSTALL_PARAM_SET.add(MIGRATE_APEX);
        INSTALL_PARAM_SET.add(USER_APEX_LISTENER_PWD);
        INSTALL_PARAM_SET.add(USER_APEX_REST_PUBLIC_PWD);
        INSTALL_PARAM_SET.add(ADD_APEX_REST_SERVICES);
        INSTALL_PARAM_SET.add(ADD_ORDS_REST_SERVICES);
        INSTALL_PARAM_SET.add(ADD_PLSQL_GATEWAY);
        INSTALL_PARAM_SET.add(ORDS_ADMIN_USERNAME);
        INSTALL_PARAM_SET.add(ORDS_ADMIN_PASSWORD);
        INSTALL_PARAM_SET.add(ORDS_SQLDEV_USERNAME);
        INSTALL_PARAM_SET.add(ORDS_SQLDEV_PASSWORD);
        INSTALL_PARAM_SET.add(USE_BEQUEATH);
        INSTALL_PARAM_SET.add(PDB_OPEN_READWRITE);
        INSTALL_PARAM_SET.add(PDB_SKIP_READONLY);
        INSTALL_PARAM_SET.add(PDB_SKIP_CLOSE);
        INSTALL_PARAM_SET.add(PDB_OPEN_AS_NEEDED);
        INSTALL_PARAM_SET.add(PDB_EXCLUDE);
        INSTALL_PARAM_SET.add(SERVICE_TYPE);
        INSTALL_PARAM_SET.add(CDB_COMMON_SCHEMA);
        INSTALL_PARAM_SET.add(SCHEMA_PASSWORD);
        INSTALL_PARAM_SET.add(PDB_DISABLE_LOCKDOWN);
        INSTALL_PARAM_SET.add(RESTENABLED_SQL_ACTIVE);
        INSTALL_PARAM_SET.add(FEATURE_SDW);
        INSTALL_PARAM_SET.add(USE_ORACLE_SCRIPT);
        INSTALL_PARAM_SET.add(DATABASE_API);
        INSTALL_PARAM_SET.add(USER_PUBLIC_PASSWORD);
    }
}
