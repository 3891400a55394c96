/*
 * Declares the configuration keys for a database connection pool and its JDBC driver, along with
 * the default values other code can read directly. Each private field builds a
 * ConfigurationSetting from the static setting() factory and carries @Named with its key. Through
 * that annotation, and the @Provides on the class, the setting is published under that key. A
 * setting made with setting(value, description) takes its default and type from the value. A
 * setting made with setting().description(...).build() has no default. Calls such as
 * modify().global(true) or status(...) adjust a built setting before build() is called again.
 */
package oracle.dbtools.common.jdbc;

import static oracle.dbtools.plugin.api.conf.ConfigurationSetting.setting;

import jakarta.inject.Named;

import java.io.File;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.DbCommonMessages;
import oracle.dbtools.common.config.db.DatabaseConstants;
import oracle.dbtools.common.install.InstallConstants;
import oracle.dbtools.common.ucp.ConnectionCleanupMode;
import oracle.dbtools.common.util.GatewayMode;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.conf.ConfigurationStatus;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * Setting names and default values for the common db connection
 */
@Provides
public abstract class JDBCSettings {
	
   /**
    * Looks up a translatable description by message id in DbCommonMessages. Some fields below call
    * DbCommonMessages.from directly, which has the same effect.
    */
   private static final Translatable message(final String messageId, final Object... arguments) {
		return DbCommonMessages.from(messageId, arguments);
	}
   
   public static final String JDBC_DRIVER_TYPE = "jdbc.DriverType";
   public static final String JDBC_DRIVER_NAME = "jdbc.driverName";
   public static final String CUSTOM_URL = "db.customURL";
   public static final String HOST = "db.hostname";
   public static final String PORT = "db.port";
   public static final String SID = "db.sid";
   public static final String USER = "db.username";
   public static final String PASSWORD = "db.password";
   public static final String SERVICE = "db.servicename";
   public static final String TNS_ALIAS = "db.tnsAliasName";
   public static final String TNS_DIRECTORY = "db.tnsDirectory";   
   public static final String JDBC_CONNECTION_WAIT_TIMEOUT = "jdbc.ConnectionWaitTimeout";
   public static final String JDBC_AUTHENTICATION_ENABLED = "jdbc.auth.enabled";
   public static final String JDBC_UCP_ENABLE_JMX = "jdbc.ucp.enableJMX";
   public static final String JDBC_INITIAL_LIMIT = "jdbc.InitialLimit";
   public static final String JDBC_MIN_LIMIT = "jdbc.MinLimit";
   public static final String JDBC_MAX_LIMIT = "jdbc.MaxLimit";
   public static final String JDBC_MAX_STATEMENTS_LIMIT = "jdbc.MaxStatementsLimit";
   public static final String JDBC_INACTIVITY_TIMEOUT = "jdbc.InactivityTimeout";
   public static final String JDBC_STATEMENT_TIMEOUT = "jdbc.statementTimeout";
   public static final String SECONDS_TO_TRUST_IDLE_CONNECTION = "jdbc.SecondsToTrustIdleConnection";
   public static final String CONNECTION_USE_COUNT = "jdbc.MaxConnectionReuseCount";
   public static final String CONNECTION_USE_TIME = "jdbc.MaxConnectionReuseTime";
   public static final String CONNECTION_CLEANUP_MODE = "jdbc.cleanup.mode";
   public static final String ADMINISTRATOR_ROLE_NAME = "jdbc.auth.admin.role";
   public static final String REST_ENABLED_SQL_ENABLED = "restEnabledSql.active";
   public static final String PLSQL_GATEWAY_MODE = "plsql.gateway.mode";
   public static final String DB_CONNECTION_TYPE = "db.connectionType";
   public static final String DBTOOLS_CONN_OCID = "ocid.dbtools.connection";
   public static final String DB_WALLET_ZIP_PATH = "db.wallet.zip.path"; 
   public static final String DB_WALLET_ZIP = "db.wallet.zip"; 
   public static final String DB_WALLET_ZIP_SERVICE = "db.wallet.zip.service"; 
   public static final String DEBUG_TRACK_RESOURCES = "debug.trackResources";
   public static final String DB_IDLE_POOL_TIMEOUT = "db.idlePoolTimeout";
   public static final String DB_INVALID_POOL_TIMEOUT = "db.invalidPoolTimeout";
   public static final String POOL_DESTROY_TIMEOUT = "db.poolDestroyTimeout";
   public static final String OWA_DOCTABLE = "owa.docTable";
   /**
    * This is a value rather than a key: it is the default for the USER setting built below.
    */
   public static final String DEFAULT_USER = "ORDS_PUBLIC_USER";
   
   /**
    * Suffix for the database service name, such as 'high', 'low' or 'medium'
    */
   public static final String SERVICE_NAME_SUFFIX = "db.serviceNameSuffix";
   
   /**
    * Template for the database service name
    */
   public static final String DB_TEMPLATE_SERVICE_NAME = "db.templateServiceName";
   
   /**
    * Directory in which wallets are cached
    */
   public static final String WALLET_CACHE_FOLDER = "db.wallet.cache";
   /**
    * Computed once, when the class is initialised, from the java.io.tmpdir system property, the
    * platform separator and the product abbreviation. With tmpdir /tmp and abbreviation ABC this
    * gives /tmp/ABC-wallet-cache. Changing the property later does not change this value.
    */
   public final static String WALLET_CACHE_FOLDER_DEFAULT = (System.getProperty("java.io.tmpdir") + File.separator + Version.INSTANCE.getProductAbbreviation() + "-wallet-cache");
  
   /**
    * No default value, so the role has to be configured to take effect.
    */
   @Named(ADMINISTRATOR_ROLE_NAME)
   private static final ConfigurationSetting _ADMINISTRATOR_ROLE_NAME =
   setting().description(DbCommonMessages.from("AuthAdminRoleDescription"))
   .build();

   /**
    * Defaults to false, so authentication through the JDBC connection is off unless it is
    * configured.
    */
   @Named(JDBC_AUTHENTICATION_ENABLED)
   private static final ConfigurationSetting _JDBC_AUTHENTICATION_ENABLED = setting(false, message("JDBC_AUTH_ENABLED_DESCRIPTION"));

   /**
    * Exposed publicly so code that reads the setting can fall back to the same number the setting
    * declares.
    */
   public static final int JDBC_CONNECTION_WAIT_TIMEOUT_DEFAULT = 3;

   @Named(JDBC_CONNECTION_WAIT_TIMEOUT)
   private static final ConfigurationSetting _JDBC_CONNECTION_WAIT_TIMEOUT = setting(JDBC_CONNECTION_WAIT_TIMEOUT_DEFAULT, message("JDBC_CONNECTION_WAIT_TIMEOUT"));

   /**
    * Defaults to the string "thin".
    */
   @Named(JDBC_DRIVER_TYPE)
   private static final ConfigurationSetting _JDBC_DRIVER_TYPE = setting("thin", message("JDBC_DRIVER_TYPE_DESCRIPTION"));

   /**
    * Has no default; only a description is attached.
    */
   @Named(JDBC_DRIVER_NAME)
   private static final ConfigurationSetting _JDBC_DRIVER_NAME = setting().description(message("JDBC_DRIVER_NAME_DESCRIPTION")).build();

   /**
    * Registered under a key from DatabaseConstants rather than a local constant, with no default
    * value.
    */
   @Named(DatabaseConstants.JDBC_CONNECTION_FACTORY)
   private static final ConfigurationSetting _JDBC_CONNECTION_FACTORY = setting().description(message("JDBC_CONNECTION_FACTORY_DESCRIPTION")).build();

   public static final int JDBC_INACTIVITY_TIMEOUT_DEFAULT = 1800;
   
   @Named(JDBC_INACTIVITY_TIMEOUT)
   private static final ConfigurationSetting _JDBC_INACTIVITY_TIMEOUT = setting(JDBC_INACTIVITY_TIMEOUT_DEFAULT, message("JDBC_INACTIVITY_TIMEOUT_DESCRIPTION"));

   /**
    * Taken together, the pool-size defaults keep min (2) no higher than initial (10), and initial
    * no higher than max (10). Changing one of them without the others can break that order.
    */
   public static final int JDBC_INITIAL_LIMIT_DEFAULT = 10;
   
   @Named(JDBC_INITIAL_LIMIT)
   private static final ConfigurationSetting _JDBC_INITIAL_LIMIT = setting(JDBC_INITIAL_LIMIT_DEFAULT, message("JDBC_INITIAL_LIMIT_DESCRIPTION"));

   public static final int JDBC_MIN_LIMIT_DEFAULT = 2;
   
   @Named(JDBC_MIN_LIMIT)
   private static final ConfigurationSetting _JDBC_MIN_LIMIT = setting(JDBC_MIN_LIMIT_DEFAULT, message("JDBC_MIN_LIMIT_DESCRIPTION"));

   public static final int JDBC_MAX_LIMIT_DEFAULT = 10;
   
   @Named(JDBC_MAX_LIMIT)
   private static final ConfigurationSetting _JDBC_MAX_LIMIT = setting(JDBC_MAX_LIMIT_DEFAULT, message("JDBC_MAX_LIMIT_DESCRIPTION"));
	
   public static final int JDBC_MAX_STATEMENTS_LIMIT_DEFAULT = 10;
   
   @Named(JDBC_MAX_STATEMENTS_LIMIT)
   private static final ConfigurationSetting _JDBC_MAX_STATEMENTS_LIMIT = setting(JDBC_MAX_STATEMENTS_LIMIT_DEFAULT, message("JDBC_MAX_STATEMENTS_LIMIT_DESCRIPTION"));

   /**
    * A boolean default, so the setting built from it is boolean-typed.
    */
   public static final boolean JDBC_UCP_ENABLE_JMX_DEFAULT = true; 
   
   @Named(JDBC_UCP_ENABLE_JMX)
   private static final ConfigurationSetting _JDBC_UCP_ENABLE_JMX = setting(JDBC_UCP_ENABLE_JMX_DEFAULT, message("JDBC_UCP_ENABLE_JMX"));

   @Named(CUSTOM_URL)
   private static final ConfigurationSetting _CUSTOM_URL = setting().description(message("CUSTOM_URL_DESCRIPTION")).build();

   /**
    * Marked secure through secure(true), unlike the user setting, and has no default.
    */
   @Named(PASSWORD)
   private static final ConfigurationSetting _PASSWORD = setting().secure(true).description(message("PASSWORD_DESCRIPTION")).build();

   /**
    * Defaults to DEFAULT_USER when no user name is configured.
    */
   @Named(USER)
   private static final ConfigurationSetting _USER = setting(DEFAULT_USER, message("USER_DESCRIPTION"));

   /**
    * The admin and CDB-admin settings come in user and password pairs keyed from
    * DatabaseConstants. Only the passwords are marked secure.
    */
   @Named(DatabaseConstants.DB_ADMIN_USER)
   private static final ConfigurationSetting _ADMIN_USER = setting().description(message("ADMIN_USER_DESCRIPTION")).build();

   @Named(DatabaseConstants.DB_ADMIN_PASSWORD)
   private static final ConfigurationSetting _ADMIN_PASSWORD = setting().secure(true).description(message("ADMIN_PASSWORD_DESCRIPTION")).build();

   @Named(DatabaseConstants.DB_CDB_ADMIN_USER)
   private static final ConfigurationSetting _CDB_ADMIN_USER = setting().description(message("CDB_ADMIN_USER_DESCRIPTION")).build();

   @Named(DatabaseConstants.DB_CDB_ADMIN_PASSWORD)
   private static final ConfigurationSetting _CDB_ADMIN_PASSWORD = setting().secure(true).description(message("CDB_ADMIN_PASSWORD_DESCRIPTION")).build();

   @Named(HOST)
   private static final ConfigurationSetting _HOST = setting().description(message("HOST_DESCRIPTION")).build();

   /**
    * Defaults to the int 1521, so the port setting is integer-typed.
    */
   @Named(PORT)
   private static final ConfigurationSetting _PORT = setting(1521, message("PORT_DESCRIPTION"));

   @Named(SERVICE)
   private static final ConfigurationSetting _SERVICE = setting().description(message("SERVICE_DESCRIPTION")).build();
   
   /**
    * Sets the default to null explicitly, unlike the neighbouring settings, which never call
    * defaultValue.
    */
   @Named(SERVICE_NAME_SUFFIX)
   private static final ConfigurationSetting _SERVICE_NAME_SUFFIX = setting().defaultValue(null).description(message("SERVICE_NAME_SUFFIX_DESCRIPTION")).build();

   @Named(TNS_ALIAS)
   private static final ConfigurationSetting _TNS_ALIAS = setting().description(message("TNS_ALIAS_DESCRIPTION")).build();

   @Named(TNS_DIRECTORY)
   private static final ConfigurationSetting _TNS_DIRECTORY = setting().description(message("TNS_DIRECTORY_DESCRIPTION")).build();

   /**
    * Still registered so the key is recognised, but its status is DEPRECATED.
    */
   @Named(SID)
   private static final ConfigurationSetting _SID = setting().description(message("SID_DESCRIPTION")).status(ConfigurationStatus.DEPRECATED).build();
   
   @Named(DBTOOLS_CONN_OCID)
   private static final ConfigurationSetting _DBTOOLS_CONN_OCID = setting().description(message("DBTOOLS_CONN_OCID_DESCRIPTION")).build();


   // Wallet zip holding the connection details
   @Named(DB_WALLET_ZIP)
   private static final ConfigurationSetting _DB_WALLET_ZIP =
           setting().description(DbCommonMessages.from("DB_WALLET_ZIP")).build();

   // Path of the wallet zip to use
   @Named(DB_WALLET_ZIP_PATH)
   private static final ConfigurationSetting _DB_WALLET_ZIP_PATH =
           setting().description(DbCommonMessages.from("DB_WALLET_ZIP_PATH")).build();

   // Which service from DB_WALLET_ZIP to use 
   @Named(DB_WALLET_ZIP_SERVICE)
   private static final ConfigurationSetting _DB_WALLET_ZIP_SERVICE =
           setting().description(DbCommonMessages.from("DB_WALLET_ZIP_SERVICE")).build();

   /**
    * Wrapped in a TimeDuration with TimeUnit.SECONDS below, so the default statement timeout is
    * 900 seconds, which is 15 minutes.
    */
   public static final int JDBC_STATEMENT_TIMEOUT_DEFAULT = 900;
   
   @Named(JDBC_STATEMENT_TIMEOUT)
   private static final ConfigurationSetting _JDBC_STATEMENT_TIMEOUT = setting(new TimeDuration(JDBC_STATEMENT_TIMEOUT_DEFAULT, TimeUnit.SECONDS), DbCommonMessages.from("StatementTimeDescription"));
   
   /**
    * Built with a false default, then reopened with modify() so override(true) can be set before
    * the second build().
    */
   @Named(REST_ENABLED_SQL_ENABLED)
   private static final ConfigurationSetting _REST_ENABLED_SQL_ENABLED = setting(false, DbCommonMessages.from("RestEnabledSQLDescription")).modify().override(true).build();  
   
   /**
    * Enum-typed setting; its values come from GatewayMode and it defaults to DISABLED.
    */
   @Named(PLSQL_GATEWAY_MODE)
   private static final ConfigurationSetting _PLSQL_GATEWAY_MODE = setting(GatewayMode.class, GatewayMode.DISABLED, message("PLSQL_GW_MODE_DESCRIPTION"));
   
   /**
    * The default of 1000 is a literal here, not a public constant, so callers cannot read it from
    * this class.
    */
   @Named(CONNECTION_USE_COUNT)
   private static final ConfigurationSetting _CONNECTION_USE_COUNT = setting(1000, DbCommonMessages.from("MaxConnectionReuseCountDescription"));
   
   /**
    * Enum-typed setting that defaults to ConnectionCleanupMode.RECYCLE.
    */
   @Named(CONNECTION_CLEANUP_MODE)
   private static final ConfigurationSetting _CONNECTION_CLEANUP_MODE = setting(ConnectionCleanupMode.class, ConnectionCleanupMode.RECYCLE, DbCommonMessages.from("CONNECTION_CLEANUP_MODE_DESCRIPTION"));

   @Named(DB_CONNECTION_TYPE)
   private static final ConfigurationSetting _DB_CONNECTION_TYPE = setting().description(message("DB_CONN_TYPE_DESCRIPTION")).build();

   /**
    * Declares the TimeDuration type explicitly because there is no default to infer it from.
    * Marked global.
    */
   @Named(DB_IDLE_POOL_TIMEOUT)
   private static final ConfigurationSetting _DB_IDLE_POOL_TIMEOUT = setting().type(TimeDuration.class).description(DbCommonMessages.from("DB_IDLE_TIMEOUT_DESCRIPTION")).global(true).build();

   /**
    * Defaults to 15 minutes and is marked global through modify().
    */
   @Named(DB_INVALID_POOL_TIMEOUT)
   private static final ConfigurationSetting _DB_INVALID_POOL_TIMEOUT = setting(new TimeDuration(15, TimeUnit.MINUTES), DbCommonMessages.from("INVALID_POOL_TIMEOUT_DESCRIPTION")).modify().global(true).build();

   /**
    * Kept as text and turned into a TimeDuration by TimeDuration.parse when the class initialises,
    * so the default here is five minutes.
    */
   public static final String POOL_DESTROY_TIMEOUT_DEFAULT = "5m";

   @Named(POOL_DESTROY_TIMEOUT)
   private static final ConfigurationSetting _POOL_DESTROY_TIMEOUT = setting(TimeDuration.parse(POOL_DESTROY_TIMEOUT_DEFAULT), DbCommonMessages.from("POOL_DESTROY_TIMEOUT_DESCRIPTION"));
   
   /**
    * Defaults to false, so resource tracking is off unless it is enabled.
    */
   @Named(DEBUG_TRACK_RESOURCES)
   private static final ConfigurationSetting _DEBUG_TRACK_RESOURCES = setting(false, DbCommonMessages.from("TRACK_RESOURCES_DESCRIPTION"));
   
   /**
    * The literal equals the OWA_DOCTABLE key, so both name the same setting. The field name ends
    * in an underscore instead of starting with one.
    */
   @Named("owa.docTable")
   private static final ConfigurationSetting OWA_DOCTABLE_ = setting().description(DbCommonMessages.from("OWA_DOCTABLE")).build();
   
   /**
    * Defaults to the string "placeholder", is global, and is hidden from documentation through the
    * UNDOCUMENTED status.
    */
   @Named(DB_TEMPLATE_SERVICE_NAME)
   private static final ConfigurationSetting _SERVICE_NAME_PLACEHOLDER = setting("placeholder").modify().global(true).status(ConfigurationStatus.UNDOCUMENTED).build();
   
   /**
    * Uses the temp-directory default computed above. Like the template service name, it is global
    * and UNDOCUMENTED.
    */
   @Named(WALLET_CACHE_FOLDER)
   private static final ConfigurationSetting _WALLET_CACHE_FOLDER = setting(WALLET_CACHE_FOLDER_DEFAULT, DbCommonMessages.from("DB_WALLET_CACHE_DESCRIPTION")).modify().global(true).status(ConfigurationStatus.UNDOCUMENTED).build();

   /**
    * Whether pool passwords are read from the wallet; obsolete in the configuration files, so
    * UNDOCUMENTED.
    */
   @Named(InstallConstants.USE_WALLET)
   private static final ConfigurationSetting _USE_WALLET = setting(true).modify().status(ConfigurationStatus.UNDOCUMENTED).build();

   /**
    * Declared next to its setting rather than with the other keys at the top of the class.
    */
   public static final String RESOURCE_TEMPLATES_ENABLED = "resource.templates.enabled";

   /**
    * Whether a pool configuration is a template bound to the service a request names. UNDOCUMENTED.
    */
   @Named(RESOURCE_TEMPLATES_ENABLED)
   private static final ConfigurationSetting _RESOURCE_TEMPLATES_ENABLED = setting(false).modify().status(ConfigurationStatus.UNDOCUMENTED).build();
}
