/*
 * Collects, through console prompts, the parameter map for one of four runs: an install, an ADB
 * install, a repair or an uninstall. A caller gets an instance from builder(), sets default option
 * values and an install type, and calls installerPrompts, which picks the matching flow. Each flow
 * follows a fixed order: config folder, database pool, connection details, then admin credentials.
 * It then hands everything gathered to the setup class for that run to work out schema parameters,
 * and adds the log folder unless that result says "skip". Command-line option values in
 * defaultSettings come first as prompt defaults, and the selected pool's stored configuration
 * comes after them.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.LocalConfigStructure;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.Validator;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.conn.VerifyConnection;
import oracle.dbtools.installer.container.AdbSetup;
import oracle.dbtools.installer.container.InstallUpgradeSetup;
import oracle.dbtools.installer.container.RepairSetup;
import oracle.dbtools.installer.container.UninstallSetup;
import oracle.dbtools.installer.plugin.StandaloneProvider;
import oracle.dbtools.jdbc.tns.TNSEntry;
import oracle.dbtools.jdbc.tns.TNSNames;
import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Helpers called here without a qualifier and not defined in this class, such as getFolder,
 * getConfiguration, databaseUser, plSqlGateway, publicUserSecret and getMaxPasswordLength, are
 * inherited from BaseCLI.
 */
public class InstallPrompts extends BaseCLI {

    private final CommandConsole console;
    /**
     * Option values keyed by command-line option name, such as "config", "db-pool", "db-sid" or
     * "admin-user". Some checks test only whether a key is present (config-only, db-only,
     * legacy-config, and prompt-password in publicUserSecretNotUsingConfig), so for those an
     * option with any value counts. Never null once built, because Builder.build substitutes an
     * empty map.
     */
    private final Map<String, String> defaultSettings;
    private final Map<String, ConfigurationSetting> settings;
    /**
     * Chooses the flow in installerPrompts and the setup class in getSchemaParameters. It also
     * decides which pools are listed, how new pool names are checked, and how TNS aliases are
     * ordered. A switch on a null value throws NullPointerException, so the Builder must set it
     * before either switch runs.
     */
    private final InstallType installType;
    private final Log log;
    private final StandaloneProvider standaloneProvider;

    /**
     * Suggested admin user name, used only for INSTALL_ADB when no admin-user option was given.
     */
    private static final String ADMIN = "ADMIN";

    /**
     * Choice strings passed as defaults to DB_CONN_TYPE_PROMPT. Its options are added in the order
     * basic, TNS, custom URL, which is why TNS is "2" and custom URL is "3".
     */
    private static final String CHOICE_DB_CONN_BASIC = "1";
    private static final String CHOICE_DB_CONN_CUSTOM_URL = "3";
    private static final String CHOICE_DB_CONN_TNS = "2";

    /**
     * Choice strings for INSTALLATION_PROMPT, in the order its three options are added. "1" is
     * also used as the default pick for the pool list and the TNS alias lists, which selects
     * whatever entry comes first there.
     */
    private static final String CHOICE_DB_ONLY = "1";
    private static final String CHOICE_CONFIG_INSTALL_UPGRADE = "2";
    private static final String CHOICE_CONFIG_ONLY = "3";

    /**
     * POOL_NAME is the setting key behind every option in the pool list. CREATE_POOL and
     * SPECIFY_CONNECTION are the values of the extra last option, and promptDbPool returns
     * SPECIFY_CONNECTION as a key when that option is picked.
     */
    private static final String POOL_NAME = "pool.name";
    private static final String CREATE_POOL = "create.pool";
    private static final String SPECIFY_CONNECTION = "specify.connection";
    /**
     * Tags returned in slot 0 by getPoolConnectString2 and tested by includeDbPool. A pool with a
     * wallet zip path or service is tagged cloud; every other pool is tagged regular.
     */
    private static final String CLOUD_CONN = "conn.cloud";
    private static final String REGULAR_CONN = "conn.regular";

    private static final int MAX_PORT_NUMBER = 65535; //max value for Port
    /**
     * Retry limit shared by promptDbPool and getWalletZipPath. The two loops count differently, as
     * their comments show.
     */
    private static final int MAX_TRIES = 5; // Max tries to enter pool name or wallet zip

    /**
     * Private, so instances come only from Builder.build.
     */
    private InstallPrompts(CommandConsole console,
            Log log,
            Map<String, String> defaultSettings,
            InstallType installType,
            Map<String, ConfigurationSetting> settings,
            StandaloneProvider standaloneProvider) {
        this.console = console;
        this.log = log;
        this.defaultSettings = defaultSettings;
        this.installType = installType;
        this.settings = settings;
        this.standaloneProvider = standaloneProvider;
    }

    /**
     * Equality uses only defaultSettings and installType. Console, log, settings and provider are
     * ignored, and hashCode hashes the same two fields to stay consistent with this.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof InstallPrompts)) {
            return false;
        }
        final InstallPrompts other = (InstallPrompts) obj;
        return Objects.equals(this.defaultSettings, other.defaultSettings)
                && this.installType == other.installType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.defaultSettings, this.installType);
    }

    @Override
    public String toString() {
        return "InstallPrompts ["
                + "defaultSettings=" + this.defaultSettings + ", "
                + "installType=" + this.installType + "]";
    }

    /**
     * Interactive method which handles any user interaction needed for installation
     * @return Encapsulated installation parameters
     */
    public Map<String, String> installerPrompts() throws Exception {
        // The "config" option must be present. Paths.get with a null argument throws
        // NullPointerException before any prompt is shown. An unconfigured folder is only logged
        // here; the flows below decide whether to create it.
        String configFolder = getDefaultSettings().get("config");
        Path configPath = Paths.get(configFolder).normalize().toAbsolutePath();
        boolean configured = LocalConfigStructure.isConfigured(configPath);
        if(!configured) {
            // config folder is either not exist or does not have the standalone folder
            log.info(InstallCommandLineMessages.format("INFO_CONFIG_NOT_EXIST", configPath.toString()));
            
        }
        // The catch rethrows the same exception, so failures from any flow reach the caller
        // unchanged. Install types with no case here get an empty map.
        try {
            switch (installType) {
                case INSTALL:       return installPrompts();
                case INSTALL_ADB:   return adbPrompts();
                case INSTALL_REPAIR: return repairPrompts();
                case UNINSTALL:     return uninstallPrompts();
                default:            return Maps.empty();
            }
        }
        catch(Exception e) {
          throw e;
        }
    }
    
    /**
     * Install prompts
     * @return installation parameters
     */
    public Map<String, String> installPrompts() throws Exception {

        //Prompts for Install (echo install parameters)
        displayInstallTitle();
        // Accumulates the final parameters. The steps below must run in this order, because each
        // one takes the maps built by the earlier ones as its input.
        ImmutableMap.Builder<String, String> installMap = Immutables.maps().builder();

        // 1. What you want to do
        Map<String, String> installTypeMap = promptInstallationType();
        installMap.add(installTypeMap);
        // Boolean.parseBoolean(null) is false, so a key that promptInstallationType did not add
        // reads as false. Choice 2 adds neither key, which leaves both flags false.
        boolean dbOnly = Boolean.parseBoolean(installTypeMap.get("db-only"));
        boolean configOnly  = Boolean.parseBoolean(installTypeMap.get("config-only"));
        
        Configuration conf = null;
        // 2. Config Location ORDS_CONFIG
        boolean createFolder = dbOnly ? false : true;
        Map<String, String> configLocMap = configLocationOption(createFolder);
        // Get the config parameter
        String configLoc = configLocMap.get("config");
        if(NullOrEmpty.nullOrEmpty(configLoc)) {
            throw new InstallerException(InstallCommandLineMessages.getString("ERR_CONFIG_FOLDER_INVALID"));
        }

        // 3. Database Pool
        Map<String, String> dbPoolMap = promptDbPool(configLoc, dbOnly, configOnly);
        // This key is present only when the user picked the specify-connection entry, which
        // poolPromptList offers only when dbOnly is true.
        boolean specifyConnOnly = dbPoolMap.containsKey(SPECIFY_CONNECTION);
        if(specifyConnOnly) {
           log.fine("Chose to specify the connection only");
        }
        else if("folder.exists".equals(configLocMap.get("folder.status"))) {
            String dbPool = dbPoolMap.get("db-pool");
            conf = getConfiguration(log, configLoc, dbPool);
        }
        installMap.add(configLocMap).add(dbPoolMap);

        // 4. Admin username and password
        Map<String, String> adminConnInfoMap = null;
        // Only a db-only run that has a loaded pool reuses its stored connection settings without
        // asking. Every other case prompts, with conf supplying the defaults where it is not null.
        if(dbOnly) {
            if(specifyConnOnly || conf == null ) { //all settings are needed - same as full settings
                adminConnInfoMap = promptAdminDbConnInfo(conf);
            }
            else {
                // conf should not be null
                adminConnInfoMap = getConnectionInfo(conf);
            }
        }
        else {
            adminConnInfoMap = promptAdminDbConnInfo(conf);
        }
        
        // Get user
        Map<String, String> adminUserMap = configOnly ? Maps.empty() : promptAdminUser(adminConnInfoMap, true);
        
        // Combines everything gathered so far, so the runtime-user step can use the connection,
        // admin credentials, pool and install-type flags.
        Map<String, String> adminInfoMap = Immutables.maps().builder()
                .add(adminConnInfoMap)
                .add(adminUserMap)
                .add(dbPoolMap)
                .add(configLocMap)
                .add(installTypeMap)
                .build();
        
        /*
         * - Runtime user: for access
         * - Runtime user: for SQL developer web (could be map to Runtime user)
         */
        Map<String, String> dbUserMap = promptDatabaseUser(adminInfoMap, conf);
        Map<String, String> adminInfoDbUserMap = Maps.merge(adminInfoMap, dbUserMap);

        // 5. Gateway user and gateway roles
        Map<String, String> gatewayMap = promptPlSqlGateway(adminInfoDbUserMap, conf, installMap.get("config"), installMap.get("db-pool"));
        Map<String, String> adminGatewayMap = Maps.merge(adminInfoDbUserMap, gatewayMap);

        // A config-only run skips the setup class and carries the merged prompt results forward as
        // the schema parameters.
        Map<String, String> schemaParams = configOnly ? adminGatewayMap : getSchemaParameters(conf, adminGatewayMap);
        installMap.add(schemaParams);
        
        Map<String, String> apexValidationFunc = checkValidationFunction(log, schemaParams);
        installMap.add(apexValidationFunc);
        
        // Added only when non-empty, so no domain-suffix entry appears for databases without one.
        Map<String, String> dbServiceNameSuffixMap = checkDbDomain(schemaParams);
        if(!dbServiceNameSuffixMap.isEmpty()) {
            installMap.add(dbServiceNameSuffixMap);
        }
      
        // Features are read only from a loaded pool configuration. A new pool or a
        // specify-connection run contributes none.
        if(conf != null) {
            Map<String, String> features = getConfigFeatures(conf);
            installMap.add(features);
        }
        
        Map<String, String> gatewayMode = checkGatewayMode(schemaParams, conf);
        installMap.add(gatewayMode);
        
        // Without a pool configuration there is nothing to read the public user's secret from. In
        // that case publicUserSecretNotUsingConfig decides from the process type whether to prompt
        // or to use the fixed user name.
        Map<String, String> pubSecretMap = specifyConnOnly ? publicUserSecretNotUsingConfig(schemaParams) : 
                               publicUserSecret(console, log, conf, schemaParams, getDefaultSettings(), true);
        
        // Verification needs an admin session against the database, which a config-only run never
        // set up.
        Map<String, String> pubUserVerifyMap = configOnly ? Maps.empty() :
                                         verifyPublicUserConnection(console, log, schemaParams, pubSecretMap, specifyConnOnly);
        
        // Consolidate public user secret and connection info
        Map<String, String> pubUserConnInfo = Immutables.maps().builder().add(pubSecretMap).add(pubUserVerifyMap).build();
        installMap.add(pubUserConnInfo);
        
        // The "installer" value comes from the setup class. When it is "skip", nothing will be
        // written, so the log folder is not resolved.
        if("skip".equals(schemaParams.get("installer"))) {
            return installMap.build();
        }

        // 6. Check if log foler exists or not from LOG_FOLDER option
        Map<String, String> logFolderMap = logFolderOption();
        installMap.add(logFolderMap);

        return installMap.build();
    }
    
    /**
     * ADB prompts
     * @return ADB installation parameters
     */
    public Map<String, String> adbPrompts() throws Exception {

        displayAdbTitle();
        // Runs the same steps as installPrompts except that a wallet zip replaces the
        // connection-type prompts, and there is no installation-type or specify-connection choice.
        ImmutableMap.Builder<String, String> adbMap = Immutables.maps().builder();
        
        Configuration conf = null;

        // 2. Config Location ORDS_CONFIG
        boolean createFolder = true;
        // An ADB run always creates a missing config folder.
        Map<String, String> configLocMap = configLocationOption(createFolder);
        // Get the config parameter
        String configLoc = configLocMap.get("config");
        
        if(NullOrEmpty.nullOrEmpty(configLoc)) {
            throw new InstallerException(InstallCommandLineMessages.getString("ERR_CONFIG_FOLDER_INVALID"));
        }

        // 5. Database Pool
        Map<String, String> dbPoolMap = promptDbPool(configLoc, false, false);
        // With dbOnly false there is no specify-connection path, so configuration is loaded
        // whenever the folder already existed.
        if("folder.exists".equals(configLocMap.get("folder.status"))) {
            String dbPool = dbPoolMap.get("db-pool");
            conf = getConfiguration(log, configLoc, dbPool);
        }
        
        // 3. Admin user and wallet zip
        Map<String, String> walletInfoMap = promptWalletZipInfo(conf);
        
        // The admin user is verified with an ADB connection (useAdbConnection is true for
        // INSTALL_ADB), using the wallet path and service as connection parameters.
        Map<String, String> adminUserMap = promptAdminUser(walletInfoMap, true);
        
        /*
         * - Runtime user: for access
         * - Gateway user: for SQL developer web
         */
        Map<String, String> runtimeUserMap = promptAdbDatabaseUser(conf, adminUserMap, "db.username");
        // Runtime and gateway users are only prompted here. They are verified further down, after
        // the setup class has filled in schemaParams, because verifyAdbDatabaseUser reads from
        // that map.
        Map<String, String> gatewayUserMap = promptAdbDatabaseUser(conf, adminUserMap, "gateway.user");

        ImmutableMap.Builder<String, String> infoBldr = Immutables.maps().builder()
                .add(configLocMap)
                .add(dbPoolMap)
                .add(walletInfoMap)
                .add(adminUserMap)
                .add(runtimeUserMap)
                .add(gatewayUserMap);

        Map<String, String> schemaParams = getSchemaParameters(conf, infoBldr.build());
        adbMap.add(schemaParams);
        
        // verify runtime and gateway user
        
        Map<String, String> verifiedRuntimeUserMap = verifyAdbDatabaseUser(log, schemaParams, "db.username");
        adbMap.add(verifiedRuntimeUserMap);
        
        Map<String, String> verifiedGatewayUserMap = verifyAdbDatabaseUser(log, schemaParams, "gateway.user");
        adbMap.add(verifiedGatewayUserMap);
        
        Map<String, String> validationFunc = checkValidationFunction(log, schemaParams);
        adbMap.add(validationFunc);
        
        Map<String, String> dbServiceNameSuffixMap = checkDbDomain(schemaParams);
        if(!dbServiceNameSuffixMap.isEmpty()) {
            adbMap.add(dbServiceNameSuffixMap);
        }
        
        if("skip".equals(schemaParams.get("installer"))) {
            return adbMap.build();
        }
        
        // 6. Check if log foler exists or not from LOG_FOLDER option
        Map<String, String> logFolderMap = logFolderOption();
        adbMap.add(logFolderMap);

        return adbMap.build();
    }
    
    /**
     * Repair prompts
     * @return repair parameters
     */
    public Map<String, String> repairPrompts() throws Exception {
        /*
         * Config Location (error if path does not exist)
         * Database Connection (host, port, sid/serviceName
         */
        //Prompts for Repair (echo repair parameters)
        displayRepairTitle();
        // Repair and uninstall both call promptDbPool with dbOnly true, so an existing pool list
        // also offers to specify the connection directly instead of using a pool.
        ImmutableMap.Builder<String, String> repairMap = Immutables.maps().builder();

        Configuration conf = null;
        // A missing config folder is not created. If none resolves, promptDbPool falls back to the
        // pool name "default" without prompting.
        Map<String, String> configLocMap = configLocationOption(false); // do not create missing config folder
        
        // Database Pool
        Map<String, String> dbPoolMap = promptDbPool(configLocMap.get("config"), true, false); //if configLoc is empty, add dpPool to dbPoolMap
        boolean specifyConnOnly = dbPoolMap.containsKey(SPECIFY_CONNECTION);
        if(specifyConnOnly) {
           log.fine("Chose to specify the connection only");
        }
        else if("folder.exists".equals(configLocMap.get("folder.status"))) {
            String configLoc = configLocMap.get("config");
            String dbPool = dbPoolMap.get("db-pool");
            conf = getConfiguration(log, configLoc, dbPool);
        }
        repairMap.add(configLocMap).add(dbPoolMap);
        
        Map<String, String> adminConnInfoMap;
        
        // Stored connection settings are reused when a pool configuration was loaded. Otherwise
        // every connection value is prompted for.
        if(specifyConnOnly || conf == null) {
            adminConnInfoMap = promptAdminDbConnInfo(conf);
        }
        else {
            adminConnInfoMap = getConnectionInfo(conf);
        }
        
        // Get user
        Map<String, String> adminUserMap = promptAdminUser(adminConnInfoMap, false);
        Map<String, String> adminInfoMap = Immutables.maps().builder().add(adminConnInfoMap).add(adminUserMap).build();
        
        Map<String, String> schemaParams = getSchemaParameters(conf, adminInfoMap);
        repairMap.add(schemaParams);
        
        if("skip".equals(schemaParams.get("installer"))) {
            return repairMap.build();
        }

        Map<String, String> logFolderMap = logFolderOption();
        return repairMap.add(logFolderMap).build();
    }
    
    /**
     * Uninstall prompts
     * @return uninstall parameters
     */
    public Map<String, String> uninstallPrompts() throws Exception {
        /*
         * Config Location (error if path does not exist)
         * Database Connection (host, port, sid/serviceName
         */
        //Prompts for Uninstall (echo Uninstall parameters)
        displayUninstallTitle();
        // Runs step for step like repairPrompts. Only the title and the setup class picked in
        // getSchemaParameters differ.
        ImmutableMap.Builder<String, String> uninstallMap = Immutables.maps().builder();

        Configuration conf = null;
        
        Map<String, String> configLocMap = configLocationOption(false); // do not create missing config folder
        
        // Database Pool
        Map<String, String> dbPoolMap = promptDbPool(configLocMap.get("config"), true, false); //if configLoc is empty, add dpPool to dbPoolMap
        boolean specifyConnOnly = dbPoolMap.containsKey(SPECIFY_CONNECTION);
        if(specifyConnOnly) {
           log.fine("Chose to specify the connection only");
        }
        else if("folder.exists".equals(configLocMap.get("folder.status"))) {
            String configLoc = configLocMap.get("config");
            String dbPool = dbPoolMap.get("db-pool");
            conf = getConfiguration(log, configLoc, dbPool);
        }
        uninstallMap.add(configLocMap).add(dbPoolMap);
        
        Map<String, String> adminConnInfoMap;
        
        if(specifyConnOnly || conf == null) {
            adminConnInfoMap = promptAdminDbConnInfo(conf);
        }
        else {
            adminConnInfoMap = getConnectionInfo(conf);
        }
        
        // Get user
        Map<String, String> adminUserMap = promptAdminUser(adminConnInfoMap, false);
        Map<String, String> adminInfoMap = Immutables.maps().builder().add(adminConnInfoMap).add(adminUserMap).build();
       
        Map<String, String> schemaParams = getSchemaParameters(conf, adminInfoMap);
        uninstallMap.add(schemaParams);
                
        if("skip".equals(schemaParams.get("installer"))) {
            return uninstallMap.build();
        }

        Map<String, String> logFolderMap = logFolderOption();
        return uninstallMap.add(logFolderMap).build();
    }
    
    /*
     * Determine the Public secret and public user name for installer process if specify connection only
     */
    private Map<String, String> publicUserSecretNotUsingConfig(Map<String,String> schemaParams) throws IOException {   
        // The password length limit depends on the database release year found in the schema
        // parameters.
        int maxPasswordLen = getMaxPasswordLength(schemaParams.get("db.release.year"));
        
        // Any prompt-password option, whatever its value, forces a prompt for the public user and
        // its password.
        if(getDefaultSettings().containsKey("prompt-password")) {
            return promptProxyUser(console, maxPasswordLen);
        }

        String processType = schemaParams.get("installer");
        log.fine("publicUserSecretNotUsingConfig(), Process Type: " + processType);
        ImmutableMap.Builder<String, String> pubUserMap = Immutables.maps().builder();
        
        // A process that creates the schema needs a new public user secret, so the user is asked
        // for it. For cdb.upgrade this happens only when the containers summary contains the text
        // "install", meaning at least one container still needs an install.
        if("install".equals(processType) || "cdb.install".equals(processType))  {
            return promptProxyUser(console, maxPasswordLen);
        }
        else if("cdb.upgrade".equals(processType)) {
            String containerInfo = schemaParams.get("containers.info");
            if(containerInfo != null) {
                boolean installNeeded  = containerInfo.contains("install");
                if(installNeeded) {
                    return promptProxyUser(console, maxPasswordLen);
                }
            }
        }
        else if("upgrade".equals(processType)) {
            //nothing to do for upgrade
        }
        else if("none".equals(processType)) {
            //nothing to do for none i.e. nothing to do on any container
        }    

        // Reached for upgrade, none, any unrecognised process type, and cdb.upgrade without an
        // install. Only the fixed user name is returned, with no password entry.
        pubUserMap.add("db.username", "ORDS_PUBLIC_USER").add("user.name.public", "ORDS_PUBLIC_USER");
        return pubUserMap.build();        
    }
    
    
    private void displayInstallTitle() throws IOException {
        this.console.println(InstallCommandLineMessages.from("PROMPT_INSTALL_TITLE", Version.INSTANCE.getProductName()));
    }
    
    private void displayAdbTitle() throws IOException {
        this.console.println(InstallCommandLineMessages.from("PROMPT_ADB_TITLE", Version.INSTANCE.getProductName()));
    }
    
    private void displayRepairTitle() throws IOException {
        this.console.println(InstallCommandLineMessages.from("PROMPT_REPAIR_TITLE", Version.INSTANCE.getProductName()));
    }
    
    private void displayUninstallTitle() throws IOException {
        this.console.println(InstallCommandLineMessages.from("PROMPT_UNINSTALL_TITLE", Version.INSTANCE.getProductName()));
    }

    /**
     * Returns the option value whenever the option key is present, even when that value is empty.
     * Only an absent option falls back to conf, and null comes back when conf is null as well.
     */
    private String getConnectionDefaultValue(Configuration conf, String optionKey, String settingKey) {

        String defaultValue = null;
        if (getDefaultSettings().containsKey(optionKey)) {
            defaultValue = getDefaultSettings().get(optionKey);
        } 
        else if (conf != null) {
            defaultValue = conf.get(settingKey);
        }
        return defaultValue;
    }
    
    /**
     * Unlike getConnectionDefaultValue, an empty option value falls through. The order is option,
     * then the pool setting, then ORACLE_PDB, then ORACLE_SID. For example, with no option, no
     * stored service name and only ORACLE_SID set, the SID value becomes the suggested service
     * name.
     */
    private String getServiceNameDefaultValue(Configuration conf, String optionKey, String settingKey) {

        String defaultValue = null;
        if (getDefaultSettings().containsKey(optionKey)) {
            defaultValue = getDefaultSettings().get(optionKey);
        } 
        if (conf != null && NullOrEmpty.nullOrEmpty(defaultValue) ) {
            defaultValue = conf.get(settingKey);
        }
        if(NullOrEmpty.nullOrEmpty(defaultValue)) {
            // Check the env
            String oraclePDB = System.getenv("ORACLE_PDB");
            if(!NullOrEmpty.nullOrEmpty(oraclePDB)) {
                defaultValue = oraclePDB;
            }
            else {
                String oracleSID = System.getenv("ORACLE_SID");
                if(!NullOrEmpty.nullOrEmpty(oracleSID)) {
                    defaultValue = oracleSID;
                }
            }
        }
        return defaultValue;
    }
    
    /**
     * Options decide first, checked in the order basic, TNS, custom URL. For example, db-port
     * together with db-tns-alias yields basic. Without a matching option, the stored
     * db.connectionType is used. If that is empty, the type is inferred from which stored settings
     * are non-empty, and basic is the final fallback.
     */
    private String getDefaultConnectionType(Configuration conf) {
        String connType = null;
        
        Set<String> option = getDefaultSettings().keySet();
        if (option.contains("db-hostname") || option.contains("db-port") 
                || option.contains("db-servicename") || option.contains("db-sid")) 
        {
            connType = "basic";
        } 
        else if (option.contains("db-tns-alias") || option.contains("db-tns-dir")) {
            connType = "tns";
        } 
        else if (option.contains("db-custom-url")) {
            connType = "customurl";
        }
        
        if(connType == null && conf != null) {
            connType = conf.get("db.connectionType");
            if(NullOrEmpty.nullOrEmpty(connType)) {
                // ReDetermine the connType
                if ( !(NullOrEmpty.nullOrEmpty(conf.get("db.hostname")) &&
                        NullOrEmpty.nullOrEmpty(conf.get("db.port")) &&
                        NullOrEmpty.nullOrEmpty(conf.get("db.servicename")) &&
                        NullOrEmpty.nullOrEmpty(conf.get("db.sid")) ) 
                   ) 
                {
                    connType = "basic";
                } 
                else {
                    if(!(NullOrEmpty.nullOrEmpty(conf.get("db.tnsAliasName")) &&
                         NullOrEmpty.nullOrEmpty(conf.get("db.tnsDirectory"))) ) 
                    {
                       connType = "tns";
                    }
                    else if(!(NullOrEmpty.nullOrEmpty(conf.get("db.customURL"))) ) {
                          connType = "customurl";
                    }
                }   
            }
        }
        
        if(NullOrEmpty.nullOrEmpty(connType)) {
            connType = "basic";
        }
        return connType;
    }
    
    private Map<String, String> getDefaultSettings() {
        return this.defaultSettings;
    }
    
    /**
     * Adds fixed product and schema entries and any PDB options to the gathered connection map.
     * The setup class for the current install type then works out the full parameter set, which
     * may include the "installer" process value read by the flows.
     */
    private Map<String,String> getSchemaParameters(Configuration conf, Map<String,String> dbConnMap) throws Exception {
        ImmutableMap.Builder<String, String> connMap = Immutables.maps().builder().add(dbConnMap)
                .add("product.name", Version.INSTANCE.getProductName())
                .add("product.abbreviation", Version.INSTANCE.getProductAbbreviation())
                .add("product.version", Version.INSTANCE.getVersion())
                .add("schema.name", "ORDS_METADATA")
                .add("ords.schema.password", "@"+Passwords.goingOut("<<GENERATE>>"))
                .add("exclude.user.public", "false".toUpperCase())
                .add("install.mode", "install.interactive");
        
        Map<String, String> pdbMap = pdbOptions(getDefaultSettings());
        // PDB options from the command line
        connMap.add(pdbMap);
        
        switch (installType) {
        case  INSTALL : 
            return InstallUpgradeSetup.builder(this.console, this.log).build().installUpgradeParameters(connMap.build());
            
        case INSTALL_ADB : 
            return AdbSetup.builder(this.console, this.log).build().adbParameters(connMap.build(), false);
            
        case INSTALL_REPAIR : 
            return RepairSetup.builder(this.console, this.log).build().repairParameters(connMap.build());
            
        case UNINSTALL : 
            return UninstallSetup.builder(this.console, this.log).build().uninstallParameters(connMap.build());

        default : return Maps.empty();
        }
    }
    
    // when prompt for admin user and password
    private Map<String, String> promptAdminDbConnInfo(Configuration conf) throws Exception {
        
        // The connection type chosen here selects which detail prompts follow. Each branch returns
        // the type entry together with the details it collected.
        Map<String, String> dbConnTypeMap = promptDbConnType(conf);
        ImmutableMap<String, String> adminUserConnType = Immutables.maps().builder().add(dbConnTypeMap).build();
        
        String dbConnType = dbConnTypeMap.get("db.connectionType");
        if ("basic".equals(dbConnType)) {
            return promptBasicConn(adminUserConnType, conf);
        } else if ("tns".equals(dbConnType)) {
            return promptTnsConn(adminUserConnType, conf);
        } else if ("customurl".equals(dbConnType)) {
            return promptCustomUrlConn(adminUserConnType, conf);
        } else {
            throw new IOException(InstallCommandLineMessages.format("ERR_CONN_TYPE_UNKNOWN", dbConnType));
        }
    }

    /**
     * The suggested admin name comes from the admin-user option. For ADB only, it falls back to
     * ADMIN when that option is missing, and in every other case there may be no suggestion.
     */
    private Map<String, String> promptAdminUser(Map<String, String> connInfo, boolean includeRelease) throws Exception {
        
        String defaultAdmin = getDefaultSettings().get("admin-user");
        if(NullOrEmpty.nullOrEmpty(defaultAdmin) && this.installType == InstallType.INSTALL_ADB) {
            defaultAdmin = InstallPrompts.ADMIN;
        }
        String adminUser = InstallPrompts.ADMIN_USER_PROMPT.prompt(this.console, defaultAdmin);
        adminUser = UserConnect.checkUsername(adminUser);

        Prompt adminUserPassword = Prompt.builder()
                .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", adminUser), Prompt.Type.TRANSIENT_PASSWORD)
                .build();
        String adminPwd = adminUserPassword.prompt(this.console);
        
        Map<String, String> adminMap = null;
        // With includeRelease true, VerifyConnection checks the credentials and returns them under
        // the sys.user and sys.password keys. Otherwise the same two keys are filled directly from
        // the entered values.
        if(includeRelease) {
            boolean isAdb = (this.installType == InstallType.INSTALL_ADB) ? true : false;
            adminMap =  VerifyConnection.builder(this.console, this.log)
                    .connectionParameters(connInfo)
                    .username(adminUser).encryptedPassword(adminPwd)
                    .interactive(true)
                    .userType("sys.user").passwordKey("sys.password")
                    .passwordType(Prompt.Type.TRANSIENT_PASSWORD).includeDbRelease(includeRelease)
                    .useAdbConnection(isAdb)
                    .build()
                    .verifyUser();
        }
        else
            adminMap = Immutables.maps().builder().add("sys.user", adminUser).add("sys.password", adminPwd).build();
        
        return adminMap;
    }

    private Map<String, String> promptBasicConn(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {
        String defaultHost = getConnectionDefaultValue(conf, "db-hostname", "db.hostname");
        String defaultPort = getConnectionDefaultValue(conf, "db-port",     "db.port");
        
        ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);
        
        //Prompt user to enter hostname
        String host = InstallPrompts.DB_HOST_NAME_PROMPT.prompt(this.console, defaultHost);
        connInfoMap.add("db.hostname", host);
       
        //Ask user for port, verify the input type (+value) is positive number
        String port = promptPortNumber(InstallPrompts.DB_PORT_PROMPT, defaultPort);
        connInfoMap.add("db.port", port); 
       
        //Use the SID from the db-sid option when given
        String sid = getDefaultSettings().get("db-sid");
        if(!NullOrEmpty.nullOrEmpty(sid)) {
            connInfoMap.add("db.sid", sid);
        }
        else {
            String defaultServiceName = getServiceNameDefaultValue(conf, "db-servicename", "db.servicename");       
            //Prompt user to enter the serviceName
            String serviceName = InstallPrompts.DB_SERVICE_NAME_PROMPT.prompt(this.console, defaultServiceName);
            connInfoMap.add("db.servicename", serviceName);
        }    
        return connInfoMap.build();
    }
    
    private Map<String, String> configLocationOption(boolean create) throws IOException {
        
        // getFolder resolves the "config" option and, when create is true, may create the folder.
        // Callers read its "config" and "folder.status" entries, where "folder.exists" means the
        // folder was already there.
        String configLoc = getDefaultSettings().get("config");
        Map<String, String> configMap = getFolder(log, configLoc, "config", create);
        return Immutables.maps().builder().add(configMap).build();
    }
    
    private Map<String, String> promptCustomUrlConn(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {
        ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);

        // Prompt user to enter the custom url: "jdbc:oracle:thin:@host:port:SID"
        String defaultCustomUrl = getConnectionDefaultValue(conf, "db-custom-url", "db.customURL");
        // The URL is stored exactly as entered; nothing here checks its form.
        String customUrl = InstallPrompts.DB_CUSTOMURL_PROMPT.prompt(this.console, defaultCustomUrl);
        
        connInfoMap.add("db.customURL", customUrl);
        
        return connInfoMap.build();
    }
    
    /*
     * Prompt the user for database connection type
     */
    private Map<String, String> promptDbConnType(Configuration conf) throws IOException {
                
        // A db-sid option means basic host, port and SID details, so the connection-type prompt is
        // skipped.
        if(!NullOrEmpty.nullOrEmpty(getDefaultSettings().get("db-sid"))) {
            return Immutables.maps().builder().add("db.connectionType", "basic").build();
        }
        
        String defaultConnType = getDefaultConnectionType(conf);

        // Translates the default type into the numbered choice, so the suggested option matches
        // what options or stored settings imply.
        String defaultChoice = null;
        if ("basic".equals(defaultConnType)) {
            defaultChoice = InstallPrompts.CHOICE_DB_CONN_BASIC;
        } else if ("tns".equals(defaultConnType)) {
            defaultChoice = InstallPrompts.CHOICE_DB_CONN_TNS;
        } else if ("customurl".equals(defaultConnType)) {
            defaultChoice = InstallPrompts.CHOICE_DB_CONN_CUSTOM_URL;
        } else {
            defaultChoice = InstallPrompts.CHOICE_DB_CONN_BASIC; //Default to basic connection type
        }
        String value = InstallPrompts.DB_CONN_TYPE_PROMPT.prompt(this.console, defaultChoice);
        Map<String, String> dbConnTypeMap = InstallPrompts.DB_CONN_TYPE_PROMPT.getOptionSettings(value);
        return Immutables.maps().builder().add(dbConnTypeMap).build();
    }

    /*
     * Prompt the user for the pool name or the ability to add a new pool
     */
    @SuppressWarnings("unused")
    private Map<String, String> promptDbPool(String configLoc, boolean dbOnly, boolean configOnly) throws IOException {
        // Outcomes, in order: with no config location, the pool is "default". A db-pool option
        // naming an existing pool, or a valid new name, is taken without prompting, while an
        // invalid name prints a warning and falls through to the prompts. With no option and no
        // pools, the pool is "default". Otherwise a list is offered, and only the create choice
        // leads to typing a name.
        if(NullOrEmpty.nullOrEmpty(configLoc)) { 
            // it is possible that config loc folder is missing when repair the pool
            return Immutables.maps().builder().add("db-pool", "default").build();
        }
        
        Path configPath = Paths.get(configLoc);
        String poolNameValue = getDefaultSettings().get("db-pool");
        
        Map<String, Boolean> pools = LocalConfigStructure.getPools(configPath);
        if(!NullOrEmpty.nullOrEmpty(poolNameValue)) {
            if( !pools.isEmpty() && pools.containsKey(poolNameValue)) {
                return Immutables.maps().builder().add("db-pool", poolNameValue).build();
            }
            else {
                // during installation poolName could be valid
                Validator.ValidateRespond resp = Validator.isValidDBPool(poolNameValue);
                if (resp.isValid()) {
                    return Immutables.maps().builder().add("db-pool", poolNameValue).build();
                }
                else {
                    // issue warning message and continue to prompt for poolName
                    this.console.println(InstallCommandLineMessages.from("ERR_DB_POOL_NAME_INVALID", poolNameValue));
                    this.console.printToCommandLine(resp.getMessage());
                }
            }
        }
        else { // poolNameValue is null
            if(pools.isEmpty()) {
                return Immutables.maps().builder().add("db-pool", "default").build();
            }
        }

        Prompt poolListPrompt = null;
        
        if(!pools.isEmpty()) {
            poolListPrompt = poolPromptList(pools, configPath, dbOnly, configOnly);
        }

        // poolPromptList always returns a prompt, so this branch runs whenever at least one pool
        // folder exists. That holds even if every pool was moved to the excluded or error notes,
        // leaving only the create or specify entry.
        if (poolListPrompt != null) { // at least one pool
            String choice = poolListPrompt.prompt(this.console, InstallPrompts.CHOICE_DB_ONLY);
            Map<String, String> choiceMap = poolListPrompt.getOptionSettings(choice);
            String poolSelection = choiceMap.get(POOL_NAME);
            if ( !CREATE_POOL.equals(poolSelection) ) {
                if(SPECIFY_CONNECTION.equals(poolSelection)) {
                    return Immutables.maps().builder().add(SPECIFY_CONNECTION,  "true").build();
                }
                else
                    return Immutables.maps().builder().add("db-pool", poolSelection).build();
            }
        }
        
        // user select to create pool
        Path poolPath = null; 
        String dbPool = "";
        boolean valid = false;
        int tries = 0;
        
        // Install and ADB runs need a valid name that is not already used. Repair and uninstall
        // need a pool folder that already exists under databases. tries goes up after every entry,
        // and the exception is thrown once it passes MAX_TRIES, which with MAX_TRIES 5 happens
        // after the sixth entry.
        while ( !valid && tries <= MAX_TRIES ) {
            dbPool = CONFIG_DB_POOL_PROMPT.prompt(console);
            
            if(installType == InstallType.INSTALL || installType == InstallType.INSTALL_ADB) {
                Validator.ValidateRespond resp = Validator.isValidDBPool(dbPool);
                valid = resp.isValid();
                if ( !valid) {
                    this.console.printToCommandLine(resp.getMessage());
                }
                
                if ( !pools.isEmpty() && checkPoolExist(pools.keySet(), dbPool)) {
                    valid = false;
                    this.console.println(InstallCommandLineMessages.from("ERR_DB_POOL_ALREADY_EXISTS", dbPool));
                }
            }
            else {
                poolPath = configPath.resolve("databases").resolve(dbPool);
                valid = Files.exists(poolPath);
    
                if(!valid) {
                    this.console.println(InstallCommandLineMessages.from("ERR_DB_POOL_NAME_NOT_EXIST", dbPool, poolPath.toString()));
                }
            }
            tries++ ;
            if(tries > MAX_TRIES) {
                throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_DB_POOL_NAME"));
                
            }
        }
        return Immutables.maps().builder().add("db-pool", dbPool).build();
    }

    /**
     * Each stored name is lowercased and then compared exactly with the entered name. For example,
     * an existing pool MyPool matches the entry mypool.
     */
    private boolean checkPoolExist(Set<String> pools, String dbPool) {
        for(String poolName : pools) {
            if(!NullOrEmpty.nullOrEmpty(poolName) && poolName.toLowerCase().equals(dbPool)) {
               return true;
            }
        }
        return false;
    }
    
    /**
     * Sorts each pool into one of three groups: listed, excluded by connection kind, or in error
     * because it has no connect string. The default pool is added first and the rest follow in
     * alphabetical order. The header names the excluded and error pools, and one extra option lets
     * the user specify a connection (db-only) or create a pool (otherwise).
     */
    private Prompt poolPromptList(Map<String,Boolean> pools, Path configPath, boolean dbOnly, boolean configOnly) throws IOException {

        Configuration globals = globalSpecificSettings(configPath);
        
        ImmutableMap.Builder<String, String> poolMap = Immutables.maps().builder();
        ImmutableMap.Builder<String, String> excludePoolMap = Immutables.maps().builder();
        ImmutableMap.Builder<String, String> errPoolMap = Immutables.maps().builder();
        
        String connStr;
        String[] poolConn;
        String connType;
        String connectString;
        
        if(pools.containsKey("default")) {
            poolConn = getPoolConnectString2(configPath, globals, "default");
            connType = poolConn[0];
            connStr = poolConn[1];
            connectString = getConnectString(connStr);
            if(includeDbPool(connType)) {
                if(NullOrEmpty.nullOrEmpty(connStr)) {
                    errPoolMap.add("default", connStr);
                }
                else {
                    poolMap.add("default", connectString);
                }
            }
            else  {
                excludePoolMap.add("default", connectString);
            }
        }
       
        // TreeMap sorts the non-default names, so the list order does not depend on how getPools
        // ordered them.
        Map<String, String> orderedPoolMap = new TreeMap<>(); // order the ords pool alphabetically
        for(String poolName : pools.keySet()) {
            if(!"default".equals(poolName)) { //already add the default
                poolConn = getPoolConnectString2(configPath, globals, poolName);
                connType = poolConn[0];
                connStr = poolConn[1];
                connectString = getConnectString(connStr);
                
                if(includeDbPool(connType)) {
                    if (NullOrEmpty.nullOrEmpty(connStr)) {
                        errPoolMap.add(poolName, connStr);
                    } else {
                        orderedPoolMap.put(poolName, connectString);
                    }
                }
                else  {
                    excludePoolMap.add(poolName, connectString);
                }
            }
        }
        if (!orderedPoolMap.isEmpty()) { //already add the default
            poolMap.add(orderedPoolMap);
        }
      
        Map<String, String> poolList = poolMap.build();
        
        // message for pool that is not listed
        Map<String, String> excludePools = excludePoolMap.build();
        String msgExclude = excludePools.size() > 0 ? excludePoolMessage(excludePools) : null;

        Map<String, String> errPools = errPoolMap.build();
        String msgErrorPool = errPools.size() > 0 ? errorPoolMessage(errPools) : null;
        
        StringBuilder sb = new StringBuilder();

        // When no pool can be listed, the header carries only the exclusion and error notes. The
        // user then sees only the extra create or specify option.
        if(poolList.isEmpty()) {
            if(msgExclude != null) {
                sb.append(msgExclude);
            }
            if(msgErrorPool != null) {
                if(sb.length() > 0)
                    sb.append("\n");
                sb.append(msgErrorPool);
            }
        }
        else {
            // The header wording follows the run: db-only offers to specify a connection,
            // config-only and install each have their own create wording, and ADB has its own.
            String msgKey = dbOnly ? "PROMPT_DB_POOL_SELECT_SPECIFY" : 
                            (configOnly ? "PROMPT_DB_POOL_SELECT_CREATE1" : 
                                (installType == InstallType.INSTALL_ADB ? "PROMPT_DB_POOL_ADB_SELECT_CREATE" : 
                                    "PROMPT_DB_POOL_SELECT_CREATE2"));

            String msgHdr = InstallCommandLineMessages.getString(msgKey);
            sb.append(msgHdr);

            if(msgExclude != null) {
                sb.append("\n").append("  ").append(msgExclude);
            }
            if(msgErrorPool != null) {
                sb.append("\n").append("  ").append(msgErrorPool);
            }
        }
        String fullHdrMsg = sb.toString();
        Translatable headerMsg = Translatables.notTranslatable(fullHdrMsg);
        
        Prompt.Builder promptBldr = Prompt.builder().headingInstruction(headerMsg);

        for(String name : poolList.keySet()) {
            String  connectStr = poolList.get(name);
            // Pads the name to 12 characters and the connect string to 23, so the columns line up
            // for names and strings up to those widths.
            String formattedLine = String.format("%-12s %-23s", name, connectStr);
            Translatable line = Translatables.notTranslatable(formattedLine);
            promptBldr = promptBldr.addOption(line, POOL_NAME, name);
        }
        if(dbOnly) {
            promptBldr = promptBldr.addOption(InstallCommandLineMessages.from("PROMPT_CONN_SPECIFY"), POOL_NAME, SPECIFY_CONNECTION);        
        }
        else
          promptBldr = promptBldr.addOption(InstallCommandLineMessages.from("PROMPT_DB_CREATE"), POOL_NAME, CREATE_POOL);        
        return promptBldr.build();
    }
    
    /**
     * Keeps list lines short. A string longer than 60 characters becomes its first 57 characters
     * plus "...", which is exactly 60. null becomes an empty string.
     */
    private String getConnectString(String connectString) {
        // shortened it
        String connStr = null;
        if(connectString != null ) {
           if(connectString.length() > 60) {
              connStr = connectString.substring(0, 57) + "...";
           }
           else
               connStr = connectString;
        }
        else
            connStr = "";
        return connStr;
        
    }
    
    /**
     * ADB runs list only cloud pools and other runs list only non-cloud pools, so the user can
     * pick only a pool whose connection kind suits the run. A null type counts as non-cloud.
     */
    private boolean includeDbPool(String connType) {
        
        if(installType == InstallType.INSTALL_ADB) {
            if(CLOUD_CONN.equals(connType)) {
                return true;
            }
            else {
                // skip non-cloud pool
                return false;
            }
        }
        else {
            if(CLOUD_CONN.equals(connType)) {
                // excluded 
                return false;
            }
            else {
                return true;
            }
        }
    }
    
    /**
     * Picks the singular or plural message by count, and the ADB or non-ADB wording by install
     * type. The pool names are filled in as a comma-separated list.
     */
    private String excludePoolMessage(Map<String, String> excludePools) {
       if(excludePools == null || excludePools.size() == 0)
          return "";
       else {
           String msgKey = null;
           if(excludePools.size() == 1) {
               msgKey = (installType == InstallType.INSTALL_ADB) ? "PROMPT_EXCLUDE_NON_CLOUD_POOL" : "PROMPT_EXCLUDE_CLOUD_POOL";
           }
           else {
               msgKey = (installType == InstallType.INSTALL_ADB) ? "PROMPT_EXCLUDE_NON_CLOUD_POOLS" : "PROMPT_EXCLUDE_CLOUD_POOLS";
           }
           return msgCommaDelimited(msgKey, excludePools);
       }
    }
    
    private String errorPoolMessage(Map<String, String> errorPools) {
       if(errorPools == null || errorPools.size() == 0)
          return "";
       else {
           String msgKey = errorPools.size() == 1 ? "PROMPT_ERR_POOL_CONN" : "PROMPT_ERR_POOLS_CONN";
           return msgCommaDelimited(msgKey, errorPools);
       }
    }
    /**
     * Joins the names in the map's key order. For example, keys a, b, c become "a, b, c", which is
     * then formatted into the message.
     */
    private String msgCommaDelimited(String msgKey, Map<String,String> names) {
        
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for(String name : names.keySet()) {
            if(i == 0) {
                sb.append(name);
            }
            else {
                sb.append(", ").append(name);
            }
            i++;
        }
        String msg = InstallCommandLineMessages.format(msgKey, sb.toString());
        return msg;
        
    }

    /**
     * Returns a two-element array: slot 0 is the connection kind, slot 1 is the text to display.
     * Global settings are added first and the pool's own settings after them. Any exception while
     * building the connect string is swallowed and leaves both slots null. Such a pool lands in
     * the error group on non-ADB runs and is excluded on ADB runs.
     */
    private String[] getPoolConnectString2(Path configPath, 
            Configuration globalSettings, 
            String poolName) throws IOException 
    {
        ImmutableMap.Builder<String, String> connMap = Immutables.maps().builder();
        
        Set<String> allConnSettings = Immutables.sets().builder()
                .add(CONNECTION_SETTINGS)
                .add("db.wallet.zip.path")
                .add("db.wallet.zip.service")
                .build();

        for(String key : allConnSettings) {
           String value = globalSettings.get(key);
           if (!NullOrEmpty.nullOrEmpty(value))
               connMap.add(key, value);
         }
        
        //pool-specific
        Configuration poolSettings = poolSpecificSettings(configPath, poolName);
       
        for(String key : allConnSettings) {
            String value = poolSettings.get(key);
            if (!NullOrEmpty.nullOrEmpty(value))
                connMap.add(key, value);
          }
        Map<String, String> connSettings = connMap.build();
        String[] connInfo = new String[2];
        if (!connSettings.isEmpty()) {
            try {
                String walletZipPath = connSettings.get("db.wallet.zip.path");
                String walletZipService = connSettings.get("db.wallet.zip.service");
                
                // Without wallet settings, the display text is the JDBC URL built from the
                // settings. With a wallet, it is the service followed by two spaces and the zip
                // path, and a placeholder stands in for a missing service.
                if (NullOrEmpty.nullOrEmpty(walletZipPath) && NullOrEmpty.nullOrEmpty(walletZipService)) {
                    connInfo[0] = REGULAR_CONN;
                    connInfo[1] = UserConnect.getDBUrl(connSettings);
                } else {
                    StringBuilder sb = new StringBuilder();
                    if (!NullOrEmpty.nullOrEmpty(walletZipService)) {
                        sb.append(walletZipService).append("  ");
                    } else {
                        sb.append("<Missing Wallet Service>").append("  ");
                    }
                    if (!NullOrEmpty.nullOrEmpty(walletZipPath)) {
                        sb.append(walletZipPath);
                    }
                    connInfo[0] = CLOUD_CONN;
                    connInfo[1] = sb.toString(); 
                }
            } 
            catch (Exception e) {}
        } 
        else {
            // A pool with no connection settings is tagged regular with empty text, so non-ADB
            // runs report it as a pool in error instead of listing it.
            connInfo[0] = REGULAR_CONN;
            connInfo[1] = "";
        }
        return connInfo;
    }
    
    /**
     * The pool's settings file is config/databases/<pool>/pool.xml. Global settings come from
     * config/global/settings.xml.
     */
    private Configuration poolSpecificSettings(Path configPath, String poolName) throws IOException {
        // Get the configuration file in the pool folder
        Path poolFile = configPath.resolve("databases").resolve(poolName).resolve("pool.xml");
        Configuration poolConf = ConfigurationMap.read(poolFile);
        return poolConf;
    }
    
    private Configuration globalSpecificSettings(Path configPath) throws IOException {

        Path globalFile = configPath.resolve("global").resolve("settings.xml");
        Configuration globalConf = ConfigurationMap.read(globalFile);
        return globalConf;
    }
    
    /**
     * Copies only the non-empty entries named in CONNECTION_SETTINGS, so any stored user name or
     * password is left out. This map then feeds promptAdminUser in place of prompted connection
     * details.
     */
    private Map<String, String> getConnectionInfo(Configuration conf) throws IOException {
        ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder();
       
        // exclude user name and password in the conf
        for(String key : InstallPrompts.CONNECTION_SETTINGS) {
            String value = conf.get(key);
            if(!NullOrEmpty.nullOrEmpty(value)) {
                connInfoMap.add(key, value);
            }
        }
        return connInfoMap.build();
    }
    
    private Map<String, String> promptInstallationType() throws IOException {

        String configFolder = getDefaultSettings().get("config");
        // Without a config-only option, the suggested choice is config plus install/upgrade, but
        // only when no pool is configured and neither legacy-config nor db-only is present. In
        // every other case it is db-only. For example, a fresh folder with no options suggests
        // choice 2.
        Path configPath = Paths.get(configFolder);
        boolean poolConfigured = LocalConfigStructure.isPoolConfigured(configPath);
        String defaultChoice = getDefaultSettings().containsKey("config-only") ? CHOICE_CONFIG_ONLY : //config-only 
                                         ((!poolConfigured && !getDefaultSettings().containsKey("legacy-config") && !getDefaultSettings().containsKey("db-only") ) ? // default pool not configured 
                                           CHOICE_CONFIG_INSTALL_UPGRADE : CHOICE_DB_ONLY);
        
        ImmutableMap.Builder<String, String> processTypeBldr = Immutables.maps().builder();
       
        String choice = InstallPrompts.INSTALLATION_PROMPT.prompt(this.console, defaultChoice);  
                
        // Choice 2 adds no key, so both flags read as false in installPrompts.
        if(CHOICE_DB_ONLY.equals(choice)) {
            processTypeBldr.add("db-only", "true");
        }
        else {
            if(CHOICE_CONFIG_ONLY.equals(choice)) {
                processTypeBldr.add("config-only", "true");
            }
        }
        return processTypeBldr.build();
    }
  
    // use log-folder option
    private Map<String, String> logFolderOption() throws IOException {
        
        // Without a log-folder option, nothing is added and no folder is created. With one,
        // getFolder may create it, since create is true.
        String logFolder = getDefaultSettings().get("log-folder");
        if( NullOrEmpty.nullOrEmpty(logFolder) ) {
            return Maps.empty();
        }

        Map<String, String> logFolderMap = getFolder(this.log, logFolder, "log.folder", true);
        return Immutables.maps().builder().add(logFolderMap).build();
    }   
    
    private String promptPortNumber(Prompt portPrompt, String defaultValue) throws IOException {
        
        String portValue = null;
        boolean valid = false;
        // Keeps asking until the answer parses as an integer from 1 to 65535. For example, "0",
        // "70000" and "abc" are all rejected, and "abc" also logs the parse error. There is no
        // retry limit.
        while(!valid) {
            portValue = portPrompt.prompt(this.console, defaultValue);
            try {
                int portNumber = Integer.parseInt(portValue);
                if(portNumber > 0 && portNumber <= 65535) { 
                    // Max port number is 65535. Check with 0; Min port number is 1
                    valid = true;
                }
                else {
                    this.console.println(InstallCommandLineMessages.from("ERR_PORT_NUMBER"));                
                }
            }
            catch(NumberFormatException e) {
                this.log.warning( e.getLocalizedMessage() );
                this.console.println(InstallCommandLineMessages.from("ERR_PORT_NUMBER"));
            }
        }
        return portValue;
    }
    
    /**
     * These two methods pass the shared console, log and options to the inherited helpers, for the
     * runtime-user and gateway steps of installPrompts.
     */
    private Map<String, String> promptDatabaseUser(Map<String, String> connInfo, Configuration conf) throws Exception {        
        return databaseUser(console, log, connInfo, conf, getDefaultSettings(), true);
    }
    
    private Map<String, String> promptPlSqlGateway(Map<String, String> connInfo, Configuration conf, String configLoc, String dbPool) throws Exception {
        return plSqlGateway(console, log, connInfo, conf, configLoc, dbPool, getDefaultSettings(), true);
    }
    
    private Map<String, String> promptTnsConn(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {
        ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);

        String defaultTnsLoc = getConnectionDefaultValue(conf, "db-tns-dir", "db.tnsDirectory");
        String defaultTnsAlias = getConnectionDefaultValue(conf, "db-tns-alias", "db.tnsAliasName");
        
        String tnsLoc = InstallPrompts.DB_TNS_DIR_PROMPT.prompt(this.console, defaultTnsLoc);
        // The location is checked before the alias list is built from it. When no list can be
        // built, the alias is typed in and then checked against the same location.
        verifyTnsLocation(tnsLoc);
        
        String tnsAlias = null;
        Prompt tnsAliasListPrompt = getTnsAliasPrompt(tnsLoc);
        if (tnsAliasListPrompt != null) { // at least one alias
            String choice = tnsAliasListPrompt.prompt(this.console, InstallPrompts.CHOICE_DB_ONLY);
            Map<String, String> choiceMap = tnsAliasListPrompt.getOptionSettings(choice);
            tnsAlias = choiceMap.get("db.tnsAliasName");
        }
        else {
              //No tnsalias in the entry file
            tnsAlias = InstallPrompts.DB_TNS_ALIAS_PROMPT.prompt(this.console, defaultTnsAlias);
            verifyAliasName(tnsLoc, tnsAlias);
        }
        
        // build the final connection map
        connInfoMap.add("db.tnsAliasName", tnsAlias).add("db.tnsDirectory", tnsLoc);
        return connInfoMap.build();
    }
    
    /**
     * A directory must contain tnsnames.ora, and a file path is read directly. A missing file
     * inside a directory ends in InstallerException. A file that cannot be parsed, or that has no
     * entries, only logs an error and returns null, so the caller falls back to typing the alias.
     */
    @SuppressWarnings("unused")
    private Prompt getTnsAliasPrompt(String tnsLoc) {

        try {
            // TNS location could be existing file or existing directory
            Path tnsNamesOra = null;
            Path tnsPath = Paths.get(tnsLoc);
            if(Files.exists(tnsPath)) {
                if(Files.isDirectory(tnsPath) ) {
                    tnsNamesOra = Paths.get(tnsLoc).resolve("tnsnames.ora");
                    if(!Files.exists(tnsNamesOra)) {
                        throw new IOException(InstallCommandLineMessages.format("ERR_TNS_LOCATION_MISSING_FILE", tnsLoc, "tnsnames.ora"));
                    }
                }
                else
                    tnsNamesOra = tnsPath;
            }
        
            TNSNames tnsNames = null;
            try( InputStream tnsInputStream = Files.inputStream(tnsNamesOra)) {
                try {
                    tnsNames = TNSNames.read(tnsInputStream);
                } 
                catch(Exception e) {
                    log.severe(InstallCommandLineMessages.format("ERR_TNA_READ_ERROR", "tnsnames.ora", tnsPath, e.getLocalizedMessage())); 
                    return null;
                }
            }
            if(tnsNames == null || tnsNames.isEmpty()) {
                log.severe(InstallCommandLineMessages.format("ERR_TNA_READ_ERROR", "tnsnames.ora", tnsPath, ""));
                return null;
            }
            else {
                Prompt prompt = promptTnsAliasList(tnsNames, "db.tnsAliasName");
                return prompt;
            }
        }
        catch(IOException e) {
            throw new InstallerException(e);
        }
    }
   
    /*
     *  Ask for ADB database user
     */
    private Map<String, String> promptAdbDatabaseUser(Configuration conf, Map<String, String> dbInfoMap, String userType) throws Exception {
               
            // userType is "db.username" for the runtime user or "gateway.user" for the gateway
            // user. The matching db-user or gateway-user option is suggested only if
            // validCustManagedOrdsUser accepts it. Only the runtime user falls back to the stored
            // db.username, and then to ORDS_PUBLIC_USER2; the gateway user may have no suggestion.
            String defaultUsername = null;
            String userOption = "db.username".equals(userType) ? "db-user" : 
                                       ("gateway.user".equals(userType) ? "gateway-user" : "");

            String userOptionVal = getDefaultSettings().get(userOption);
            if(NullOrEmpty.nullOrEmpty(userOptionVal)) {
                // Check the conf if not null
                if("db.username".equals(userType) && conf != null) {
                    String  confRuntimeUser = conf.get("db.username");
                    if (!NullOrEmpty.nullOrEmpty(confRuntimeUser) && validCustManagedOrdsUser(confRuntimeUser)) {
                          defaultUsername = confRuntimeUser;
                    }
                }
            }
            else {
                // Check if it is valid customer managed user
                if(validCustManagedOrdsUser(userOptionVal)) {
                   defaultUsername = userOptionVal;
                }
            }
            
            if(NullOrEmpty.nullOrEmpty(defaultUsername)) {
                defaultUsername = "db.username".equals(userType) ? "ORDS_PUBLIC_USER2" : 
                                                             ("gateway.user".equals(userType) ? null : null); 
            }
        
        
        ImmutableMap.Builder<String, String> userMap = Immutables.maps().builder();
        
        String promptId = "db.username".equals(userType) ? "PROMPT_RUNTIME_USER" : "PROMPT_GATEWAY_USER";
        Prompt userPrompt = Prompt.builder()
                .instruction(InstallCommandLineMessages.from(promptId))
                .build();
        
        String username = userPrompt.prompt(this.console, defaultUsername);
        userMap.add(userType, username);
        
        // Here the prompt-password value must read as true through Boolean.valueOf. Without that,
        // a password is generated for the entered user instead of being asked for.
        boolean isPromptPassword = (Boolean.valueOf(getDefaultSettings().get("prompt-password"))).booleanValue();
        
        // The password is stored under the key that pairs with the user key, db.password or
        // gateway.password.
        String passwordType = "db.username".equals(userType) ? "db.password" :
                                                ("gateway.user".equals(userType) ? "gateway.password" : null);

        if(isPromptPassword) {
            // The length limit passed to the prompt depends on the database release year carried
            // in the admin user map.
            int maxPasswordLen = getMaxPasswordLength(dbInfoMap.get("db.release.year"));
            
            Prompt passswordPrompt = Prompt.builder()
                    .instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", username),
                            Prompt.Type.PASSWORD)
                    .build();

             String encryptedPassword = passswordPrompt.prompt(this.console, maxPasswordLen);
             userMap.add(passwordType, encryptedPassword);
        }
        else {
           // Generate new password 
           String encryptedPassword = generateEncryptPassword(username);
           userMap.add(passwordType, encryptedPassword);
       }

      return userMap.build();
    }
    
   /*
    * Prompt for wallet.zip path and service (for ADB)
    */
   @SuppressWarnings("unused")
   private Map<String, String> promptWalletZipInfo(Configuration conf) throws Exception {        

       // The wallet option comes first and the stored zip path second. Either one is dropped as a
       // suggestion when the file is missing or unreadable, so the user is not offered a path that
       // would fail.
       String defaultWalletZipPath = getDefaultSettings().get("wallet");
       
       if( NullOrEmpty.nullOrEmpty(defaultWalletZipPath) && conf != null ) {
           defaultWalletZipPath = conf.get("db.wallet.zip.path");
       }
       //check if it exist and readable
       if( !NullOrEmpty.nullOrEmpty(defaultWalletZipPath) ) {
           Path defaultPath = Paths.get(defaultWalletZipPath);
           if ( !Files.exists(defaultPath) || !Files.isReadable(defaultPath)) {
               defaultWalletZipPath = null;
           }
       }
       
       Path walletZipPath = getWalletZipPath(defaultWalletZipPath);
       
       TNSNames tnsNames = null;
       // Reads the TNS entries packed in the wallet archive. An archive with no entries fails
       // here, before any service list is shown.
       try ( InputStream content = Files.inputStream(walletZipPath)) {
           
           OracleWalletArchive walletArchive = OracleWalletArchive.read(content);
           tnsNames = walletArchive.getTNSNames();
       }
       
       if (tnsNames.isEmpty()) {
           throw new IOException(InstallCommandLineMessages.format("ERR_WALLET_ZIP_TNS_ENTRIES_MISSING", walletZipPath.toString()));
       }
       
       String tnsService = null;
       Prompt tnsAliasListPrompt = promptTnsAliasList(tnsNames, "db.wallet.zip.service");
       
       if (tnsAliasListPrompt != null) {
           String choice = tnsAliasListPrompt.prompt(this.console, InstallPrompts.CHOICE_DB_ONLY); //default choice =1
           Map<String, String> choiceMap = tnsAliasListPrompt.getOptionSettings(choice);
           tnsService = choiceMap.get("db.wallet.zip.service");
           
           Map<String, String> walletZipMap = Immutables.maps().builder()
                   .add("db.wallet.zip.path",  walletZipPath.toString())
                   .add("db.wallet.zip.service", tnsService)
                   .build();
           return walletZipMap;
       }
       else {
           throw new IOException(InstallCommandLineMessages.getString("ERR_WALLET_TNS_ENTRIES_NULL"));
       }

   }
 
   /**
    * A path that does not exist counts against the limit, and an unreadable file throws at once.
    * Starting at 1, the fifth missing path raises tries to 6, which ends the loop and raises
    * ERR_MAX_TRIES_WALLET_ZIP. An empty answer prints a message and asks again without counting.
    */
   private Path getWalletZipPath(String defaultValue) throws IOException {
     
       Path walletZipPath = null;
       boolean valid = false;
       int tries = 1;
       
       while ( !valid && tries <= MAX_TRIES) {
           String walletZip = DB_WALLET_ZIP_PROMPT.prompt(this.console, defaultValue);
           
           if(NullOrEmpty.nullOrEmpty(walletZip)) {
               this.console.println(InstallCommandLineMessages.from("ERR_WALLET_ZIP_MISSING"));
               continue;
          }
           
          // Normalizing and making the path absolute means the stored path does not depend on the
          // current directory.
          walletZipPath = Paths.get(walletZip).normalize().toAbsolutePath();
          if(!Files.exists(walletZipPath)) {
              tries++ ;
              this.console.println(InstallCommandLineMessages.from("INFO_FILE_NOT_EXIST", walletZipPath.toString()));
              continue;
          }
          else if ( !Files.isReadable(walletZipPath) ) {
              throw new IOException(InstallCommandLineMessages.format("ERR_WALLET_ZIP_UNREADABLE", walletZipPath.toString()));
          }
          valid = true;
      }
       
      if ( !valid && tries > MAX_TRIES ) {
          throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_WALLET_ZIP"));
      }
      
      return walletZipPath;
   }
   
    /**
     * For ADB, aliases ending in _LOW come first, then _MEDIUM, then _HIGH, each group in upper
     * case, followed by the rest in their original form. For example, db_high, db_low and other
     * become DB_LOW, DB_HIGH, other. Other runs keep the order that nsNames returns.
     */
    private Prompt promptTnsAliasList(TNSNames tnsNames, String settingName) {

        Prompt.Builder promptBldr = Prompt.builder().headingInstruction(InstallCommandLineMessages.from("PROMPT_TNS_ALIAS_SELECT"));

        // Order the list first.
        ArrayList<String> sortNames = new ArrayList<String>(tnsNames.nsNames().size());
        
        if (installType == InstallType.INSTALL_ADB) {

            List<String> names = new ArrayList<>(tnsNames.nsNames());
            
            List<String> lowNames = new ArrayList<>();
            List<String> medNames = new ArrayList<>();
            List<String> highNames = new ArrayList<>();
            
            for (String name : tnsNames.nsNames()) {
                String alias = name.toUpperCase();
                if (alias.endsWith("_LOW")) {
                    lowNames.add(alias);
                    names.remove(name);
                } else if (alias.endsWith("_MEDIUM")) {
                    medNames.add(alias);
                    names.remove(name);
                } else if (alias.endsWith("_HIGH")) {
                    highNames.add(alias);
                    names.remove(name);
                }
            }
            sortNames.addAll(lowNames);
            sortNames.addAll(medNames);
            sortNames.addAll(highNames);
          
            if (names.size() > 0) {
                sortNames.addAll(names);
            }
        }
        else {
            sortNames.addAll(tnsNames.nsNames());
        }

        // Entries that are missing or have no descriptor get no option. The option value stored
        // under settingName is the alias as it appears in sortNames.
        for( String tnsAlias : sortNames) {
            TNSEntry entry = tnsNames.getTNSEntry(tnsAlias);
            if(entry != null) {
                String descriptor = entry.getConnectionDescriptor();
                
                String displayConn = null;
                if(descriptor != null) {
                   
                    // Shows the descriptor from SERVICE_NAME= onward with "..." in front, or the
                    // whole descriptor if that text is absent. Anything over 60 characters is cut
                    // to 57 plus "...".
                    int ndx = descriptor.toUpperCase().indexOf("SERVICE_NAME=");
                    displayConn = (ndx != -1) ? "..." + descriptor.substring(ndx) : descriptor;
                    
                    String connDescriptor = null;
                    if(!NullOrEmpty.nullOrEmpty(displayConn) && displayConn.length() > 60) {
                       connDescriptor = displayConn.substring(0, 57) + "...";
                    }
                    else
                        connDescriptor = displayConn;

                    String formattedLine = String.format("%-12s %-60s", tnsAlias, connDescriptor);
                    Translatable line = Translatables.notTranslatable(formattedLine);
                    promptBldr = promptBldr.addOption(line, settingName, tnsAlias);
                }
            }
        }
        return promptBldr.build();
    }
    
    /**
     * A console is required, because every flow prompts through it. A log or provider is passed on
     * as given.
     */
    public static Builder builder(CommandConsole console, Log log, StandaloneProvider standaloneProvider) throws IOException {

        if(console == null) {
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console, log, standaloneProvider);
    }

    // Admin user prompt
    private static final Prompt ADMIN_USER_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("INFO_ADMIN_LOGIN"))
            .instruction(InstallCommandLineMessages.from("PROMPT_ADMIN_USER"))
            .build();

    /**
     * Configuration prompts
     */
    private static final Prompt CONFIG_DB_POOL_PROMPT = Prompt.builder()
        .instruction(InstallCommandLineMessages.from("PROMPT_DB_POOL_NAME"))
        .build();
    
    /**
     * Database connection prompts
     */
    private static final Prompt DB_CONN_TYPE_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("PROMPT_DB_CONNECTION_TYPE"))
            .addOption(InstallCommandLineMessages.from("OPTION_BASIC"), "db.connectionType", "basic")
            .addOption(InstallCommandLineMessages.from("OPTION_TNS"), "db.connectionType", "tns")
            .addOption(InstallCommandLineMessages.from("OPTION_CUSTOM"), "db.connectionType", "customurl")
            .build();
    /**
     * These prompts are shared static instances. Host, port and service name carry their own
     * fallback values, while the callers also pass defaults taken from options or stored settings.
     */
    private static final Prompt DB_CUSTOMURL_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_CUSTOM_URL"))
            .build();
    private static final Prompt DB_HOST_NAME_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_DB_HOSTNAME"))
            .defaultValue("localhost")
            .build();
    private static final Prompt DB_PORT_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_DB_PORT"))
            .defaultValue("1521")
            .build();
    private static final Prompt DB_SERVICE_NAME_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_DB_SERVICENAME"))
            .defaultValue("orcl")
            .build();
    private static final Prompt DB_TNS_ALIAS_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_TNS_ALIAS"))
            .build();
    private static final Prompt DB_TNS_DIR_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_TNS_DIR"))
            .build();
    
    /**
     * Wallet zip prompt
     */
    private static final Prompt DB_WALLET_ZIP_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_WALLET_ZIP"))
            .build();
    
    
    /**
     * The option order fixes the numbers 1, 2 and 3 used by the CHOICE_ constants: db
     * install/upgrade only, config plus install/upgrade, and config only.
     */
    private static final Prompt INSTALLATION_PROMPT = Prompt.builder()
            .headingInstruction(InstallCommandLineMessages.from("PROMPT_INSTALLATION_TYPE"))
            .addOption(InstallCommandLineMessages.from("OPTION_INSTALL_UPGRADE_ONLY")) // db-only (db install/upgrade only - no config update)
            .addOption(InstallCommandLineMessages.from("OPTION_CONFIG_INSTALL_UPGRADE"))  // proxy (config update and db install/upgrade)
            .addOption(InstallCommandLineMessages.from("OPTION_CONFIG_ONLY"))  // configuration directory only (no db install/upgrade)
            .build();
    
    /**
     * The stored settings that describe how to connect, without user name or password.
     * getConnectionInfo copies them from a pool, and getPoolConnectString2 uses them, together
     * with the wallet keys, to build the pool list's display text.
     */
    public static final Set<String> CONNECTION_SETTINGS = Immutables.sets().builder().add(Iterables.iterable("db.connectionType",
              "db.hostname", "db.port", "db.servicename", "db.sid", "db.tnsAliasName", "db.tnsDirectory", "db.customURL") ).build();

    
    /*
     * ---------------------------------------------------------------------------------------------------------------------------
     * Builder
     */
    public static class Builder {
        private final CommandConsole console;
        private final Log log;
        private final StandaloneProvider standaloneProvider;
        
        private Map<String, String> defaultSettings;
        private InstallType         installType;
        private Map<String, ConfigurationSetting> settings;

        Builder(CommandConsole console, Log log, StandaloneProvider standaloneProvider) {
            this.console = console;
            this.log = log;
            this.standaloneProvider = standaloneProvider;
        }

        /**
         * Null option and settings maps are replaced with empty ones, so later lookups do not have
         * to check for null. installType gets no default and stays null if never set.
         */
        public InstallPrompts build() {
            if(this.defaultSettings == null) {
                this.defaultSettings = Maps.empty();
            } 
            
            if(this.settings == null) {
                this.settings = Maps.empty();
            }
            return new InstallPrompts(this.console, this.log, this.defaultSettings,
                    this.installType, this.settings, this.standaloneProvider);
        }

        public Builder defaultValues(Map<String, String> defaultSettings) {
            this.defaultSettings = defaultSettings;
            return this;
        }

        public Builder settings(Map<String, ConfigurationSetting> settings) {
            this.settings = settings;
            return this;
        }

        public Builder installType(InstallType installType) {
            this.installType = installType;
            return this;
        }
    }
}
