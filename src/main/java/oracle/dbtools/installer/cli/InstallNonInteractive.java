/*
 * Turns command-line options, with fallbacks read from an existing configuration, into one
 * immutable settings map for a non-interactive install, ADB install, repair or uninstall. Each
 * flow first resolves the configuration folder and database pool, and loads the stored
 * Configuration only when that folder already exists. It then gathers the connection details
 * (basic, TNS, custom URL, or an ADB wallet), the admin credentials and other options, and hands
 * them to the matching setup class through getSchemaParameters. In the install, repair and
 * uninstall flows, a null setup result or an "installer" value of "skip" ends the flow early with
 * "skip" set to "true". Missing or invalid inputs are reported by throwing InstallerException,
 * IOException or IllegalArgumentException. Instances come from Builder, which requires a console
 * and defaults the options to an empty map.
 */
package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.util.Validator;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.install.InteractiveCustomUrlConn;
import oracle.dbtools.installer.cli.install.InteractiveTnsConn;
import oracle.dbtools.installer.container.AdbSetup;
import oracle.dbtools.installer.container.InstallUpgradeSetup;
import oracle.dbtools.installer.container.RepairSetup;
import oracle.dbtools.installer.container.UninstallSetup;
import oracle.dbtools.jdbc.tns.TNSEntry;
import oracle.dbtools.jdbc.tns.TNSNames;
import oracle.dbtools.jdbc.wallet.OracleWalletArchive;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Installer non-interactive. The installer can be executed in non-interactive
 * mode (also called 'silent mode').<br>
 * 
 * To support non-interactive mode, a <b>Map</b> containing keys and values that
 * are required to support an interactive installation. However, for non
 * interactive installation, the values are provided on the command line.
 *  
 */

public class InstallNonInteractive extends BaseCLI {
	
	private final CommandConsole console;
	/**
	 * Raw command-line options keyed by option name, such as "db-pool" or "sys.password"; every
	 * option lookup in this class reads this map through getCommandOptions.
	 */
	private final Map<String, String> cmdOptions;
	/**
	 * Selects the flow that installerNonInteractive runs and the setup class that
	 * getSchemaParameters calls; it stays null if the Builder never set it.
	 */
	private final InstallType installType;
	private final Log log;
	
	/**
	 * Separator between the accumulated missing-argument messages in basicConnSchemaInfo and
	 * tnsConnSchemaInfo.
	 */
	private static final String NEW_LINE = "\n";

	private InstallNonInteractive(CommandConsole console, Log log, Map<String, String> cmdOptions, InstallType installType) {
		this.console = console;
		this.log = log;
		this.cmdOptions = cmdOptions;
		this.installType = installType;
	}
	
	/**
	 * Equality and hash use only cmdOptions and installType and ignore console and log, so two
	 * instances with the same options and type compare equal even when their consoles differ.
	 */
	@Override
    public boolean equals(Object obj) {
        if (this == obj) {return true;}
        if (!(obj instanceof InstallNonInteractive)) {return false;}
        final InstallNonInteractive other = (InstallNonInteractive) obj;
        return Objects.equals(cmdOptions, other.cmdOptions)
        		&& installType == other.installType;
    }
	@Override
    public int hashCode() {return Objects.hash(cmdOptions, installType);}
    
    /**
     * Labels cmdOptions as defaultSettings in the text.
     */
    @Override
    public String toString() {return "InstallNonInteractive [defaultSettings=" + cmdOptions + ", installType=" + installType + "]";}


	/**
	 * Dispatches on installType to the flow that builds the settings map. INSTALL_REPAIR and any
	 * other type fall to the default branch and return an empty map; repairCmdOptions is not
	 * reached from this switch. A null installType makes the switch throw NullPointerException.
	 */
	public Map<String, String> installerNonInteractive() throws Exception {
		try {
			switch (installType) {
			
				case INSTALL:
					return installCmdOptions();
				case INSTALL_ADB:
					return adbCmdOptions();
				case UNINSTALL:
					return uninstallCmdOptions();
				default:
					return Maps.empty();
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Builds the settings for a regular install. Order matters: the folder and pool come first
	 * because the loaded Configuration supplies fallbacks for the connection, database-user and
	 * gateway steps that follow. Each later step receives a built snapshot of everything gathered
	 * so far.
	 */
	public Map<String, String> installCmdOptions() throws Exception {
		
		displayInstallTitle();
		ImmutableMap.Builder<String, String>  installMap = Immutables.maps().builder();
		
		// If --db-only is selected, then do not create the config folder.
		boolean dbOnly = Boolean.parseBoolean(getCommandOptions().get("db-only"));
		
		// With config-only set, the admin credentials, the setup-class call and the public-user
		// connection check are all skipped.
		boolean configOnly = Boolean.parseBoolean(getCommandOptions().get("config-only"));
		
		Configuration conf = null;
		// Folder creation is requested only when db-only is off. The Configuration is still loaded
		// below whenever getFolder reports the folder as existing.
		boolean createFolder = !dbOnly;
		Map<String, String> configLocMap = configLocationOption(createFolder);
		Map<String, String> dbPoolMap = dbPoolOption();
		// Otherwise conf stays null, and every option-or-config lookup that follows can then only
		// return the command-line value or null.
		if ("folder.exists".equals(configLocMap.get("folder.status"))) {
			conf = getConfiguration(log, configLocMap.get("config"), dbPoolMap.get("db-pool"));
		}
		installMap.add(configLocMap).add(dbPoolMap);
		
		ImmutableMap.Builder<String, String> adminDbInfoBldr = Immutables.maps().builder();
		Map<String, String> adminConnInfoMap = adminDbConnInfo(conf);
		adminDbInfoBldr.add(adminConnInfoMap);
		
		// With a bequeath connection no admin user or password is collected. Instead,
		// checkConnInfo adds the entries returned for the TNS or custom-URL settings, and none for
		// basic.
		boolean bequeathConnect = Boolean.parseBoolean(getCommandOptions().get("bequeath-connect"));
		
		if (bequeathConnect) {
			adminDbInfoBldr.add("bequeath-connect", String.valueOf(bequeathConnect));
			Map<String, String> extraConnInfoMap = checkConnInfo(adminConnInfoMap);
			adminDbInfoBldr.add(extraConnInfoMap);
		}else {
			Map<String, String> adminUserMap = configOnly ? Maps.empty() : adminUserOption();
			adminDbInfoBldr.add(adminUserMap);
		}
		// db-pool and config are repeated in this admin map so that the database-user, gateway and
		// setup steps see them. db-only and config-only are recorded as the strings "true" or
		// "false".
		adminDbInfoBldr.add(dbPoolMap)
						.add(configLocMap)
						.add("db-only", String.valueOf(dbOnly))
						.add("config-only", String.valueOf(configOnly));
		
		// Each build() takes a snapshot: getDatabaseUser sees the admin info but not the
		// tablespace or gateway entries added after it.
		Map<String, String> dbUserMap = getDatabaseUser(adminDbInfoBldr.build(), conf);
		adminDbInfoBldr.add(dbUserMap);
		adminDbInfoBldr.add(tablespaceOptions());
		// config and db-pool are read back from installMap, where configLocMap and dbPoolMap were
		// added above.
		Map<String, String> gatewayMap = getPlSqlGateway(adminDbInfoBldr.build(), conf, installMap.get("config"), installMap.get("db-pool"));
		Map<String, String> adminGatewayMap = adminDbInfoBldr.add(gatewayMap).build();
		
		// In config-only mode the gathered admin and gateway map is used directly as schemaParams,
		// and no setup class runs.
		Map<String, String> schemaParams = configOnly ? adminGatewayMap : getSchemaParameters(adminGatewayMap) ;
		// A null setup result and an installer value of "skip" both end the flow here. Only the
		// folder and pool entries plus "skip"="true" are returned.
		if (schemaParams == null) {
			installMap.add("skip", "true");
			return installMap.build();
		}
		if ("skip".equals(schemaParams.get("installer"))) {
			return installMap.add("skip", "true").build();
		}
		installMap.add(schemaParams);
		
		// The validation-function and db-domain entries are added only when db-only is off; an
		// empty domain map adds nothing.
		if (!dbOnly) {
			Map<String, String> apexValidationFunc = checkValidationFunction(log, schemaParams);
			installMap.add(apexValidationFunc);
			Map<String, String> dbServiceNameSuffixMap = checkDbDomain(schemaParams);
			if (!dbServiceNameSuffixMap.isEmpty()) {
				installMap.add(dbServiceNameSuffixMap);
			}
		}
		// The public-user secret is resolved in every mode, but the public-user connection is
		// checked only when config-only is off.
		Map<String, String> pubSecretMap = publicUserSecret(console, log, conf, schemaParams, getCommandOptions(), false);
		Map<String, String> pubUserVerifyMap = configOnly ? Maps.empty() : verifyPublicUserConnection(console, log, schemaParams, pubSecretMap, false);
		
		Map<String, String> pubUserConnInfo = Immutables.maps().builder().add(pubSecretMap).add(pubUserVerifyMap).build();
		installMap.add(pubUserConnInfo);
		
		if ("skip".equals(schemaParams.get("installer"))) {
			return installMap.build();
		}
		
		// The log folder is optional: without a log-folder option, nothing is added.
		Map<String, String> logFolderMap = logFolderOption();
		installMap.add(logFolderMap);
		
		return installMap.build();
	}

	/**
	 * Builds the settings for an ADB install, where the connection comes from a wallet zip rather
	 * than host, TNS or URL options. The config folder is created if needed. The wallet, admin
	 * user and gateway user are required, and the runtime user must come from the options or the
	 * configuration, so any of these can abort with an exception before the setup call. The
	 * returned map starts from the setup result, not from the folder and pool maps.
	 */
	public Map<String, String> adbCmdOptions() throws Exception {
		
		displayAdbTitle();
		ImmutableMap.Builder<String, String>  adbMap = Immutables.maps().builder();
		
		Configuration conf = null;
		boolean createFolder = true;
		Map<String, String> configLocMap = configLocationOption(createFolder);
		Map<String, String> dbPoolMap = dbPoolOption();
		if ("folder.exists".equals(configLocMap.get("folder.status"))) {
			conf = getConfiguration(log, configLocMap.get("config"), dbPoolMap.get("db-pool"));
		}
		
		Map<String, String> walletInfoMap = walletZipInfo(conf);
		Map<String, String> adminUserMap = adminUserOption();
		Map<String, String> dbUserMap = dbUserOption(conf);
		Map<String, String> gatewayMap = gatewayUserOption(conf);
		
		// Start a new builder here to add the above options
		ImmutableMap.Builder<String, String> infoBldr = Immutables.maps().builder();
		infoBldr.add(configLocMap)
				.add(dbPoolMap)
				.add(walletInfoMap)
				.add(adminUserMap)
				.add(dbUserMap)
				.add(gatewayMap);
		Map<String, String> infoMap = infoBldr.build();
		
		Map<String, String> schemaParams = getSchemaParameters(infoMap);
		adbMap.add(schemaParams);
		
		// verifyAdbDatabaseUser is called once for the runtime user key "db.username" and once for
		// "gateway.user", each time against the setup result.
		Map<String, String> verifiedRuntimeUserMap = verifyAdbDatabaseUser(log, schemaParams, "db.username");
		adbMap.add(verifiedRuntimeUserMap);
		
		Map<String, String> verifiedGatewayUserMap = verifyAdbDatabaseUser(log, schemaParams, "gateway.user");
		adbMap.add(verifiedGatewayUserMap);
		
		Map<String, String> apexValidationFunc = checkValidationFunction(log, schemaParams);
		adbMap.add(apexValidationFunc);
		
		Map<String, String> dbServiceNameSuffixMap = checkDbDomain(schemaParams);
		if (!dbServiceNameSuffixMap.isEmpty()) {
			adbMap.add(dbServiceNameSuffixMap);
		}
		// Here "skip" only stops the log-folder step. Unlike the other flows, no "skip" entry is
		// added, and everything gathered so far is returned.
		if ("skip".equals(schemaParams.get("installer"))) {
			return adbMap.build();
		}
		
		Map<String, String> logFolderMap = logFolderOption();
		adbMap.add(logFolderMap);
		
		return adbMap.build();
	}
	
	/**
	 * Builds the settings for a repair. It follows the same folder, pool and admin-connection
	 * steps as install, but the folder is never created. No database-user, gateway, tablespace or
	 * public-user steps run.
	 */
	public Map<String, String> repairCmdOptions() throws Exception {
		
		displayRepairTitle();
		ImmutableMap.Builder<String, String>  repairMap = Immutables.maps().builder();
		
		Configuration conf = null;
		Map<String, String> configLocMap = configLocationOption(false);
		Map<String, String> dbPoolMap = dbPoolOption();
		if ("folder.exists".equals(configLocMap.get("folder.status"))) {
			conf = getConfiguration(log, configLocMap.get("config"), dbPoolMap.get("db-pool"));
		}
		repairMap.add(configLocMap).add(dbPoolMap);
		
		boolean bequeathConnect = Boolean.parseBoolean(getCommandOptions().get("bequeath-connect"));
		
		ImmutableMap.Builder<String, String> adminDbInfoBldr = Immutables.maps().builder();
		Map<String, String> adminConnInfoMap = adminDbConnInfo(conf);
		adminDbInfoBldr.add(adminConnInfoMap);
		if (bequeathConnect) {
			adminDbInfoBldr.add("bequeath-connect", String.valueOf(bequeathConnect));
			Map<String, String> extraConnInfoMap = checkConnInfo(adminConnInfoMap);
			adminDbInfoBldr.add(extraConnInfoMap);
		}else {
			Map<String, String> adminUserMap = adminUserOption();
			adminDbInfoBldr.add(adminUserMap);
		}
		
		Map<String, String> schemaParams = getSchemaParameters(adminDbInfoBldr.build());
		if (schemaParams == null) {
			return repairMap.add("skip", "true").build();
		}
		if ("skip".equals(schemaParams.get("installer"))) {
			return repairMap.add("skip", "true").build();
		}
		repairMap.add(schemaParams);
		
		Map<String, String> logFolderMap = logFolderOption();
		return repairMap.add(logFolderMap).build();
	}

	/**
	 * Builds the settings for an uninstall. It follows the repair flow, with the force option also
	 * placed in the map sent to the setup class.
	 */
	public Map<String, String> uninstallCmdOptions() throws Exception {
		
		displayUninstallTitle();
		ImmutableMap.Builder<String, String>  uninstallMap = Immutables.maps().builder();
		
		Configuration conf = null;
		Map<String, String> configLocMap = configLocationOption(false);
		Map<String, String> dbPoolMap = dbPoolOption();
		if ("folder.exists".equals(configLocMap.get("folder.status"))) {
			conf = getConfiguration(log, configLocMap.get("config"), dbPoolMap.get("db-pool"));
		}
		uninstallMap.add(configLocMap).add(dbPoolMap);

		boolean forceOption = Boolean.parseBoolean(getCommandOptions().get("force"));
		boolean bequeathConnect = Boolean.parseBoolean(getCommandOptions().get("bequeath-connect"));
		
		ImmutableMap.Builder<String, String> adminDbInfoBldr = Immutables.maps().builder();
		if (forceOption) {
			adminDbInfoBldr.add("force", String.valueOf(forceOption));
		}
		adminDbInfoBldr.add("force", getCommandOptions().get("force"));
		Map<String, String> adminConnInfoMap = adminDbConnInfo(conf);
		adminDbInfoBldr.add(adminConnInfoMap);
		if (bequeathConnect) {
			adminDbInfoBldr.add("bequeath-connect", String.valueOf(bequeathConnect));
			Map<String, String> extraConnInfoMap = checkConnInfo(adminConnInfoMap);
			adminDbInfoBldr.add(extraConnInfoMap);
		}else {
			Map<String, String> adminUserMap = adminUserOption();
			adminDbInfoBldr.add(adminUserMap);
		}
		
		Map<String, String> schemaParams = getSchemaParameters(adminDbInfoBldr.build());
		if (schemaParams == null) {
			return uninstallMap.add("skip", "true").build();
		}
		if ("skip".equals(schemaParams.get("installer"))) {
			return uninstallMap.add("skip", "true").build();
		}
		uninstallMap.add(schemaParams);
		
		Map<String, String> logFolderMap = logFolderOption();
		return uninstallMap.add(logFolderMap).build();
	}

	/**
	 * Logs the flow's title with the product name; the other three title methods differ only in
	 * the message key.
	 */
	private void displayAdbTitle() throws IOException {
		log.info(InstallCommandLineMessages.format("NONINTERACTIVE_ADB_TITLE", Version.INSTANCE.getProductName()));
	}
	
	private void displayInstallTitle() throws IOException {
		log.info(InstallCommandLineMessages.format("NONINTERACTIVE_INSTALL_TITLE", Version.INSTANCE.getProductName()));
	}
	
	private void displayRepairTitle() throws IOException {
		log.info(InstallCommandLineMessages.format("NONINTERACTIVE_REPAIR_TITLE", Version.INSTANCE.getProductName()));
	}
	
	private void displayUninstallTitle() throws IOException {
		log.info(InstallCommandLineMessages.format("NONINTERACTIVE_UNINSTALL_TITLE", Version.INSTANCE.getProductName()));
	}
	
	/**
	 * Used for connection settings; it resolves values exactly as getOptionOrConfValue does.
	 */
	private String getConnectionValue(Configuration conf, String optionKey, String settingKey) {
		return getOptionOrConfValue(conf, optionKey, settingKey);		
	}
	
	/**
	 * The command line wins whenever the option key is present, even with a null or empty value,
	 * so the configuration is read only when the key is absent. Example: options {"db-port": ""}
	 * with a configured db.port of 1521 give "", not "1521". Returns null when neither source has
	 * the value.
	 */
	private String getOptionOrConfValue(Configuration conf, String optionKey, String settingKey) {
		String value = null;
		// command line first
		if (getCommandOptions().containsKey(optionKey)) {
			value = getCommandOptions().get(optionKey);
		} else 	if (conf != null) {
			value = conf.get(settingKey);
		}
		return value;
	}
	
	/**
	 * Infers the connection type. Any command-line option group beats the configuration, and the
	 * groups are checked basic, then TNS, then custom URL, so --db-tns-alias together with
	 * --db-port yields "basic". Without such options, the configured db.connectionType is used. If
	 * that is empty, the type is inferred from which configured keys are non-empty, in the same
	 * order. Returns null when nothing matches.
	 */
	private String getConnectionType(Configuration conf) {
		String connType = null;
		Set<String> option = getCommandOptions().keySet();
		if (option.contains("db-hostname") || option.contains("db-port") || option.contains("db-servicename")
				|| option.contains("db-sid")) {
			connType = "basic";
		} else if (option.contains("db-tns-alias") || option.contains("db-tns-dir")) {
			connType = "tns";
		} else if (option.contains("db-custom-url")) {
			connType = "customurl";
		}
		if (connType == null &&conf != null) {
			connType = conf.get("db.connectionType");
			if (NullOrEmpty.nullOrEmpty(connType)) {
				if (!NullOrEmpty.nullOrEmpty(conf.get("db.hostname")) || !NullOrEmpty.nullOrEmpty(conf.get("db.port")) || !NullOrEmpty.nullOrEmpty(conf.get("db.servicename")) 
						|| !NullOrEmpty.nullOrEmpty(conf.get("db.sid"))) {
					connType = "basic";
				} else if (!NullOrEmpty.nullOrEmpty(conf.get("db.tnsAliasName")) || !NullOrEmpty.nullOrEmpty(conf.get("db.tnsDirectory"))) {
					connType = "tns";
				} else if (!NullOrEmpty.nullOrEmpty(conf.get("db.customURL"))) {
					connType = "customurl";
				}
			}
		}
		return connType;
	}
	
	private Map<String, String> getCommandOptions() {
		return cmdOptions;
	}

	/**
	 * Adds fixed product, schema, password and mode entries to the gathered map, and passes the
	 * result to the setup class chosen by installType. That class's result is returned as is. The
	 * exclude.user.public value is "FALSE". Any unlisted type returns an empty map.
	 */
	private Map<String, String> getSchemaParameters(Map<String, String> dbConnMap) throws Exception {
		ImmutableMap.Builder<String, String> connMap  = Immutables.maps().builder()
				.add(dbConnMap)
				.add("product.name", Version.INSTANCE.getProductName())
				.add("product.abbreviation", Version.INSTANCE.getProductAbbreviation())
				.add("product.version", Version.INSTANCE.getVersion())
				.add("schema.name", "ORDS_METADATA")
				// GENERATE will be converted to an appropriate password by the installer
				.add("ords.schema.password", "@" + Passwords.goingOut("<<GENERATE>>"))
				.add("exclude.user.public", "false".toUpperCase())
				.add("install.mode", "install.noninteractive");
		switch (installType) {
			case INSTALL:
				return InstallUpgradeSetup.builder(console, log).build().installUpgradeParameters(connMap.build());
			case INSTALL_ADB:
				return AdbSetup.builder(console, log).build().adbParameters(connMap.build(), true);
			case UNINSTALL:
				return UninstallSetup.builder(console, log).build().uninstallParameters(connMap.build());
			case INSTALL_REPAIR:
				return RepairSetup.builder(console, log).build().repairParameters(connMap.build());
	
			default:
				return Maps.empty();
		}
	}
	
	/**
	 * Resolves the connection type, merges any PDB options, and then builds the connection entries
	 * for that type. dbConnTypeOption already rejects a missing type, so the IOException branch is
	 * reached only by a configured db.connectionType other than basic, tns or customurl.
	 */
	private Map<String, String> adminDbConnInfo(Configuration conf) throws Exception {
		Map<String, String> dbConnTypeMap = dbConnTypeOption(conf);
		// include any pdb options
		Map<String, String> pdbMap = pdbOptions(getCommandOptions());
		ImmutableMap<String, String> adminUserConnType = Immutables.maps().builder()
				.add(dbConnTypeMap)
				.add(pdbMap)
				.build();
		String dbConnType = dbConnTypeMap.get("db.connectionType");
				
		if ("basic".equals(dbConnType)) {
			return basicConnSchemaInfo(adminUserConnType, conf);
		} else if ("tns".equals(dbConnType)) {
			return tnsConnSchemaInfo(adminUserConnType, conf);
		} else	if ("customurl".equals(dbConnType)) {
			return customUrlConnSchemaInfo(adminUserConnType, conf);
		} else {
			throw new IOException(InstallCommandLineMessages.format(("ERR_CONN_TYPE_UNKNOWN"), dbConnType));
		}
		
	}	
	
	/**
	 * Both the sys.user and sys.password keys must be present; their values are passed through
	 * unchecked. Otherwise the error text is chosen by installType, and UNINSTALL, any unlisted
	 * type or a null type all get the uninstall message.
	 */
	private Map<String, String> adminUserOption() throws IOException {
		// Administrator user/password available for authentication
		if (getCommandOptions().containsKey("sys.user") && getCommandOptions().containsKey("sys.password")) {
			return Immutables.maps().builder()
					.add("sys.user", getCommandOptions().get("sys.user"))
					.add("sys.password", getCommandOptions().get("sys.password"))
					.build();
		} 
		String msgId = installType == InstallType.INSTALL ? "ERR_ADMIN_PWD_INSTALL"
				: installType == InstallType.INSTALL_REPAIR ? "ERR_ADMIN_PWD_REPAIR"
						: installType == InstallType.INSTALL_ADB ? "ERR_ADMIN_PWD_ADB"
								: "ERR_ADMIN_PWD_UNINSTALL";
		throw new InstallerException(InstallCommandLineMessages.getString(msgId));
	}

	/**
	 * Resolves the ADB runtime user. Non-empty user and password options are returned as given.
	 * With no user option, the configured db.username is required, must pass
	 * validCustManagedOrdsUser, and is paired with a password from generateEncryptPassword. A user
	 * option without a password matches neither branch and yields an empty map.
	 */
	private Map<String, String> dbUserOption(Configuration conf) throws Exception {
		ImmutableMap.Builder<String, String> userMap = Immutables.maps().builder();
		
		String dbUserName = getCommandOptions().get("db.username");
		String dbPassword = getCommandOptions().get("db.password");
		
		if (!NullOrEmpty.nullOrEmpty(dbUserName) && !NullOrEmpty.nullOrEmpty(dbPassword)) {
			return Immutables.maps().builder()
					.add("db.username", dbUserName)
					.add("db.password", dbPassword)
					.build();
		}
		
		// if the dbUserName is not provided for the adb wallet, then we are going to
		// look for it in the configuration file, otherwise it will not be available
		if (NullOrEmpty.nullOrEmpty(dbUserName)) {
			String userSetting = conf == null ? null : conf.get("db.username");
			if (NullOrEmpty.nullOrEmpty(userSetting)) {
				throw new InstallerException(InstallCommandLineMessages.format("ERR_ADB_RUNTIME_MISSING"));
			}
			if (!validCustManagedOrdsUser(userSetting)) {
				throw new InstallerException(InstallCommandLineMessages.format("ERR_ADB_INVALID_DB_USER", userSetting));
			}
			
			String encryptedPassword = generateEncryptPassword(userSetting);
			userMap.add("db.username", userSetting)
					.add("db.password", encryptedPassword);
		} 
		return userMap.build();
	}

	/**
	 * Both the gateway-user and gateway.password options must be non-empty. The user is checked
	 * first, so when both are missing the missing-gateway error is the one reported. The
	 * configuration is not consulted.
	 */
	private Map<String, String> gatewayUserOption(Configuration conf) throws IOException {
		
		ImmutableMap.Builder<String, String> userMap = Immutables.maps().builder();
		
		String gatewayUser = getCommandOptions().get("gateway-user");
		String gatewayPassword = getCommandOptions().get("gateway.password");

		if (!NullOrEmpty.nullOrEmpty(gatewayUser) && !NullOrEmpty.nullOrEmpty(gatewayPassword)) {
			return Immutables.maps().builder()
					.add("gateway.user", gatewayUser)
					.add("gateway.password", gatewayPassword)
					.build();
		}
		
		if (NullOrEmpty.nullOrEmpty(gatewayUser)) {
			throw new InstallerException(InstallCommandLineMessages.getString("ERR_ADB_GATEWAY_MISSING"));
		}
		if (NullOrEmpty.nullOrEmpty(gatewayPassword)) {
			throw new InstallerException(InstallCommandLineMessages.getString("ERR_GATEWAY_PWD_REQUIRED"));
		}
		
		return userMap.build();
	}

	/**
	 * Gathers the host, port and service name or SID, and reports every missing value in one
	 * exception. Each missing item adds a line, and ERR_MISSING_CONN_INFO closes the message.
	 */
	private Map<String, String> basicConnSchemaInfo(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {
		StringBuilder sb = new StringBuilder();
		String host = getConnectionValue(conf, "db-hostname", "db.hostname");
		String port = getConnectionValue(conf, "db-port", "db.port");
		String sid = null;
		// Service/SID precedence is --db-servicename, then --db-sid, then the configured
		// db.servicename, then the configured db.sid. The configuration is read only when both
		// options are absent, so --db-sid alone blocks a configured service name.
		String serviceName = getCommandOptions().get("db-servicename"); 
		if (serviceName == null) {
			sid = getCommandOptions().get("db-sid");
			if (sid == null && conf != null) {
				serviceName = conf.get("db.servicename");
				if (serviceName == null) {
					sid = conf.get("db.sid");
				}
			}
		}
		if (NullOrEmpty.nullOrEmpty(host)) {
			sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT", "db-hostname")).append(NEW_LINE);
		}
		if (NullOrEmpty.nullOrEmpty(port)) {
			sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT", "db-port")).append(NEW_LINE);
		}
		if (NullOrEmpty.nullOrEmpty(serviceName) && NullOrEmpty.nullOrEmpty(sid)) {
			sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT2", "db-servicename",  "db-sid")).append(NEW_LINE);
		}
		if (sb.length() > 0) {
			sb.append(InstallCommandLineMessages.getString("ERR_MISSING_CONN_INFO"));
			throw new InstallerException(sb.toString());
		}
		ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);
		connInfoMap.add("db.hostname", host);
		connInfoMap.add("db.port", port);
		// The lookup above leaves at most one of the two non-null. The service name is stored when
		// it is non-empty; otherwise the SID is stored.
		if (!NullOrEmpty.nullOrEmpty(serviceName)) {
			connInfoMap.add("db.servicename", serviceName);
		} else {
			connInfoMap.add("db.sid", sid);
		}
		return connInfoMap.build();
	}
	
	/**
	 * Passes the config option, which is null when absent, to the inherited getFolder with the
	 * create flag. The result, including its folder.status entry, is copied into an immutable map.
	 */
	private Map<String, String> configLocationOption(boolean create) throws IOException {
		String configLoc = getCommandOptions().get("config");
		Map<String, String> configMap = getFolder(log, configLoc, "config", create);
		return Immutables.maps().builder().add(configMap).build();
	}

	/**
	 * The custom URL is taken from the option or the configuration without any check, so it may be
	 * null here.
	 */
	private Map<String, String> customUrlConnSchemaInfo(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {
		ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);
		String customUrl  = getConnectionValue(conf, "db-custom-url", "db.customURL");
		connInfoMap.add("db.customURL", customUrl);
		return connInfoMap.build();
	}

	/**
	 * A null or empty inferred type becomes an ERR_MISSING_CONN_INFO exception; any other type is
	 * wrapped under db.connectionType.
	 */
	private Map<String, String> dbConnTypeOption(Configuration conf) throws IOException {
		String dbConnType = getConnectionType(conf);
		if (NullOrEmpty.nullOrEmpty(dbConnType)) {
			throw new InstallerException(InstallCommandLineMessages.getString("ERR_MISSING_CONN_INFO"));
		}
		return Immutables.maps().builder().add("db.connectionType", dbConnType).build();
	}

	// user can specify the 'db-pool' name via command line
	private Map<String, String> dbPoolOption() throws IOException {
		// An explicit "default" is rejected. An absent or empty name becomes "default" and skips
		// validation. Any other name must pass Validator.isValidDBPool. Example: no option gives
		// db-pool=default, while --db-pool default throws IllegalArgumentException.
		String poolName = getCommandOptions().get("db-pool");
		if ("default".equals(poolName)) {
			throw new IllegalArgumentException(InstallCommandLineMessages.getString("ERR_DB_POOL_DEFAULT_NAME"));
		}
		String dbPool = NullOrEmpty.nullOrEmpty(poolName) ? "default" : poolName;
		if (!"default".equals(dbPool)) {
			Validator.ValidateRespond resp = Validator.isValidDBPool(dbPool);
			if (!resp.isValid()) {
				throw new IllegalArgumentException(resp.getMessage());
			}
		}
		return Immutables.maps().builder().add("db-pool", dbPool).build();
	}

	/**
	 * Resolves the wallet zip and the service alias to connect with. The path comes from the
	 * wallet option or the configured db.wallet.zip.path, and is stored in its normalized absolute
	 * form after existence and readability checks. The service name likewise comes from the option
	 * first and the configuration second.
	 */
	private Map<String, String> walletZipInfo(Configuration conf) throws Exception {
		String walletZip = getOptionOrConfValue(conf, "wallet", "db.wallet.zip.path");
		if (NullOrEmpty.nullOrEmpty(walletZip)) {
			throw new InstallerException(InstallCommandLineMessages.getString("ERR_WALLET_ZIP_PATH_MISSING"));
		}
		Path walletZipPath = Paths.get(walletZip).normalize().toAbsolutePath();
		if (!Files.exists(walletZipPath)) {
			throw new InstallerException(InstallCommandLineMessages.format("INFO_FILE_NOT_EXIST", walletZipPath.toString()));
		}
		if (!Files.isReadable(walletZipPath)) {
			throw new IOException(InstallCommandLineMessages.format("ERR_WALLET_ZIP_UNREADABLE", walletZipPath.toString()));
		}
		// if wallet service name is provided on the command line, then use, otherwise access the configuration file
		String walletService = getOptionOrConfValue(conf, "wallet-service-name", "db.wallet.zip.service");
		// next, have to inspect the tns entries for the provided wallet
		TNSNames tnsNames = null;
		// try-with-resources closes the stream once the archive is read; only its TNS names are
		// kept.
		try (InputStream content = Files.inputStream(walletZipPath)) {
			// look up the tnsnames.ora entries in wallet archive
			OracleWalletArchive walletArchive = OracleWalletArchive.read(content);
			tnsNames = walletArchive.getTNSNames();
		}
		// A wallet without TNS entries is an error before any alias is chosen or checked.
		if (tnsNames.isEmpty()) {
			throw new IOException(InstallCommandLineMessages.format("ERR_WALLET_ZIP_TNS_ENTRIES_MISSING", walletZipPath.toString()));
		} else if (NullOrEmpty.nullOrEmpty(walletService)) {
			String defaultTNSAliasLow = null;
			for (String alias : tnsNames.nsNames()) {
				if (alias.toUpperCase().endsWith("_LOW")) {
					defaultTNSAliasLow = alias;
					break;
				}
			}
			if (defaultTNSAliasLow == null) {
				throw new InstallerException(InstallCommandLineMessages.getString("ERR_WALLET_ZIP_SERVICE_MISSING"));
			}
			walletService = defaultTNSAliasLow;
		} else {
			// Check that the wallet.zip.service is valid from the provided wallet.zip
			TNSEntry tnsEntry = tnsNames.getTNSEntry(walletService);
			if (tnsEntry == null) {
				throw new InstallerException(InstallCommandLineMessages.format("ERR_WALLET_TNS_ENTRY_NOT_FOUND", walletService, walletZipPath.toString()));
			}
		}
		return Immutables.maps().builder()
				.add("db.wallet.zip.path", walletZipPath.toString())
				.add("db.wallet.zip.service", walletService)
				.build();
	}

	private Map<String, String> logFolderOption() throws IOException {
		// log folder is not used by all commands
		String logFolder = getCommandOptions().get("log-folder");
		//  the log folder can be empty, if we do not desire to set it.
		if (NullOrEmpty.nullOrEmpty(logFolder)) {
			// Returning an empty map here means no folder is resolved or created.
			return Maps.empty();
		}
		// A non-empty log folder is created if needed and stored under log.folder.
		Map<String, String> logFolderMap = getFolder(log, logFolder, "log.folder", true);
		return Immutables.maps().builder().add(logFolderMap).build();
	}

	/**
	 * The alias and directory come from the option or the configuration, and missing values are
	 * reported together, as in basicConnSchemaInfo. The folder check runs before the alias check,
	 * and both must pass before the map is built.
	 */
	private Map<String, String> tnsConnSchemaInfo(Map<String, String> userConnTypeMap, Configuration conf) throws Exception {
		ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder().add(userConnTypeMap);
		String tnsAlias = getConnectionValue(conf, "db-tns-alias", "db.tnsAliasName");
		String tnsDir = getConnectionValue(conf, "db-tns-dir", "db.tnsDirectory");
		StringBuilder sb = new StringBuilder();
		if (NullOrEmpty.nullOrEmpty(tnsAlias)) {
			sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT", "db-tns-alias")).append(NEW_LINE);
		}
		if (NullOrEmpty.nullOrEmpty(tnsDir)) {
			sb.append(InstallCommandLineMessages.format("ERR_MISSING_ARGUMENT", "db-tns-dir")).append(NEW_LINE);
		}
		if (sb.length() > 0) {
			sb.append(InstallCommandLineMessages.getString("ERR_MISSING_CONN_INFO"));
			throw new InstallerException(sb.toString());
		}
		verifyTnsFolder(tnsDir);
		verifyAliasName(tnsDir, tnsAlias);
		connInfoMap.add("db.tnsAliasName", tnsAlias)
				   .add("db.tnsDirectory", tnsDir);
		return connInfoMap.build();
	}

	/**
	 * Delegates to the inherited databaseUser with this console, this log and the raw options,
	 * passing false as the last argument.
	 */
	private Map<String, String> getDatabaseUser(Map<String, String> connInfo, Configuration conf) throws Exception {
		return databaseUser(console, log, connInfo, conf, getCommandOptions(), false);
	}

	/**
	 * Same delegation for the gateway step, which also receives the config location and pool name
	 * that were read from installMap.
	 */
	private Map<String, String> getPlSqlGateway(Map<String, String> connInfo, Configuration conf, String configLoc, String dbPool) throws Exception {
		return plSqlGateway(console, log, connInfo, conf, configLoc, dbPool, getCommandOptions(), false);
	}

	/**
	 * Copies only the non-empty tablespace options, keeping the option names as keys; with none
	 * given, the map is empty.
	 */
	private Map<String, String> tablespaceOptions() {
		ImmutableMap.Builder<String, String> tbsBldr = Immutables.maps().builder();
		// one, two, or all four values can be provided.
		String schemaPermTbs = getCommandOptions().get("schema-tablespace");
		if (!NullOrEmpty.nullOrEmpty(schemaPermTbs)) {
			tbsBldr.add("schema-tablespace", schemaPermTbs);
		}
		String schemaTempTbs = getCommandOptions().get("schema-temp-tablespace");
		if (!NullOrEmpty.nullOrEmpty(schemaTempTbs)) {
			tbsBldr.add("schema-temp-tablespace", schemaTempTbs);
		}
		String proxyPermTbs = getCommandOptions().get("proxy-user-tablespace");
		if (!NullOrEmpty.nullOrEmpty(proxyPermTbs)) {
			tbsBldr.add("proxy-user-tablespace", proxyPermTbs);
		}
		String proxyTempTbs = getCommandOptions().get("proxy-user-temp-tablespace");
		if (!NullOrEmpty.nullOrEmpty(proxyTempTbs)) {
			tbsBldr.add("proxy-user-temp-tablespace", proxyTempTbs);
		}
		return tbsBldr.build();
	}

	/**
	 * Called only for bequeath connections. For TNS it adds what tnsDetails returns for the alias
	 * and directory, and for a custom URL what customUrlDetails returns. Basic or any other type
	 * adds nothing.
	 */
	private Map<String, String> checkConnInfo(Map<String, String> adminConnInfoMap) throws IOException {
		ImmutableMap.Builder<String, String> extraParams = Immutables.maps().builder();
		String connType = adminConnInfoMap.get("db.connectionType");
		if ("tns".equals(connType)) {
			String tnsAlias = adminConnInfoMap.get("db.tnsAliasName");
			String tnsDir = adminConnInfoMap.get("db.tnsDirectory");
    		Map<String, String> tnsInfo = InteractiveTnsConn.tnsDetails(tnsAlias,tnsDir, true);
    		extraParams.add(tnsInfo);
		} else if("customurl".equals(connType)){
			String customUrl = adminConnInfoMap.get("db.customURL");
			Map<String, String> customUrlInfo = InteractiveCustomUrlConn.customUrlDetails(customUrl);
			extraParams.add(customUrlInfo);
		}
		return extraParams.build();
	}
	
	/**
	 * Begin point of Builder.
	 * 
	 * @param console Installer command console
	 * @param log Installer {@link Log} 
	 * @return new Builder with the required parameters
	 * @throws IOException if the console is missing
	 */
	public static Builder builder(CommandConsole console, Log log) throws IOException {
		// Only the console is required; a null log is accepted here.
		if (console == null) {
			throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
		}
		return new Builder(console, log);
	}
	
	/**
	 * Collects the console, log, options and install type; cmdOptions and installType may be set
	 * in any order before build().
	 */
	public static class Builder {
		
		private final CommandConsole console;
		private final Log log;
		private Map<String, String> cmdOptions;
		private InstallType installType;
		
		Builder(CommandConsole console, Log log) {
			this.console = console;
			this.log = log;
		}
		
		public InstallNonInteractive build() {
			// Unset options become an empty map, so later lookups never hit a null map.
			// installType is passed on even if it was never set.
			if (cmdOptions == null) {
				cmdOptions = Maps.empty();
			}
			return new InstallNonInteractive(console, log, cmdOptions, installType);
		}
		
		public Builder cmdOptions(Map<String, String> settings) {
			// Keeps a reference to the given map, not a copy, so if that map is mutable, later
			// changes to it are seen by the built instance.
			this.cmdOptions = settings;
			return this;
		}
		
		public Builder installType(InstallType installType) {
			this.installType = installType;
			return this;
		}
	}
	
}
