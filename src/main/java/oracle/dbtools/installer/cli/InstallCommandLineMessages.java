/*
 * Maps the installer command line's message keys to localized text held in a resource bundle. The
 * string constants name the keys, and callers hand one to getString or get for raw text, to format
 * for text with MessageFormat placeholders filled in, to getInteger for a number or one-letter
 * code, or to from for a TranslatableMessage that only carries the key and arguments. One shared
 * instance is built when the class is first initialized and loads the bundle for the JVM default
 * locale of that moment. That bundle then backs getString, get, format, getInteger and
 * getBundle(), while getBundle(Locale) does a fresh lookup for any requested locale. A key with no
 * entry comes back from getString, get and format as the key wrapped in exclamation marks rather
 * than as an exception.
 */
package oracle.dbtools.installer.cli;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import oracle.dbtools.common.TranslatableMessage;

/**
 * Holds no state beyond the bundle read at construction. Because the constructor is private, the
 * shared INSTANCE is the only object, so instance methods such as getIntegerImpl are reached
 * through their static wrappers.
 */
public class InstallCommandLineMessages {
	
	/**
	 * Every constant here holds a string spelled exactly like its own name, and that string is the
	 * key looked up in the bundle, so the bundle entry must match it character for character. As
	 * compile-time constants, their values are copied into calling classes when those classes
	 * compile, so changing a value means recompiling every caller. Renaming only the Java
	 * identifier leaves the bundle lookup unchanged.
	 */
	public static final String PROMPT_CONN_SPECIFY = "PROMPT_CONN_SPECIFY";
	public static final String PROMPT_UNINSTALL_CONN_TYPE = "PROMPT_UNINSTALL_CONN_TYPE";
	public static final String HDR_PROMPT_SINGLE_POOL = "HDR_PROMPT_SINGLE_POOL";
	public static final String MIGRATE_CONFIG_DESCRIPTION = "MIGRATE_CONFIG_DESCRIPTION";
	public static final String SUBHDR_DB_POOLS_CONFIG = "SUBHDR_DB_POOLS_CONFIG";
	public static final String OPTION_REENTER_BASIC = "OPTION_REENTER_BASIC";
	public static final String PROMPT_CON_UNINSTALL_NO = "PROMPT_CON_UNINSTALL_NO";
	public static final String INFO_DEFAULT_CWD_LOG_FLDR = "INFO_DEFAULT_CWD_LOG_FLDR";
	public static final String ERR_ADB_RUNTIME_MISSING = "ERR_ADB_RUNTIME_MISSING";
	public static final String ERR_ATP_WALLET_FOLDER_INVALID = "ERR_ATP_WALLET_FOLDER_INVALID";
	public static final String MIGRATE_INVALID_BASE_PATH = "MIGRATE_INVALID_BASE_PATH";
	public static final String OPTION_STDOUT = "OPTION_STDOUT";
	public static final String ERR_PUB_USER_PWD_REQUIRED_INSTALL = "ERR_PUB_USER_PWD_REQUIRED_INSTALL";
	public static final String VALUE_REST_ENABLED_SQL = "VALUE_REST_ENABLED_SQL";
	public static final String DESCRIP_GATEWAY_USER_OPTION = "DESCRIP_GATEWAY_USER_OPTION";
	public static final String OPTION_CUSTOM = "OPTION_CUSTOM";
	public static final String ERR_DB_SERVICNAME_SID = "ERR_DB_SERVICNAME_SID";
	public static final String LOG_FOLDER_IN_PRODUCT_FOLDER = "LOG_FOLDER_IN_PRODUCT_FOLDER";
	public static final String INFO_MIGRATE_APEX_UNSUPPORTED_REST = "INFO_MIGRATE_APEX_UNSUPPORTED_REST";
	public static final String ERR_ATP_WALLET_FOLDER_NOT_WRITABLE = "ERR_ATP_WALLET_FOLDER_NOT_WRITABLE";
	public static final String PROMPT_DB_SERVICENAME_SID = "PROMPT_DB_SERVICENAME_SID";
	public static final String MIGRATE_EMPTY_BASE_PATH = "MIGRATE_EMPTY_BASE_PATH";
	public static final String INFO_CONFIG_FILES = "INFO_CONFIG_FILES";
	public static final String MIGRATE_CONFIG_SUBTITLE = "MIGRATE_CONFIG_SUBTITLE";
	public static final String ERR_OPTION_VALUE_MISSING = "ERR_OPTION_VALUE_MISSING";
	public static final String INFO_DEFAULT_SCRIPT_FOLDER = "INFO_DEFAULT_SCRIPT_FOLDER";
	public static final String DESCRIP_ADMIN_USER_OPTION = "DESCRIP_ADMIN_USER_OPTION";
	public static final String ERR_WALLET_ZIP_SERVICE_MISSING = "ERR_WALLET_ZIP_SERVICE_MISSING";
	public static final String PROMPT_CON_UPGRADE_YES = "PROMPT_CON_UPGRADE_YES";
	public static final String VALUE_CONN_CUSTOMURL = "VALUE_CONN_CUSTOMURL";
	public static final String SUBHDR_DB_VERSION = "SUBHDR_DB_VERSION";
	public static final String ERR_BEQUEATH_INVALID_SERVICENAME = "ERR_BEQUEATH_INVALID_SERVICENAME";
	public static final String ERR_COMMON_USER_PWD_CHANGE = "ERR_COMMON_USER_PWD_CHANGE";
	public static final String ADB_DB_CONN = "ADB_DB_CONN";
	public static final String INFO_REMOVE_ATP_SETTING = "INFO_REMOVE_ATP_SETTING";
	public static final String MIGRATE_CONFIG_PATH_NOT_EXIST = "MIGRATE_CONFIG_PATH_NOT_EXIST";
	public static final String ERR_GATEWAY_PWD_REQUIRED = "ERR_GATEWAY_PWD_REQUIRED";
	public static final String ERR_PASSWORD = "ERR_PASSWORD";
	public static final String ERR_FOLDER_CREATE = "ERR_FOLDER_CREATE";
	public static final String ERR_UNINSTALL_FORCE_REQUIRED = "ERR_UNINSTALL_FORCE_REQUIRED";
	public static final String PROMPT_DB_HOSTNAME = "PROMPT_DB_HOSTNAME";
	public static final String DESCRIP_PARAM_FILE_NAME_OPTION = "DESCRIP_PARAM_FILE_NAME_OPTION";
	public static final String MSG_GENERATE_REPAIR_COMPLETED = "MSG_GENERATE_REPAIR_COMPLETED";
	public static final String ERR_RENAME_POOL_FOLDER_NOT_EXIST = "ERR_RENAME_POOL_FOLDER_NOT_EXIST";
	public static final String ERR_APEX_RELEASE_INVALID = "ERR_APEX_RELEASE_INVALID";
	public static final String DESCRIP_FEATURE_RESTENABLE_SQL = "DESCRIP_FEATURE_RESTENABLE_SQL";
	/**
	 * The lookup compares key text exactly, so the bundle entry must carry this spelling as it
	 * stands. A changed string that no entry matches is shown as !VAUE_SPECIFIED_PASSWORD! by
	 * getString and format.
	 */
	public static final String VAUE_SPECIFIED_PASSWORD = "VAUE_SPECIFIED_PASSWORD";
	public static final String PROMPT_TNS_ALIAS = "PROMPT_TNS_ALIAS";
	public static final String MIGRATE_CONFIG_MISSING = "MIGRATE_CONFIG_MISSING";
	public static final String OPT_CONN_TYPE = "OPT_CONN_TYPE";
	public static final String DESCRIP_DB_TNS_DIR_OPTION = "DESCRIP_DB_TNS_DIR_OPTION";
	public static final String TITLE_CONFIG_ONLY = "TITLE_CONFIG_ONLY";
	public static final String ERR_VERIFY_ADB_PASSWORD = "ERR_VERIFY_ADB_PASSWORD";
	public static final String INFO_RUN_STANDALONE_3 = "INFO_RUN_STANDALONE_3";
	public static final String INFO_RUN_STANDALONE_1 = "INFO_RUN_STANDALONE_1";
	public static final String ERR_NO_MIGRATE_LEGACY_EXISTS = "ERR_NO_MIGRATE_LEGACY_EXISTS";
	public static final String PROMPT_ADMIN_USER = "PROMPT_ADMIN_USER";
	public static final String OPTION_TNS = "OPTION_TNS";
	public static final String PROMPT_DB_POOL_ADB_SELECT_CREATE = "PROMPT_DB_POOL_ADB_SELECT_CREATE";
	public static final String DESCRIPT_PASSWORD_FILE_OPTION = "DESCRIPT_PASSWORD_FILE_OPTION";
	public static final String OPTION_SERVICENAME = "OPTION_SERVICENAME";
	public static final String APEX_PUBLIC_USER_MISSING_NO_CONFIGURE = "APEX_PUBLIC_USER_MISSING_NO_CONFIGURE";
	public static final String OPT_ACCEPT_CONTINUE = "OPT_ACCEPT_CONTINUE";
	public static final String PROMPT_ENABLE_POOL_MODE = "PROMPT_ENABLE_POOL_MODE";
	public static final String ERR_MISSING_ARGUMENT = "ERR_MISSING_ARGUMENT";
	public static final String REPAIR_SUBTITLE = "REPAIR_SUBTITLE";
	public static final String PROMPT_DB_PASSWORD = "PROMPT_DB_PASSWORD";
	public static final String ERR_MAX_TRIES_DB_POOL_NAME = "ERR_MAX_TRIES_DB_POOL_NAME";
	public static final String ERR_DB_URL_NULL = "ERR_DB_URL_NULL";
	public static final String EXTRACT_MISSING_WAR_FILE = "EXTRACT_MISSING_WAR_FILE";
	public static final String ERR_ADMIN_PWD_INSTALL = "ERR_ADMIN_PWD_INSTALL";
	public static final String ERR_ATP_WALLET = "ERR_ATP_WALLET";
	public static final String OPT_UPGRADE_GENERATE = "OPT_UPGRADE_GENERATE";
	public static final String SCRIPTS_DESCRIPTION = "SCRIPTS_DESCRIPTION";
	public static final String PROMPT_CON_REPAIR_YES = "PROMPT_CON_REPAIR_YES";
	public static final String EXTRACT_PATH_INVALID = "EXTRACT_PATH_INVALID";
	public static final String PROMPT_INSTALL_CONN_TYPE = "PROMPT_INSTALL_CONN_TYPE";
	public static final String DESCRIP_PROMPT_PASSWORD = "DESCRIP_PROMPT_PASSWORD";
	public static final String STATUS_SUBTITLE = "STATUS_SUBTITLE";
	/**
	 * These are two separate keys with two separate bundle entries, and no method here builds a
	 * key from a number, so each entry must exist on its own.
	 */
	public static final String ERR_REQUIRED_INPUT_1 = "ERR_REQUIRED_INPUT_1";
	public static final String ERR_REQUIRED_INPUT_2 = "ERR_REQUIRED_INPUT_2";
	public static final String INFO_MIGRATE_CONFIG = "INFO_MIGRATE_CONFIG";
	public static final String OPT_UPGRADE_SPECIFY_DB_CONN = "OPT_UPGRADE_SPECIFY_DB_CONN";
	public static final String MIGRATE_DUPLICATE_BASE_URL = "MIGRATE_DUPLICATE_BASE_URL";
	public static final String ERR_CONFIG_FOLDER_INVALID = "ERR_CONFIG_FOLDER_INVALID";
	public static final String CREATE_DB_POOL = "CREATE_DB_POOL";
	public static final String LOCAL_POOL_CONFIG_UKNOWN_SETTING = "LOCAL_POOL_CONFIG_UKNOWN_SETTING";
	public static final String PROMPT_ERR_POOLS_CONN = "PROMPT_ERR_POOLS_CONN";
	public static final String MIGRATE_COPY_FILE = "MIGRATE_COPY_FILE";
	public static final String OPT_STANDALONE_CONFIG_ONLY = "OPT_STANDALONE_CONFIG_ONLY";
	public static final String ERR_MAX_TRIES_WALLET_ZIP = "ERR_MAX_TRIES_WALLET_ZIP";
	public static final String SUBHDR_GENERATE_BEQUEATH = "SUBHDR_GENERATE_BEQUEATH";
	public static final String MIGRATE_COPY_DOC_ROOT = "MIGRATE_COPY_DOC_ROOT";
	public static final String ERR_GATEWAY_USER_INVALD = "ERR_GATEWAY_USER_INVALD";
	public static final String ERR_PASSWORD_TOO_LONG = "ERR_PASSWORD_TOO_LONG";
	public static final String PROMPT_CON_INSTALL = "PROMPT_CON_INSTALL";
	public static final String ERR_ADB_ADMIN_PRIV = "ERR_ADB_ADMIN_PRIV";
	public static final String OPT_CONN_BASIC = "OPT_CONN_BASIC";
	public static final String OPT_CONN_TNS = "OPT_CONN_TNS";
	public static final String WAR_COMMAND_OUTPUT_DESCRIPTION = "WAR_COMMAND_OUTPUT_DESCRIPTION";
	public static final String OPT_REPAIR_GENERATE = "OPT_REPAIR_GENERATE";
	public static final String OPT_REPAIR_SPECIFY_DB_CONN = "OPT_REPAIR_SPECIFY_DB_CONN";
	public static final String MIGRATE_CONFIG_LOCATION = "MIGRATE_CONFIG_LOCATION";
	public static final String SELF_SIGN_KEY_MISSING = "SELF_SIGN_KEY_MISSING";
	public static final String INSTALL_REPAIR_DESCRIPTION = "INSTALL_REPAIR_DESCRIPTION";
	public static final String INFO_MIGRATE_CONFIG_PATH_CHANGED = "INFO_MIGRATE_CONFIG_PATH_CHANGED";
	public static final String ERR_CONN_TYPE_UNKNOWN = "ERR_CONN_TYPE_UNKNOWN";
	public static final String ERR_MIGRATE_EXISTING_CONFIG = "ERR_MIGRATE_EXISTING_CONFIG";
	public static final String EXTRACT_JAR_LOCATION = "EXTRACT_JAR_LOCATION";
	public static final String ERR_REST_ENABLE_INVALID_DISABLE = "ERR_REST_ENABLE_INVALID_DISABLE";
	public static final String PROMPT_DB_CONNECTION_TYPE = "PROMPT_DB_CONNECTION_TYPE";
	public static final String HDR_PROMPT_CONFIGONLY = "HDR_PROMPT_CONFIGONLY";
	public static final String VALUE_NONE = "VALUE_NONE";
	public static final String DESCRIP_PROXY_USER_TABLESPACE_OPTION = "DESCRIP_PROXY_USER_TABLESPACE_OPTION";
	public static final String ERR_ADMIN_PWD_REPAIR = "ERR_ADMIN_PWD_REPAIR";
	public static final String EXTRACT_MISSING_WAR_PATH = "EXTRACT_MISSING_WAR_PATH";
	public static final String ERR_VERIFY_ADB_PROCESS_TYPE_MISSING = "ERR_VERIFY_ADB_PROCESS_TYPE_MISSING";
	public static final String ERR_GATEWAY_INVALID_DIRECT_DB_USER = "ERR_GATEWAY_INVALID_DIRECT_DB_USER";
	public static final String DESCRIP_DB_TNS_ALIAS_OPTION = "DESCRIP_DB_TNS_ALIAS_OPTION";
	public static final String INFO_EXCLUDE_GLOBAL_OBSOLETE_KEY = "INFO_EXCLUDE_GLOBAL_OBSOLETE_KEY";
	public static final String PROMPT_CON_UNINSTALL_YES = "PROMPT_CON_UNINSTALL_YES";
	public static final String ERR_CONFIG_FOLDER_MISSING_VALUE = "ERR_CONFIG_FOLDER_MISSING_VALUE";
	public static final String ERR_ADMIN_PWD_UNINSTALL = "ERR_ADMIN_PWD_UNINSTALL";
	public static final String OPTION_INSTALL_UPGRADE_ONLY = "OPTION_INSTALL_UPGRADE_ONLY";
	public static final String VALUE_CONN_BASIC = "VALUE_CONN_BASIC";
	public static final String ERR_MISSING_PROPERTY = "ERR_MISSING_PROPERTY";
	public static final String PROMPT_ENABLE_GATEWAY = "PROMPT_ENABLE_GATEWAY";
	public static final String PROMPT_EXCLUDE_NON_CLOUD_POOL = "PROMPT_EXCLUDE_NON_CLOUD_POOL";
	public static final String OPTION_SPECIFY_DB_CONN = "OPTION_SPECIFY_DB_CONN";
	public static final String ERR_ADB_CONNECT_ERR = "ERR_ADB_CONNECT_ERR";
	public static final String PROMPT_EXCLUDE_CLOUD_POOL = "PROMPT_EXCLUDE_CLOUD_POOL";
	public static final String ERR_PUB_USER_REQUIRED = "ERR_PUB_USER_REQUIRED";
	public static final String INFO_ADMIN_LOGIN = "INFO_ADMIN_LOGIN";
	public static final String PROMPT_DB_POOL_SELECT_CREATE1 = "PROMPT_DB_POOL_SELECT_CREATE1";
	public static final String MIGRATE_INVALID_BASE_URL = "MIGRATE_INVALID_BASE_URL";
	public static final String PROMPT_CON_MIGRATE_NO = "PROMPT_CON_MIGRATE_NO";
	public static final String VALUE_DATABASE_ACTION = "VALUE_DATABASE_ACTION";
	public static final String DESCRIP_LOCAL_PROXY_USER_OPTION = "DESCRIP_LOCAL_PROXY_USER_OPTION";
	public static final String ERR_VALIDATE_LOG_FLDR = "ERR_VALIDATE_LOG_FLDR";
	public static final String PROMPT_DB_POOL_TYPE = "PROMPT_DB_POOL_TYPE";
	public static final String PROMPT_GATEWAY_USER = "PROMPT_GATEWAY_USER";
	public static final String ERR_CMD_OPTION_ARG_MISSING = "ERR_CMD_OPTION_ARG_MISSING";
	public static final String ERR_DB_USER_DIRECT_INVALD = "ERR_DB_USER_DIRECT_INVALD";
	public static final String PROMPT_CON_MIGRATE = "PROMPT_CON_MIGRATE";
	public static final String OPTION_NO_EXIT = "OPTION_NO_EXIT";
	public static final String HDR_PROMPT_UPGRADE_OR_ADD_POOL = "HDR_PROMPT_UPGRADE_OR_ADD_POOL";
	public static final String DESCRIP_DB_PORT_OPTION = "DESCRIP_DB_PORT_OPTION";
	public static final String PROMPT_DB_POOL_SELECT_CREATE2 = "PROMPT_DB_POOL_SELECT_CREATE2";
	public static final String CONFIG_LOCATION = "CONFIG_LOCATION";
	public static final String DESCRIP_FEATURE_SDW = "DESCRIP_FEATURE_SDW";
	public static final String RENAME_POOL_FOLDER = "RENAME_POOL_FOLDER";
	public static final String MSG_CONNECTING_ADMIN = "MSG_CONNECTING_ADMIN";
	public static final String DESCRIP_PROXY_USER_OPTION2 = "DESCRIP_PROXY_USER_OPTION2";
	public static final String ERR_MAX_TRIES_FOLDER = "ERR_MAX_TRIES_FOLDER";
	public static final String PROMPT_USERS_DEFAULT_TBS = "PROMPT_USERS_DEFAULT_TBS";
	public static final String DESCRIP_PROXY_USER_OPTION = "DESCRIP_PROXY_USER_OPTION";
	public static final String PROMPT_CON_UNINSTALL = "PROMPT_CON_UNINSTALL";
	public static final String OPT_APEX_STATIC_IMAGE = "OPT_APEX_STATIC_IMAGE";
	public static final String VAUE_GENERATE_PASSWORD = "VAUE_GENERATE_PASSWORD";
	public static final String ERR_DB_POOL_NOT_FOUND = "ERR_DB_POOL_NOT_FOUND";
	public static final String SUBHDR_GENERATE_DBONLY = "SUBHDR_GENERATE_DBONLY";
	public static final String COMPLETED_EXTRACT_SCRIPTS = "COMPLETED_EXTRACT_SCRIPTS";
	public static final String MIGRATE_LEGACY_CONFIG_NOT_EXIST = "MIGRATE_LEGACY_CONFIG_NOT_EXIST";
	public static final String PROMPT_BASIC_CONN_AGAIN = "PROMPT_BASIC_CONN_AGAIN";
	public static final String LOCAL_POOL_CONFIG_DELETE_GLOBAL_MESSAGE = "LOCAL_POOL_CONFIG_DELETE_GLOBAL_MESSAGE";
	public static final String PROMPT_INSTALL_TITLE = "PROMPT_INSTALL_TITLE";
	public static final String INFO_EXCLUDE_OBSOLETE_SETTING = "INFO_EXCLUDE_OBSOLETE_SETTING";
	public static final String DESCRIP_DB_POOL_OPTION = "DESCRIP_DB_POOL_OPTION";
	public static final String ERR_CON_LIST_EMPTY_REPAIR = "ERR_CON_LIST_EMPTY_REPAIR";
	public static final String ERR_MISSING_VALUE = "ERR_MISSING_VALUE";
	public static final String PROMPT_ENABLE_REST = "PROMPT_ENABLE_REST";
	public static final String NONINTERACTIVE_UNINSTALL_TITLE = "NONINTERACTIVE_UNINSTALL_TITLE";
	public static final String ERR_CONN_DIFFERENT_TYPES = "ERR_CONN_DIFFERENT_TYPES";
	public static final String ERR_TNS_ALIAS_MISSING = "ERR_TNS_ALIAS_MISSING";
	public static final String OPT_CERT_TYPE = "OPT_CERT_TYPE";
	public static final String ERR_BEQUEATH_SID_MISMATCH = "ERR_BEQUEATH_SID_MISMATCH";
	public static final String ERR_BEQUEATH_ENV_VARS = "ERR_BEQUEATH_ENV_VARS";
	public static final String ERR_PASSWORD_STDIN = "ERR_PASSWORD_STDIN";
	public static final String SUBHDR_GENERATE_CUSTOMURL = "SUBHDR_GENERATE_CUSTOMURL";
	public static final String DESCRIP_DB_SID_OPTION = "DESCRIP_DB_SID_OPTION";
	public static final String NONINTERACTIVE_MIGRATE_TITLE = "NONINTERACTIVE_MIGRATE_TITLE";
	public static final String MSG_CONNECTING_ADMIN_PDB = "MSG_CONNECTING_ADMIN_PDB";
	public static final String CONTAINER_ALL_TBS_NOT_EXIST = "CONTAINER_ALL_TBS_NOT_EXIST";
	public static final String DESCRIP_HERE_DOC_OPTION = "DESCRIP_HERE_DOC_OPTION";
	public static final String WAR_COMMAND_WLS_AUTH_DESCRIPTION = "WAR_COMMAND_WLS_AUTH_DESCRIPTION";
	public static final String MSG_VIA_BEQUEATH = "MSG_VIA_BEQUEATH";
	public static final String ERR_DB_API_INVALID_DISABLE = "ERR_DB_API_INVALID_DISABLE";
	public static final String PROMPT_DB_SID = "PROMPT_DB_SID";
	public static final String DESCRIP_DB_CUSTOM_URL_OPTION = "DESCRIP_DB_CUSTOM_URL_OPTION";
	public static final String ADB_DESCRIPTION = "ADB_DESCRIPTION";
	public static final String ERR_DB_USER_MISSING = "ERR_DB_USER_MISSING";
	public static final String ERR_GATEWAY_USER_REQUIRED = "ERR_GATEWAY_USER_REQUIRED";
	public static final String ERR_TNS_FOLDER_INVALID = "ERR_TNS_FOLDER_INVALID";
	public static final String OPTION_DEFAULT_DB_POOL = "OPTION_DEFAULT_DB_POOL";
	public static final String PROMPT_ENABLE_REST_GATEWAY = "PROMPT_ENABLE_REST_GATEWAY";
	public static final String PROMPT_INSTALLATION_TYPE = "PROMPT_INSTALLATION_TYPE";
	public static final String PROMPT_PROXY_USER_PASSWORD = "PROMPT_PROXY_USER_PASSWORD";
	public static final String INSTALL_ADB_DESCRIPTION = "INSTALL_ADB_DESCRIPTION";
	public static final String INFO_EXCLUDE_OBSOLETE_VALUE = "INFO_EXCLUDE_OBSOLETE_VALUE";
	public static final String PROMPT_DB_POOL_NAME = "PROMPT_DB_POOL_NAME";
	public static final String VALUE_USE_MY_SSL_CERT = "VALUE_USE_MY_SSL_CERT";
	public static final String VALUE_DBAPI = "VALUE_DBAPI";
	public static final String ERR_INVALID_VALUE = "ERR_INVALID_VALUE";
	public static final String ERR_LOG_FOLDER_PRODUCT_PATH = "ERR_LOG_FOLDER_PRODUCT_PATH";
	public static final String OPT_HTTP_PORT = "OPT_HTTP_PORT";
	public static final String ERR_BEQUEATH_CONN_INVALID = "ERR_BEQUEATH_CONN_INVALID";
	public static final String PROMPT_STATUS_TITLE = "PROMPT_STATUS_TITLE";
	public static final String PROMPT_DB_CREATE = "PROMPT_DB_CREATE";
	public static final String HDR_PROMPT_DBONLY_MULTIPLE_POOL = "HDR_PROMPT_DBONLY_MULTIPLE_POOL";
	public static final String ERR_ADB_CONN_FAILED = "ERR_ADB_CONN_FAILED";
	public static final String EXTRACT_SUBTITLE = "EXTRACT_SUBTITLE";
	public static final String MIGRATE_UNSUPPORTED_TYPE = "MIGRATE_UNSUPPORTED_TYPE";
	public static final String HDR_GENERATE_SCRIPT = "HDR_GENERATE_SCRIPT";
	public static final String VALUE_NO = "VALUE_NO";
	public static final String MIGRATE_MULTIPLE_BASE_PATH = "MIGRATE_MULTIPLE_BASE_PATH";
	public static final String MSG_ORDS_NOT_INSTALLED = "MSG_ORDS_NOT_INSTALLED";
	public static final String INSTALL_DESCRIPTION = "INSTALL_DESCRIPTION";
	public static final String OPT_TABLESPACES = "OPT_TABLESPACES";
	public static final String ERR_FOLDER_NOT_EXIST = "ERR_FOLDER_NOT_EXIST";
	public static final String ERR_ADB_GATEWAY_MISSING = "ERR_ADB_GATEWAY_MISSING";
	public static final String ERR_FOLDER_INVALID = "ERR_FOLDER_INVALID";
	public static final String ERR_BEQUEATH_ENV_VARS_UNDEFINED = "ERR_BEQUEATH_ENV_VARS_UNDEFINED";
	public static final String HDR_PROMPT_CONFIGONLY_MULTIPLE_POOL_EXCEEDED = "HDR_PROMPT_CONFIGONLY_MULTIPLE_POOL_EXCEEDED";
	public static final String DESCRIP_GATEWAY_MODE_OPTION = "DESCRIP_GATEWAY_MODE_OPTION";
	public static final String ERR_MISSING_CONN_INFO = "ERR_MISSING_CONN_INFO";
	public static final String DESCRIPT_PARAMETER_FILE_ARGUMENT = "DESCRIPT_PARAMETER_FILE_ARGUMENT";
	public static final String INFO_PROXY_USER = "INFO_PROXY_USER";
	public static final String ERR_BEQUEATH_CLOSED_SERVICENAME = "ERR_BEQUEATH_CLOSED_SERVICENAME";
	public static final String SUBHDR_GENERATE_TNS = "SUBHDR_GENERATE_TNS";
	public static final String ERR_VERIFY_ADB_USERNAME = "ERR_VERIFY_ADB_USERNAME";
	public static final String HDR_PROMPT_RUNTIME_PWD = "HDR_PROMPT_RUNTIME_PWD";
	public static final String WAR_COMMAND_DESCRIPTION = "WAR_COMMAND_DESCRIPTION";
	public static final String MIGRATE_LEGACY_NOT_AVAIL2 = "MIGRATE_LEGACY_NOT_AVAIL2";
	public static final String PROMPT_SCRIPT_FOLDER = "PROMPT_SCRIPT_FOLDER";
	public static final String ERR_DB_POOL_DEFAULT_NAME = "ERR_DB_POOL_DEFAULT_NAME";
	public static final String ERR_CTX_LEGACY_CONFIG_NOT_EXIST = "ERR_CTX_LEGACY_CONFIG_NOT_EXIST";
	public static final String NOTIFY_WARNINGS = "NOTIFY_WARNINGS";
	public static final String OPTION_NO_INSTALL = "OPTION_NO_INSTALL";
	public static final String DESCRIP_LOG_FOLDER_OPTION = "DESCRIP_LOG_FOLDER_OPTION";
	public static final String APEX_MISSING_NO_CONFIGURE = "APEX_MISSING_NO_CONFIGURE";
	public static final String PROMPT_CUSTOM_URL = "PROMPT_CUSTOM_URL";
	public static final String CONTAINER_NO_TBS_NAME = "CONTAINER_NO_TBS_NAME";
	public static final String CONFIG_FOLDER = "CONFIG_FOLDER";
	public static final String PROMPT_TNS_ALIAS_SELECT = "PROMPT_TNS_ALIAS_SELECT";
	public static final String INSTALL_SUBTITLE = "INSTALL_SUBTITLE";
	public static final String EXTRACT_DESCRIPTION = "EXTRACT_DESCRIPTION";
	public static final String ERR_WALLET_TNS_ENTRY_NOT_FOUND = "ERR_WALLET_TNS_ENTRY_NOT_FOUND";
	public static final String MSG_UPDATE_CONFIG = "MSG_UPDATE_CONFIG";
	public static final String PROMPT_REPAIR_CONN_TYPE = "PROMPT_REPAIR_CONN_TYPE";
	public static final String INFO_EXTRACT_SCRIPTS_TO = "INFO_EXTRACT_SCRIPTS_TO";
	public static final String PROMPT_EXISTING_DB_POOL_NAME = "PROMPT_EXISTING_DB_POOL_NAME";
	public static final String INFO_SPECIFY_SCRIPTS = "INFO_SPECIFY_SCRIPTS";
	public static final String ERR_ARGUMENT_INVALID = "ERR_ARGUMENT_INVALID";
	public static final String VALUE_YES = "VALUE_YES";
	public static final String CREATE_CONFIG_UPGRADE = "CREATE_CONFIG_UPGRADE";
	public static final String PROMPT_CON_REPAIR = "PROMPT_CON_REPAIR";
	public static final String INFO_ADMIN_USER = "INFO_ADMIN_USER";
	public static final String NONINTERACTIVE_STATUS_TITLE = "NONINTERACTIVE_STATUS_TITLE";
	public static final String DESCRIP_WALLET_ZIP_OPTION = "DESCRIP_WALLET_ZIP_OPTION";
	public static final String PROMPT_GENERATE_SCRIPT_PATH = "PROMPT_GENERATE_SCRIPT_PATH";
	public static final String MSG_GENERATING_UPGRADE_SCRIPT = "MSG_GENERATING_UPGRADE_SCRIPT";
	public static final String ERR_GATEWAY_MODE_MISSING = "ERR_GATEWAY_MODE_MISSING";
	public static final String RENAME_FOLDER = "RENAME_FOLDER";
	public static final String ERR_WALLET_TNS_ENTRIES_NULL = "ERR_WALLET_TNS_ENTRIES_NULL";
	public static final String OPT_RUNTIME_PASSWORD = "OPT_RUNTIME_PASSWORD";
	public static final String OPTION_YES_INSTALL = "OPTION_YES_INSTALL";
	public static final String PROMPT_CON_MIGRATE_YES = "PROMPT_CON_MIGRATE_YES";
	public static final String ERR_MIGRATE_LEGACY = "ERR_MIGRATE_LEGACY";
	public static final String MIGRATE_POOL_NOT_EXIST = "MIGRATE_POOL_NOT_EXIST";
	public static final String UNINSTALL_SUBTITLE = "UNINSTALL_SUBTITLE";
	public static final String MIGRATE_LEGACY_COMPLETED = "MIGRATE_LEGACY_COMPLETED";
	public static final String MSG_GENERATE_UPGRADE_COMPLETED = "MSG_GENERATE_UPGRADE_COMPLETED";
	public static final String INFO_ATP_WALLET_CREATED = "INFO_ATP_WALLET_CREATED";
	public static final String LOCAL_POOL_CONFIG_DELETE_MESSAGE = "LOCAL_POOL_CONFIG_DELETE_MESSAGE";
	public static final String SELF_SIGN_CERT_MISSING = "SELF_SIGN_CERT_MISSING";
	public static final String ERR_VERIFY_ADB_PROCESS_TYPE = "ERR_VERIFY_ADB_PROCESS_TYPE";
	public static final String INFO_FOLDER_CREATED = "INFO_FOLDER_CREATED";
	public static final String DESCRIP_SCHEMA_TABLESPACE_OPTION = "DESCRIP_SCHEMA_TABLESPACE_OPTION";
	public static final String DESCRIP_SCRIPT_FOLDER = "DESCRIP_SCRIPT_FOLDER";
	public static final String DESCRIP_FORCE_OPTION = "DESCRIP_FORCE_OPTION";
	public static final String MIGRATE_DUPLICATE_BASE_PATH = "MIGRATE_DUPLICATE_BASE_PATH";
	public static final String ERR_WALLET_ZIP_TNS_ENTRIES_MISSING = "ERR_WALLET_ZIP_TNS_ENTRIES_MISSING";
	public static final String ERR_FOLDER_NOT_WRITABLE = "ERR_FOLDER_NOT_WRITABLE";
	public static final String MIGRATE_DEFAULT_CTX_LEGACY_NOT_EXIST = "MIGRATE_DEFAULT_CTX_LEGACY_NOT_EXIST";
	public static final String VALUE_REST_ENABLED_DBAPI = "VALUE_REST_ENABLED_DBAPI";
	public static final String DESCRIP_FEATURE_DATABASE_API = "DESCRIP_FEATURE_DATABASE_API";
	public static final String PROMPT_CON_INSTALL_YES = "PROMPT_CON_INSTALL_YES";
	public static final String VALUE_CONN_TNS = "VALUE_CONN_TNS";
	public static final String ERR_CON_LIST_EMPTY_UNINSTALL = "ERR_CON_LIST_EMPTY_UNINSTALL";
	public static final String NONINTERACTIVE_EXTRACT_TITLE = "NONINTERACTIVE_EXTRACT_TITLE";
	public static final String LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE = "LOCAL_POOL_CONFIG_SET_GLOBAL_MESSAGE";
	public static final String PROMPT_CONFIG_LOCATION = "PROMPT_CONFIG_LOCATION";
	public static final String PROMPT_GATEWAY_DB_PASSWORD = "PROMPT_GATEWAY_DB_PASSWORD";
	public static final String PROMPT_RUNTIME_USER = "PROMPT_RUNTIME_USER";
	public static final String DESCRIP_MIGRATE_CONTEXT_OPTION = "DESCRIP_MIGRATE_CONTEXT_OPTION";
	public static final String INFO_MIGRATE_UNKNOWN_POOL = "INFO_MIGRATE_UNKNOWN_POOL";
	public static final String ERR_DB_POOL_NAME_NOT_EXIST = "ERR_DB_POOL_NAME_NOT_EXIST";
	public static final String ERR_CON_LIST_EMPTY_INSTALL = "ERR_CON_LIST_EMPTY_INSTALL";
	public static final String OPTION_LOG_FOLDER = "OPTION_LOG_FOLDER";
	public static final String ERR_INVALID_OPTION_OR_VALUE = "ERR_INVALID_OPTION_OR_VALUE";
	public static final String DESCRIP_CONFIG_ONLY_OPTION = "DESCRIP_CONFIG_ONLY_OPTION";
	public static final String OPTION_BASIC = "OPTION_BASIC";
	public static final String ERR_TNS_LOCATION_INVALID = "ERR_TNS_LOCATION_INVALID";
	public static final String PROMPT_UNINSTALL_TITLE = "PROMPT_UNINSTALL_TITLE";
	public static final String OPT_UPDATE_SPECIFY_DB_POOL = "OPT_UPDATE_SPECIFY_DB_POOL";
	public static final String PROMPT_ADB_TITLE = "PROMPT_ADB_TITLE";
	public static final String PROMPT_CON_REPAIR_NO = "PROMPT_CON_REPAIR_NO";
	public static final String PROMPT_CON_UPGRADE_NO = "PROMPT_CON_UPGRADE_NO";
	public static final String PROMPT_EXCLUDE_CLOUD_POOLS = "PROMPT_EXCLUDE_CLOUD_POOLS";
	public static final String ERR_INVALID_OPTION = "ERR_INVALID_OPTION";
	public static final String OPTION_CONFIG_INSTALL_UPGRADE = "OPTION_CONFIG_INSTALL_UPGRADE";
	public static final String DESCRIP_DB_SERVICENAME_OPTION = "DESCRIP_DB_SERVICENAME_OPTION";
	public static final String NONINTERACTIVE_INSTALL_TITLE = "NONINTERACTIVE_INSTALL_TITLE";
	public static final String ERR_PUB_USER_MISSING_FOR_CONFIG = "ERR_PUB_USER_MISSING_FOR_CONFIG";
	public static final String SUBHDR_GENERATE_BASIC = "SUBHDR_GENERATE_BASIC";
	public static final String DB_CONN_BEQUEATH = "DB_CONN_BEQUEATH";
	public static final String OPT_CREATE_DB_POOL = "OPT_CREATE_DB_POOL";
	public static final String ERR_DB_POOL_NAME_INVALID = "ERR_DB_POOL_NAME_INVALID";
	public static final String MIGRATE_NOT_EXIST_POOL_BASE_URL = "MIGRATE_NOT_EXIST_POOL_BASE_URL";
	public static final String HDR_PROMPT_DBONLY_SINGLE_POOL = "HDR_PROMPT_DBONLY_SINGLE_POOL";
	public static final String ERR_CONSOLE_MISSING = "ERR_CONSOLE_MISSING";
	public static final String VERFIY_ADB_DB_CONN = "VERFIY_ADB_DB_CONN";
	public static final String PROMPT_DB_PORT = "PROMPT_DB_PORT";
	public static final String DESCRIP_DB_USER_OPTION = "DESCRIP_DB_USER_OPTION";
	public static final String ERR_PROXY_PWD_INSTALL = "ERR_PROXY_PWD_INSTALL";
	public static final String OPT_CANCEL_CHG_PWD = "OPT_CANCEL_CHG_PWD";
	public static final String ERR_ADMIN_PRIV = "ERR_ADMIN_PRIV";
	public static final String OPTION_SPECIFY_DB_POOL = "OPTION_SPECIFY_DB_POOL";
	public static final String ERR_NO_MIGRATE_CONFIG_EXISTS = "ERR_NO_MIGRATE_CONFIG_EXISTS";
	public static final String MIGRATE_CTX_LEGACY_NOT_EXIST = "MIGRATE_CTX_LEGACY_NOT_EXIST";
	public static final String MIGRATE_PARAMETERS_DESCRIPTION = "MIGRATE_PARAMETERS_DESCRIPTION";
	public static final String INFO_CONFIG_NOT_EXIST = "INFO_CONFIG_NOT_EXIST";
	public static final String ERR_DB_POOL_ALREADY_EXISTS = "ERR_DB_POOL_ALREADY_EXISTS";
	public static final String MSG_CREATE_CONFIG_INSTALL_UPGRADE = "MSG_CREATE_CONFIG_INSTALL_UPGRADE";
	public static final String UPDATE_DB_POOL = "UPDATE_DB_POOL";
	public static final String DESCRIP_SCHEMA_TEMP_TABLESPACE_OPTION = "DESCRIP_SCHEMA_TEMP_TABLESPACE_OPTION";
	public static final String ERR_GATEWAY_MODE_INVALID = "ERR_GATEWAY_MODE_INVALID";
	public static final String PROMPT_CON_UPGRADE = "PROMPT_CON_UPGRADE";
	public static final String DESCRIP_WALLET_SERVICE_NAME_OPTION = "DESCRIP_WALLET_SERVICE_NAME_OPTION";
	public static final String DESCRIP_PDB_SKIP_READONLY_OPTION = "DESCRIP_PDB_SKIP_READONLY_OPTION";
	public static final String DESCRIP_MIGRATE_SOURCE_CONFIG_OPTION = "DESCRIP_MIGRATE_SOURCE_CONFIG_OPTION";
	public static final String CONTAINER_HDR = "CONTAINER_HDR";
	public static final String TITLE_INSTALL_UPGRADE_ONLY = "TITLE_INSTALL_UPGRADE_ONLY";
	public static final String ERR_ADB_INVALID_DB_USER = "ERR_ADB_INVALID_DB_USER";
	public static final String OPT_UPGRADE_PROVIDE_DB_POOL = "OPT_UPGRADE_PROVIDE_DB_POOL";
	public static final String HDR_PROMPT_TNS_NAMES_OR_SPECIFY = "HDR_PROMPT_TNS_NAMES_OR_SPECIFY";
	public static final String NONINTERACTIVE_ADB_TITLE = "NONINTERACTIVE_ADB_TITLE";
	public static final String OPT_CONN_CUSTOMURL = "OPT_CONN_CUSTOMURL";
	public static final String ERR_LOG_NOT_EXIST = "ERR_LOG_NOT_EXIST";
	public static final String OPTION_DB_POOL_CONFIG = "OPTION_DB_POOL_CONFIG";
	public static final String FOLDER_CREATED = "FOLDER_CREATED";
	public static final String HDR_PROMPT_MULTIPLE_POOL = "HDR_PROMPT_MULTIPLE_POOL";
	public static final String ERR_MIGRATE_CONFIG_FOLDER = "ERR_MIGRATE_CONFIG_FOLDER";
	public static final String PROMPT_DB_POOL_SELECT_CREATE = "PROMPT_DB_POOL_SELECT_CREATE";
	public static final String PROMPT_WALLET_ZIP = "PROMPT_WALLET_ZIP";
	public static final String ERR_CWD_LOG_FLDR = "ERR_CWD_LOG_FLDR";
	public static final String PROMPT_DB_SERVICENAME = "PROMPT_DB_SERVICENAME";
	public static final String PROMPT_OUTPUT_MESSAGES_HANDLING = "PROMPT_OUTPUT_MESSAGES_HANDLING";
	public static final String DESCRIP_OUTPUT_FILE_OPTION = "DESCRIP_OUTPUT_FILE_OPTION";
	public static final String ERR_TNS_LOCATION_MISSING_FILE = "ERR_TNS_LOCATION_MISSING_FILE";
	public static final String UNINSTALL_DESCRIPTION = "UNINSTALL_DESCRIPTION";
	public static final String DESCRIP_SCRIPT_FILE = "DESCRIP_SCRIPT_FILE";
	public static final String ERR_INVALID_OPTION_VALUE = "ERR_INVALID_OPTION_VALUE";
	public static final String CONFIG_FILES_NOT_EXIST = "CONFIG_FILES_NOT_EXIST";
	public static final String OPTION_SID = "OPTION_SID";
	public static final String OPT_ADMIN_USER = "OPT_ADMIN_USER";
	public static final String ERR_WALLET_ZIP_MISSING = "ERR_WALLET_ZIP_MISSING";
	public static final String OPT_STANDALONE_PROTOCOL = "OPT_STANDALONE_PROTOCOL";
	public static final String CREATE_CONFIG_INSTALL = "CREATE_CONFIG_INSTALL";
	public static final String OPTION_CONFIG_ONLY = "OPTION_CONFIG_ONLY";
	public static final String ERR_BEQUEATH_SERVICENAME = "ERR_BEQUEATH_SERVICENAME";
	public static final String REPAIR_DESCRIPTION = "REPAIR_DESCRIPTION";
	public static final String PROMPT_TNS_DIR = "PROMPT_TNS_DIR";
	public static final String OPT_PATH_SSL_CERT_KEY = "OPT_PATH_SSL_CERT_KEY";
	public static final String ERR_PDB_OPTION_CONTRADICTORY = "ERR_PDB_OPTION_CONTRADICTORY";
	public static final String INFO_SAME_DEFAULT_VALUE = "INFO_SAME_DEFAULT_VALUE";
	public static final String DESCRIP_PDB_SKIP_CLOSED_OPTION = "DESCRIP_PDB_SKIP_CLOSED_OPTION";
	public static final String PROMPT_CONTINUE_INSTALL = "PROMPT_CONTINUE_INSTALL";
	public static final String OPT_QUIT = "OPT_QUIT";
	public static final String SUBHDR_SCRIPT_BEQUEATH = "SUBHDR_SCRIPT_BEQUEATH";
	public static final String ERR_PUB_USER_PWD_REQUIRED_CDB_INSTALL = "ERR_PUB_USER_PWD_REQUIRED_CDB_INSTALL";
	public static final String ERR_WALLET_ZIP_PATH_MISSING = "ERR_WALLET_ZIP_PATH_MISSING";
	public static final String SUBHDR_GENERATE_INSTALL = "SUBHDR_GENERATE_INSTALL";
	public static final String ERR_VALIDATE_LOG_FLDR2 = "ERR_VALIDATE_LOG_FLDR2";
	public static final String DESCRIP_DB_HOSTNAME_OPTION = "DESCRIP_DB_HOSTNAME_OPTION";
	public static final String ERR_ATP_WALLET_ZIP_MISSING = "ERR_ATP_WALLET_ZIP_MISSING";
	public static final String ERR_GATEWAY_USER_MISSING = "ERR_GATEWAY_USER_MISSING";
	public static final String HDR_PROMPT_DBONLY_MULTIPLE_POOL_EXCEEDED = "HDR_PROMPT_DBONLY_MULTIPLE_POOL_EXCEEDED";
	public static final String LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE = "LOCAL_POOL_CONFIG_SET_POOL_SPECIFIC_MESSAGE";
	public static final String DESCRIP_INTERACTIVE_OPTION = "DESCRIP_INTERACTIVE_OPTION";
	public static final String DESCRIP_BEQUEATH_CONNECT_OPTION = "DESCRIP_BEQUEATH_CONNECT_OPTION";
	public static final String DESCRIP_REDIRECT_OPTION = "DESCRIP_REDIRECT_OPTION";
	public static final String INFO_FILE_NOT_EXIST = "INFO_FILE_NOT_EXIST";
	public static final String MIGRATE_EMPTY_BASE_URL = "MIGRATE_EMPTY_BASE_URL";
	public static final String HDR_TYPE_UPGRADE = "HDR_TYPE_UPGRADE";
	public static final String DESCRIP_PDB_EXCLUDE_OPTION = "DESCRIP_PDB_EXCLUDE_OPTION";
	public static final String NONINTERACTIVE_REPAIR_TITLE = "NONINTERACTIVE_REPAIR_TITLE";
	public static final String MIGRATE_CONFIG_TITLE = "MIGRATE_CONFIG_TITLE";
	public static final String VALUE_USE_SELF_SIGNED_CERT = "VALUE_USE_SELF_SIGNED_CERT";
	public static final String DESCRIP_DB_ONLY_OPTION = "DESCRIP_DB_ONLY_OPTION";
	public static final String DB_CONN_USER_URL = "DB_CONN_USER_URL";
	public static final String OPT_UPGRADE_SPECIFY_DB_POOL = "OPT_UPGRADE_SPECIFY_DB_POOL";
	public static final String PROMPT_ERR_POOL_CONN = "PROMPT_ERR_POOL_CONN";
	public static final String DESCRIP_PDB_SKIP_DISABLE_LOCKDOWN_OPTION = "DESCRIP_PDB_SKIP_DISABLE_LOCKDOWN_OPTION";
	public static final String ERR_PROXY_PWD_MISSING = "ERR_PROXY_PWD_MISSING";
	public static final String APEX_UNSUPPORTED_RELEASE = "APEX_UNSUPPORTED_RELEASE";
	public static final String OPT_STANDALONE_CONFIG_START = "OPT_STANDALONE_CONFIG_START";
	public static final String ERR_MISSING_ARGUMENT2 = "ERR_MISSING_ARGUMENT2";
	public static final String ERR_PORT_NUMBER = "ERR_PORT_NUMBER";
	public static final String HDR_PROMPT_UPDATE_MULTI_OPTIONS = "HDR_PROMPT_UPDATE_MULTI_OPTIONS";
	public static final String OPT_REPAIR_SPECIFY_DB_POOL = "OPT_REPAIR_SPECIFY_DB_POOL";
	public static final String ERR_TNA_READ_ERROR = "ERR_TNA_READ_ERROR";
	public static final String ERR_INVALID_INTERACTIVE_OPTIONS = "ERR_INVALID_INTERACTIVE_OPTIONS";
	public static final String ERR_DB_USER_INVALD = "ERR_DB_USER_INVALD";
	public static final String PROMPT_LOG_FOLDER = "PROMPT_LOG_FOLDER";
	public static final String DESCRIP_PDB_OPEN_READWRITE_OPTION = "DESCRIP_PDB_OPEN_READWRITE_OPTION";
	public static final String MIGRATE_COPY_STANDALONE = "MIGRATE_COPY_STANDALONE";
	public static final String PROMPT_USERS_TEMP_TBS = "PROMPT_USERS_TEMP_TBS";
	public static final String PROMPT_CON_INSTALL_NO = "PROMPT_CON_INSTALL_NO";
	public static final String ERR_GENERATE_NO_POOLS = "ERR_GENERATE_NO_POOLS";
	public static final String OPT_ADD_FEATURE = "OPT_ADD_FEATURE";
	public static final String DESCRIP_PASSWORD_STDIN_OPTION = "DESCRIP_PASSWORD_STDIN_OPTION";
	public static final String HDR_PROMPT_MULTIPLE_POOL_EXCEEDED = "HDR_PROMPT_MULTIPLE_POOL_EXCEEDED";
	public static final String ERR_ADMIN_PWD_ADB = "ERR_ADMIN_PWD_ADB";
	public static final String PROMPT_DB_POOL_SELECT_SPECIFY = "PROMPT_DB_POOL_SELECT_SPECIFY";
	public static final String ERR_PASWORD_MISSING = "ERR_PASWORD_MISSING";
	public static final String MIGRATE_DESCRIPTION = "MIGRATE_DESCRIPTION";
	public static final String CONTAINER_ORDS_SCHEMA = "CONTAINER_ORDS_SCHEMA";
	public static final String ERR_DB_PASSWORD_MISSING = "ERR_DB_PASSWORD_MISSING";
	public static final String OPT_HTTPS_PORT = "OPT_HTTPS_PORT";
	public static final String DESCRIP_MIGRATE_COMMAND_OPTION = "DESCRIP_MIGRATE_COMMAND_OPTION";
	public static final String DESCRIP_DB_POOL_ALL_OPTION = "DESCRIP_DB_POOL_ALL_OPTION";
	public static final String INFO_COMMAND_EXTRACT = "INFO_COMMAND_EXTRACT";
	public static final String OPT_SSL_HOSTNAME = "OPT_SSL_HOSTNAME";
	public static final String DESCRIP_PDB_OPEN_READWRITE_ALL_OPTION = "DESCRIP_PDB_OPEN_READWRITE_ALL_OPTION";
	public static final String DESCRIP_PROXY_USER_TEMP_TABLESPACE_OPTION = "DESCRIP_PROXY_USER_TEMP_TABLESPACE_OPTION";
	public static final String OPT_GENERATE_PWD = "OPT_GENERATE_PWD";
	public static final String OPT_PATH_SSL_CERT = "OPT_PATH_SSL_CERT";
	public static final String ERR_WALLET_ZIP_UNREADABLE = "ERR_WALLET_ZIP_UNREADABLE";
	public static final String CONTAINER_ORDS_SCHEMAS = "CONTAINER_ORDS_SCHEMAS";
	public static final String MSG_CREATE_CONFIG = "MSG_CREATE_CONFIG";
	public static final String ERR_ADMIN_PWD_MISSING = "ERR_ADMIN_PWD_MISSING";
	public static final String PROMPT_REPAIR_TITLE = "PROMPT_REPAIR_TITLE";
	public static final String ERR_READ_GLOBAL_FILE = "ERR_READ_GLOBAL_FILE";
	public static final String PROMPT_EXTRACT_TITLE = "PROMPT_EXTRACT_TITLE";
	public static final String INFO_MIGRATE_CREATE_URL_MAPPING = "INFO_MIGRATE_CREATE_URL_MAPPING";
	public static final String OPT_SPECIFY_OWN_PWD = "OPT_SPECIFY_OWN_PWD";
	public static final String ERR_LEGACY_CONFIG_NOT_EXIST = "ERR_LEGACY_CONFIG_NOT_EXIST";
	public static final String PROMPT_EXCLUDE_NON_CLOUD_POOLS = "PROMPT_EXCLUDE_NON_CLOUD_POOLS";
	/**
	 * A new message needs both a constant and a base-bundle entry with the same text.
	 * Locale-specific files may omit it, because lookups fall back to the base bundle. If the base
	 * bundle lacks it too, getString and format show the !KEY! marker.
	 */
	public static final String INFO_EXTRACTING_SCRIPTS = "INFO_EXTRACTING_SCRIPTS";


    /**
     * This base name equals the fully qualified name of the class. Under the default loading rules
     * it is satisfied by InstallCommandLineMessages.properties in the same package on this class's
     * loader path, plus locale-suffixed siblings such as InstallCommandLineMessages_fr.properties.
     * As a compile-time constant it is already set when INSTANCE is constructed, even though both
     * are static fields.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.installer.cli.InstallCommandLineMessages"; //$NON-NLS-1$
    
    /**
     * This instance is created during class initialization, so the bundle is loaded on first use
     * of the class. If getBundle finds nothing for BUNDLE_NAME, its MissingResourceException
     * surfaces as ExceptionInInitializerError, and later uses of the class then fail with
     * NoClassDefFoundError.
     */
    private static final InstallCommandLineMessages INSTANCE = new InstallCommandLineMessages(); //$NON-NLS-1$

	 	    
    /**
     * Assigned once, for the default locale at construction. A later Locale.setDefault does not
     * change what getString, get, format or getInteger return, because they all read this field.
     */
    private final ResourceBundle m_bundle;
	

    /**
     * Private, so nothing outside this class can create a second object with a different bundle.
     */
    private InstallCommandLineMessages() {
        // Passing this class's own loader means the properties files are searched where this class
        // was loaded from, not on a caller's loader. getBundle tries the locale's more specific
        // candidates first and the base bundle last. Each loaded locale bundle has the base as its
        // parent, so a key missing from a locale file still resolves from the base file.
        m_bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault(), InstallCommandLineMessages.class.getClassLoader());
    }

      
    /**
     * A call with only a key binds here rather than to the varargs overload, because Java prefers
     * a non-varargs match. It supplies a zero-length argument array, so both overloads build the
     * message the same way.
     */
    public static TranslatableMessage from(final String messageId) {
        return from(messageId, new Object[0]);
    }

    /**
     * Only wraps its inputs. The key is not checked against the bundle and no formatting happens
     * here, so an unknown key goes unnoticed until something later turns the message into text.
     * The arguments array is passed on as received.
     */
    public static TranslatableMessage from(final String messageId, final Object ... arguments) {
        // Passes this class as the first argument and an empty string as the third, exactly as
        // written, followed by the key and arguments unchanged.
        return new TranslatableMessage(InstallCommandLineMessages.class, messageId, "", arguments);
    }

    
    /**
     * Returns the raw bundle text with no MessageFormat processing. Doubled apostrophes and
     * {0}-style placeholders written for format therefore come out literally when the same entry
     * is read here.
     */
    protected String getStringImpl(String key) {
        try {
            // ResourceBundle.getString searches this bundle and then its parent chain. A null key
            // throws NullPointerException and a non-String value throws ClassCastException, and
            // neither is caught here.
            return m_bundle.getString(key);
        } catch (MissingResourceException e) {
            // Only the missing-key case is turned into text. The char '!' plus the String key
            // concatenates as strings, so PROMPT_DB_PORT with no entry yields "!PROMPT_DB_PORT!",
            // which shows in output instead of a stack trace.
            return '!' + key + '!';
        }
    }

    /**
     * Static entry point for raw text. It goes through the shared instance and so uses the bundle
     * loaded for the default locale at class initialization.
     */
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Variant of getString
     */
    public static String get(String key) {
    	// Gives the same result as getString, including the !KEY! fallback, and substitutes no
    	// arguments.
    	return getString(key);
    }
    
    /**
     * Looks up the entry and treats it as a MessageFormat pattern. {0}, {1} and so on mark
     * arguments, a single apostrophe starts quoted text, and a literal apostrophe must be written
     * as ''. For example, an entry "Pool {0} not found" with argument "apex" gives "Pool apex not
     * found". Numbers are formatted for the default format locale, so 1234 in {0} becomes "1,234"
     * under an English default.
     */
    protected String formatImpl(String key, Object ... arguments) {
    	try {
            // A placeholder with no matching argument is left as written, so "{1}" with one
            // argument stays "{1}", and extra arguments are ignored. A malformed pattern makes
            // MessageFormat throw IllegalArgumentException, which is not caught; only a missing
            // key is handled.
            return MessageFormat.format(m_bundle.getString(key), arguments);
        } catch (MissingResourceException e) {
            // A missing key returns the marker without the arguments, so format("NO_SUCH_KEY", 5)
            // gives "!NO_SUCH_KEY!".
            return '!' + key + '!';
        }
    }

    /**
     * Even with no arguments the text still runs through MessageFormat. So unlike getString, an
     * entry containing '' comes out with a single apostrophe.
     */
    public static String format(String key, Object ... arguments) {
    	return INSTANCE.formatImpl(key, arguments);
    }
    
 	/**
 	 * Reads an entry as either a one-letter code or a decimal number. A single letter becomes its
 	 * char code, so an entry Y gives 89 and y gives 121. Anything else is parsed, so 8443 gives
 	 * 8443, and a lone digit 5 gives 5 rather than its code, because digits are not letters.
 	 */
 	public final Integer getIntegerImpl(String key) {
 		// A missing key comes back as the !KEY! marker. That is neither one letter nor a number,
 		// so the parse below throws NumberFormatException instead of returning a value.
 		String s = getStringImpl(key);
 		// Character.isLetter accepts any Unicode letter, so an entry é becomes 233. A single
 		// character that is neither letter nor digit, such as *, falls through to the parse and
 		// fails.
 		if(s.length()==1 && Character.isLetter(s.charAt(0))) {
 			// The char is widened to its int code before boxing, so the result is the code point
 			// value, not a parsed number.
 			return new Integer(s.charAt(0));
 		}else {
 			// Accepts an optional leading + or - followed by decimal digits only. Surrounding
 			// spaces, an empty entry or a value beyond the int range throw NumberFormatException,
 			// which reaches the caller unhandled.
 			return Integer.valueOf(s);
 		}
 	}
 	
 	/**
 	 * Never returns null. Any failure to read a number shows up as NumberFormatException.
 	 */
 	public static Integer getInteger(String key) {
 		return INSTANCE.getIntegerImpl(key);
 	}


	/**
	 * Loads a bundle for the requested locale instead of the one captured at startup. A null
	 * locale means the default locale read at call time, so after Locale.setDefault this can
	 * differ from getBundle(). ResourceBundle caches loaded bundles, so repeated calls normally
	 * return the same object. It throws MissingResourceException when nothing matches the base
	 * name.
	 */
	public static ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle(BUNDLE_NAME, locale != null ? locale : Locale.getDefault(), InstallCommandLineMessages.class.getClassLoader());
    }
    
    /**
     * Returns the shared bundle itself, the same object that getString, format and getInteger
     * read, fixed to the default locale at class initialization.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.m_bundle;
    }
    
    
    
}
