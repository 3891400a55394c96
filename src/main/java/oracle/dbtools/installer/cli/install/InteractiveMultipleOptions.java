package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.plugin.SDWProvider;
import oracle.dbtools.installer.plugin.StandalonePromptsProvider;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

import org.fusesource.jansi.Ansi;
import org.fusesource.jansi.AnsiConsole;

/**
 * Allows user to change settings in multiple options. 
 */
public class InteractiveMultipleOptions extends BaseInteractive {
	
	/**
	 * Starts as origParams and is replaced by schemaParameters whenever the connection changes.
	 */
	private Map<String, String> installParams;
	
	/**
	 * Set once per multipleSettingsOptions call.
	 */
	private boolean isDirectGatewayMode;
	
	/**
	 * The command line options.
	 */
	private final Map<String, String> cmdOptions;

	/**
	 * The configuration
	 */
	private final Configuration conf;

	/**
	 * True if this is a configuration only operation.
	 */
	private final boolean configOnly;

	/**
	 * The command console
	 */
	private final CommandConsole console;

	/**
	 * True if this is a database only operation.
	 */
	private final boolean dbOnly;

	/**
	 * Original values being sent in when opening wizard.
	 */
	private final Map<String, String> origParams;

	/**
	 * The installation type
	 */
	private final InstallType installType;

	/**
	 * The log.
	 */
	private final Log log;
	
	/**
	 * SDW Provider
	 */
	private final SDWProvider sdwProvider;
	
	/**
	 * Standalone Prompts Provider
	 */
	private final StandalonePromptsProvider standalonePromptsProvider;
	
	/**
	 * Only configure the "standalone" option
	 */
	private final boolean configureStandaloneOnly;

	/**
	 * Standalone SSL certificate type setting
	 */
	private static final String STANDALONE_CERT_TYPE = "standalone.certificate.type";

	/**
	 * Standalone SSL SSL CERT value
	 */
	private static final String STANDALONE_CERT_SSL = "ssl";

	/**
	 * Standalone SSL Self-Signed value
	 */
	private static final String STANDALONE_CERT_SELF_SIGNED = "self-signed";

	/**
	 * Standalone HTTP protocol setting
	 */
	private static final String STANDALONE_HTTP = "HTTP";

	/**
	 * Standalone HTTPS protocol setting
	 */
	private static final String STANDALONE_HTTPS = "HTTPS";

	/**
	 * Processing within Options classes, ask user about the standalone PROTOCOL
	 */
	private static final String STANDALONE_PROTOCOL = "standalone.protocol";

	/**
	 * Key naming the option selected for update
	 */
	private static final String UPDATE_KEY = "update.key";

	/**
	 * Feature type for the SDW feature
	 */
	private static final String OPTION_FEATURE_SDW = "option.feature.sdw";

	/**
	 * Feature type for REST enabled Sql together with DbAPI
	 */
	private static final String OPTION_FEATURE_REST_ENABLED_SQL_DBAPI = "option.feature.restEnabledSql.dbapi";

	/**
	 * Feature type for REST enabled Sql
	 */
	private static final String OPTION_FEATURE_REST_ENABLED_SQL = "option.feature.restEnabledSql";

	/**
	 * Feature type for DbAPI feature
	 */
	private static final String OPTION_FEATURE_DBAPI = "option.feature.dbapi";

	/**
	 * Feature type for No features
	 */
	private static final String OPTION_FEATURE_NONE = "option.feature.none";

	/**
	 * Constructor initializes the class
	 * 
	 * @param console
	 * @param log
	 * @param sdwProvider
	 * @param standalonePromptsProvider
	 * @param cmdOptions
	 * @param conf
	 * @param installType
	 * @param origParams
	 */
	public InteractiveMultipleOptions(CommandConsole console, Log log, SDWProvider sdwProvider, StandalonePromptsProvider standalonePromptsProvider, 
			Map<String, String> cmdOptions, Configuration conf, InstallType installType, Map<String, String> origParams) {		
		this.console = console;
		this.log = log;
		this.sdwProvider = sdwProvider;
		this.standalonePromptsProvider = standalonePromptsProvider;
		this.cmdOptions = cmdOptions;
		this.conf = conf;
		this.installType = installType;
		this.origParams = origParams;
		// cmdOptions must not be null here; the Builder substitutes an empty map.
		this.dbOnly = cmdOptions.containsKey("db-only");
		this.configOnly = cmdOptions.containsKey("config-only");
		// config-only also implies configuring standalone only, which selects a different
		// standalone mode message.
		configureStandaloneOnly = cmdOptions.containsKey("useOracleHome") || configOnly;
	}
	
	/**
	 * Display all the options, including connection, features, runtime password, tablespaces, protocol. 
	 * Then allows user to choose an option to update or all options for a series of steps to change 
	 * individual settings, along with the ability to accept or quit this part of the wizard. 
	 * Updates connection details if they have changed 
	 * (feature, runtime password, tablespace and protocol details are updated from with the wizard). 
	 * @return Map<String, String> of all the options which are part of the multiple options prompt 
	 * @throws Exception  
	 */
	public Map<String, String> multipleSettingsOptions() throws Exception {
		ImmutableMap.Builder<String, String> allSettingsMap = Immutables.maps().builder();
		// A db-only run gets no wizard and an empty map.
		if (dbOnly) {
			log.fine("Multiple settings options are not available for ORDS upgrade.");
			return Maps.empty();
		}
		
		lookValues(origParams, "Starting... origParams");			
		// installParams starts as the caller's map and is replaced, not modified, when the
		// connection changes.
		installParams = origParams;
		// Gateway mode is evaluated once here. Later changes to installParams inside the wizard do
		// not show or hide the features option.
		isDirectGatewayMode = directGatewayMode();
		Map<String, String> settingsMap = getAllSettings();
		allSettingsMap.add(settingsMap);
		
		return allSettingsMap.build();
	}
	
	/**
	 * Retrieve from ConfFile and return immutable map of basic connection configurations
	 * @return connection details as Map
	 */
	private Map<String, String> basicConnConfig() {
		ImmutableMap.Builder<String, String> basicConnMap = Immutables.maps().builder();
		String host = getConfValue("db.hostname");
		String port = getConfValue("db.port");
		String serviceName = getConfValue("db.servicename");
		String sid = getConfValue("db.sid");
		basicConnMap
			.add("db.hostname", host)
			.add("db.port", port);
		// Only one of service name and SID is carried, and a non-empty service name hides the SID.
		if (!NullOrEmpty.nullOrEmpty(serviceName)) {
			basicConnMap.add("db.servicename", serviceName);
		} else {
			basicConnMap.add("db.sid", sid);
		}
		return basicConnMap.build();
	}

	/**
	 * Produce a map to store the new basic connection values while modifying 
	 * connection settings. These values will remain in effect until changed or 
	 * quitting prompt. Process the values to pull out only the basic connection stings.
	 * @param paramsMap Map of all basic connection settings
	 * @return Map of basic connection settings
	 */
	private Map<String, String> basicConnInfo(Map<String, String> paramsMap) {
		return InteractiveConnectionDetails.basicConnInfo(paramsMap);
	}

	
	/**
	 * Set string in blue
	 * @param string
	 * @return string	
	 */
	private String blue(final String string) {
		return Ansi.ansi().bold().fg(org.fusesource.jansi.Ansi.Color.BLUE).format(string).reset().toString();
	}
	
	/**
	 * Set string in bold
	 * @param string
	 * @return string	
	 */
	private String bold(final String string) {
		return Ansi.ansi().bold().format(string).reset().toString();
	}
	
	/**
	 * Retrieve from ConfFile and return immutable map of connection configurations
	 * @param paramsMap Map of all paramaters
	 * @return connection details as Map
	 */
	private Map<String, String> connectionInfoConfig(Map<String, String> paramsMap) {
		ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder();
		String connType = connectionTypeConfig();
		Map<String, String> connInfo = null;
		if ("basic".equals(connType)) {
			connInfo = basicConnConfig();
		} else if ("tns".equals(connType)) {
			connInfo = tnsConnConfig();
		} else if ("customurl".equals(connType)) {
			connInfo = customUrlConnConfig();
		}	
		connInfoMap.add("db.connectionType", connType)
			.add(connInfo);
		String adminUser = paramsMap.get("sys.user");
		if (adminUser != null) {
			connInfoMap.add("sys.user", adminUser);
		}
		return connInfoMap.build();
	}
	
	/**
	 * Produce a map to store the new connection values while modifying 
	 * settings. These values will remain in effect until changed or 
	 * quitting prompt. Process the values to pull out only the connection stings.
	 * @param paramsMap Map of all connection settings
	 * @return Map of connection settings
	 */
	private Map<String, String> connectionInfo(Map<String, String> paramsMap) {
		return InteractiveConnectionDetails.connectionInfo(paramsMap);
	}

	/**
	 * The connection type - basic, custom or tns.
	 *
	 * @param paramsMap the parameters
	 * @return the basic, custom or tns
	 */
	private String connectionType(Map<String, String> paramsMap) {
		return InteractiveConnectionDetails.connectionType(paramsMap);
	}
	
	/**
	 * Return either 'basic', 'custom' or tns connection type
	 * @return connection type
	 */
	private String connectionTypeConfig() {
		String connType = getConfValue("db.connectionType");

		// An explicit db.connectionType wins. Otherwise any basic field makes it basic. With none,
		// a TNS alias or directory makes it tns, then a custom URL makes it customurl. With
		// nothing set, including a null configuration, it falls back to basic.
		if (connType == null) {
			if (getConfValue("db.hostname") == null && getConfValue("db.port") == null
					&& getConfValue("db.servicename") == null && getConfValue("db.sid") == null) {
				if (getConfValue("db.tnsAliasName") != null || getConfValue("db.tnsDirectory") != null) {
					connType = "tns";
				} else if (getConfValue("db.customURL") != null) {
					connType = "customurl";
				} else { // basic
					connType = "basic";
				}
			} else {
				connType = "basic";
			}
		}

		return connType;
	}
	
	/**
	 * Retrieve from ConfFile and return immutable map of customur connection configurations
	 * @return connection details as Map
	 */
	private Map<String, String> customUrlConnConfig() {
		ImmutableMap.Builder<String, String> customConnMap = Immutables.maps().builder();
		String customUrl = getConfValue("db.customURL");
		customConnMap.add("db.customURL", customUrl);
		return customConnMap.build();
	}
	
	/**
	 * Produce a map to store the new custom URL connection values while modifying 
	 * connection settings. These values will remain in effect until changed or 
	 * quitting prompt. Process the values to pull out only the custom URL connection stings.
	 * @param paramsMap Map of all custom URL connection settings
	 * @return Map of custom URL connection settings
	 */
	private Map<String, String> customUrlConnInfo(Map<String, String> paramsMap) {
		return InteractiveConnectionDetails.customUrlConnInfo(paramsMap);
	}
	
	/**
	 * Create a TranslatableMessage description for basic connection string.
	 * 
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return basic connection string message	
	 */
	private TranslatableMessage descriptionBasicConn(Map<String, String> defaultValues, 
					Map<String, String> originalValues, Map<String, String> updatedValues) {
		String hostPortSrvcName = formatHostPortServiceName(updatedValues);
		 String displayHostPortSrvdName = hostPortSrvcName;
		 TranslatableMessage optionDescrip = InstallCommandLineMessages.from("OPT_CONN_BASIC", displayHostPortSrvdName);
		 return optionDescrip;
	}
	
	/**
	 * Create a TranslatableMessage description for connection type string.
	 * 
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return connection type	
	 */
	private TranslatableMessage descriptionConnType(Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		String connType = connectionType(updatedValues);
		String connTypeName = null;
		// A null type is labelled basic, matching the fallback in connectionTypeConfig.
		if (connType != null) {
			if ("basic".equals(connType)) {
				connTypeName = InstallCommandLineMessages.get("VALUE_CONN_BASIC");
			} else if ("tns".equals(connType)) {
				connTypeName = InstallCommandLineMessages.get("VALUE_CONN_TNS");
			} else if ("customurl".equals(connType)) {
				connTypeName = InstallCommandLineMessages.get("VALUE_CONN_CUSTOMURL");
			}
		} else { // basic
			connTypeName = InstallCommandLineMessages.get("VALUE_CONN_BASIC");
		}	
		TranslatableMessage descrip = InstallCommandLineMessages.from("OPT_CONN_TYPE", connTypeName);
		return descrip;
	}
	
	/**
	 * Create a TranslatableMessage description for custom URL type string.
	 * 
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return connection type	
	 */
	private TranslatableMessage descriptionCustomUrlConn(Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		String customUrl = formatCustomUrl(updatedValues);
		String displayCustomUrl = customUrl;
		TranslatableMessage optionDescrip = InstallCommandLineMessages.from("OPT_CONN_CUSTOMURL", displayCustomUrl);		
		return optionDescrip;
	}
	
	/**
	 * Create a TranslatableMessage description for database/temp string.
	 * 
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return tablespace database/temp tablespace	
	 */
	private TranslatableMessage descriptionTablespace(Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		String displayTbsData = colorCodeValue(defaultValues.get("user.tablespace.default"), originalValues.get("user.tablespace.default"), updatedValues.get("user.tablespace.default"));
		String displayTbsTemp = colorCodeValue(defaultValues.get("user.tablespace.temp"), originalValues.get("user.tablespace.temp"), updatedValues.get("user.tablespace.temp"));
		TranslatableMessage optionDescrip = InstallCommandLineMessages.from("OPT_TABLESPACES", displayTbsData, displayTbsTemp);
		return optionDescrip;
	}
	
	/**
	 * Check the basic values and return correct color coded string
	 * @param defValue default value
	 * @param origValue original Value
	 * @param updatedValue updated Value
	 * @return color coded string
	 */
	private String colorCodeValue(String defValue, String origValue, String updatedValue) {
		return colorCodeValue(defValue, origValue, updatedValue, updatedValue);
	}
	
	/**
	 * Check a string with values and return correct color coded string
	 * @param defValue default value
	 * @param origValue original Value
	 * @param updatedValue updated Value
	 * @param value string to be colour coded
	 * @return color coded string
	 */
	private String colorCodeValue(String defValue, String origValue, String updatedValue, String value) {
		// A null display value renders as an empty string, so an unset option shows blank rather
		// than "null".
		if (value == null) {
			return "";
		}
		
		String val = value;
		// Blue wins over bold: a value equal to its default is blue even when it also differs from
		// the original. Default "8080", original "9090", updated "8080" gives blue. Default null,
		// original "9090", updated "8443" gives bold. All three "9090" with no default stays
		// plain.
		if (defValue != null && defValue.equals(updatedValue)){
			val = blue(value);
		} else if (origValue == null || (origValue != null && !origValue.equals(updatedValue))) {
			val = bold(value);
		} 
		return val;
	}
	
	/**
	 * Create a TranslatableMessage description for tns connection string.
	 * 
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return tns connection string message	
	 */
	private TranslatableMessage descriptionTnsConn(Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		String tnsAliasAndDir = formatTnsAliasAndDir(updatedValues);
		String displayTnsAliasAndDir = tnsAliasAndDir;
		TranslatableMessage optionDescrip = InstallCommandLineMessages.from("OPT_CONN_TNS", displayTnsAliasAndDir);
		return optionDescrip;
	}
	
	/**
	 * Retrieve from ConfFile and return immutable map of features
	 * @return connection details as Map
	 */
	private Map<String, String> featuresConfig() {
		ImmutableMap.Builder<String, String> featuresMap = Immutables.maps().builder();
		String sdwFeature = getConfValue("feature.sdw");
		String dbAPI = getConfValue("database.api.enabled");
		String restSQLActive = getConfValue("restEnabledSql.active");
		 
		featuresMap
			.add("feature.sdw", sdwFeature)
			.add("database.api.enabled", dbAPI)
			.add("restEnabledSql.active", restSQLActive);
		return featuresMap.build();
	}
	
	/**
	 * Produce a map to store the Features values while running 
	 * installing / updating. These values will remain in effect until changed or 
	 * quitting prompt. Process the values to pull out the feature settings
	 * @param paramsMap Map of all paramaters
	 * @return Map of feature settings
	 */
	private Map<String, String> featuresInfo(Map<String, String> paramsMap) {
		ImmutableMap.Builder<String, String> featuresMap = Immutables.maps().builder();
		// Returns empty unless at least one feature key is present. When any is, all three are
		// carried together.
		if (paramsMap.containsKey("feature.sdw") || paramsMap.containsKey("database.api.enabled") || paramsMap.containsKey("restEnabledSql.active")) {
			String sdwFeature = paramsMap.get("feature.sdw");
			String dbAPI = paramsMap.get("database.api.enabled");
			String restSQLActive = paramsMap.get("restEnabledSql.active");
			featuresMap.add("feature.sdw", sdwFeature)
				.add("database.api.enabled", dbAPI)
				.add("restEnabledSql.active", restSQLActive);
		}
		
		return featuresMap.build();
	}

	/**
	 * Returns "CUSTOM_URL=" + DBCustomURL
	 *
	 * @param paramsMap the parameters
	 * @return the string
	 */
	private String formatCustomUrl(Map<String, String> paramsMap) {
		String customurl = paramsMap.get("db.customURL");
		StringBuilder sb = new StringBuilder(20);
		sb.append("CUSTOM_URL=").append(customurl);
		return sb.toString();
	}
	
	/**
	 * Returns "HOST=" + DBHostName + " PORT=" + DBPort + " SERVICE_NAME=" or " SID=" + serviceNameOrSid
	 *
	 * @param paramsMap the parameters
	 * @return the string
	 */
	private String formatHostPortServiceName(Map<String, String> paramsMap) {
		String host = paramsMap.get("db.hostname");
		String port = paramsMap.get("db.port");
		String serviceName = paramsMap.get("db.servicename");
		String sid = paramsMap.get("db.sid");
		// Service name is preferred over SID. With neither, the label stays SERVICE_NAME and the
		// value is "UNKNOWN". Host db1, port 1521, sid ORCL gives "HOST=db1 PORT=1521 SID=ORCL". A
		// null host or port is appended as "null".
		String serviceNameOrSid = !NullOrEmpty.nullOrEmpty(serviceName) ? serviceName : !NullOrEmpty.nullOrEmpty(sid) ? sid : "UNKNOWN";
		String labelServiceNameOrSid = !NullOrEmpty.nullOrEmpty(serviceName) ? " SERVICE_NAME=" : !NullOrEmpty.nullOrEmpty(sid) ? " SID=" : " SERVICE_NAME=";
		StringBuilder sb = new StringBuilder(20);
		sb.append("HOST=").append(host).append(" PORT=").append(port).append(labelServiceNameOrSid).append(serviceNameOrSid);
		return sb.toString();
	}

	/**
	 * Returns "TNS_NAME=" + TNSAlias + " TNS_FOLDER=" + TNSDir
	 *
	 * @param paramsMap the parameters
	 * @return the string
	 */
	private String formatTnsAliasAndDir(Map<String, String> paramsMap) {
		String tnsAlias = paramsMap.get("db.tnsAliasName");
		String tnsDir = paramsMap.get("db.tnsDirectory");
		StringBuilder sb = new StringBuilder(20);
		sb.append("TNS_NAME=").append(tnsAlias).append(" TNS_FOLDER=").append(tnsDir);
		return sb.toString();
	}
	
	/**
	 * Process all settings for Standalone, Connections and Features
	 * @return return all Options combined
	 * @throws Exception
	 */
	private Map<String, String> getAllSettings() throws Exception {
		
		// Check for global settings.xml
		Map<String, String> globals = globalSettings();
		lookValues(globals, "getAllSettings(), Global Settings");
		
		Map<String, String> defaultValues = loadDefaultValues(globals);
		Map<String, String> originalValues = loadSettingValues(globals);
		String choice = "";
		Map<String, String> settingsMap = null;
		
		Map<String, String> updatedValues = originalValues;
		lookValues(updatedValues, "Start.. updatedValues");
		// AnsiConsole is installed for the colour codes and uninstalled in the finally block, so
		// the console is restored even if a prompt throws.
		AnsiConsole.systemInstall();
		try {
			// Loops until accept or quit. Any other choice returns that option's stored values,
			// and updateOptions turns them into a new updatedValues map. originalValues never
			// changes, so colour coding always compares against what was loaded at the start.
			while (!"A".equalsIgnoreCase(choice) && !"Q".equalsIgnoreCase(choice)) {
				Prompt allOptionsPrompt = multipleOptions(defaultValues, originalValues, updatedValues);
				choice = allOptionsPrompt.prompt(console, "A");
				choice = choice.toUpperCase();
				if ("A".equalsIgnoreCase(choice)) {
					settingsMap = updateSettings(updatedValues);
				} else if ("Q".equalsIgnoreCase(choice)) {
					// Quitting returns only installer=skip, dropping every change made in the
					// loop.
					settingsMap = Immutables.maps()
							.builder()
							.add("installer", "skip")
							.build();
				} else {
					Map<String, String> selectedOption = allOptionsPrompt.getOptionSettings(choice);
					updatedValues = updateOptions(updatedValues, selectedOption);
					// Defaults are rechecked because a connection change can make an install
					// required, which brings in tablespace defaults.
					defaultValues = checkDefaultValuesSettings(defaultValues, updatedValues);
					lookValues(updatedValues, " updatedValues assigned");
				}
			}
		} finally {
			AnsiConsole.systemUninstall();
		}
		
		return settingsMap;
	}

	/**
	 * Since TBS settings are unknown until schema is installed (sometimes) check if they are required and default them.
	 * @param defaultValues
	 * @param updatedValues
	 * @return default values with tbs entries if required
	 */
	private Map<String, String> checkDefaultValuesSettings(
			Map<String, String> defaultValues,
			Map<String, String> updatedValues) {
		// Adds tablespace defaults after a connection change makes an install required. Once both
		// keys are present the map is returned unchanged.
		if (installRequired() && (!defaultValues.containsKey("user.tablespace.default") || !defaultValues.containsKey("user.tablespace.temp"))) {
			ImmutableMap.Builder<String, String> defaultValuesMap = Immutables.maps().builder();
			Map<String, String> tablespaceInfo = tablespaceInfo(installParams);
			defaultValuesMap.add(defaultValues).add(tablespaceInfo);
			return defaultValuesMap.build();
		}
		return defaultValues;
	}

	/**
	 * Retrieve setting value from conf object
	 * @param settingKey setting name to retrieve
	 * @return setting value
	 */
	private String getConfValue(String settingKey) {
		String value = null;
		// A null configuration yields null for every key.
		if (conf != null) {
			value = conf.get(settingKey);
		}
		return value;
	}
	
	/**
	 * Return the immutable map that holds the default values.
	 *
	 * @param globals -
	 *            the global standalone settings
	 * @return the map
	 */
	private Map<String, String> loadDefaultValues(Map<String, String> globals) {
		ImmutableMap.Builder<String, String> defaultValuesMap = Immutables.maps().builder();
		// Defaults exist only when creating a pool. For an existing pool no password, feature or
		// tablespace value is ever shown blue.
		if (installParams.containsKey("create.pool")) {
			defaultValuesMap
				.add("generate.password", "true");
				defaultValuesMap
				.add(DEFAULTS_FEATURE_MAPPING);
			if (!configOnly && installRequired()) {
				Map<String, String> tablespaceInfo = tablespaceInfo(installParams);
				defaultValuesMap.add(tablespaceInfo);
			} 
		}
		// Standalone defaults apply only without global settings, matching loadSettingValues so
		// these options start out blue.
		if (globals == null || globals.isEmpty()) {
			defaultValuesMap
				.add(DEFAULTS_STANDALONE_MAPPING)
				.add(STANDALONE_PROTOCOL, STANDALONE_HTTP); // Default protocol
		}
		return defaultValuesMap.build();
	}

	/**
	 * Return the immutable map that holds the current setting values.
	 *
	 * @param globals -
	 *            the global standalone settings
	 * @return the map
	 */
	private Map<String, String> loadSettingValues(Map<String, String> globals) {
		ImmutableMap.Builder<String, String> settingsMap = Immutables.maps().builder();
		// A new pool takes its connection from installParams and starts with a generated runtime
		// password and all features on. An existing pool takes connection and features from the
		// configuration.
		if (installParams.containsKey("create.pool")) {
			Map<String, String> connInfo = connectionInfo(installParams);
			settingsMap.add(connInfo);
			settingsMap
				.add("generate.password", "true");
			String encrypt = generateEncryptPassword("ORDS_PUBLIC_USER");
			settingsMap.add("user.public.password", encrypt);
			 settingsMap
				.add(DEFAULTS_FEATURE_MAPPING);
		} else {
			// Return connection details from ConfFile
			Map<String, String> connInfo = connectionInfoConfig(installParams);
			Map<String, String> feature = featuresConfig();
			settingsMap.add(connInfo).add(feature);
			
			boolean pwdExists = false;
			if (conf != null) {
				String runtimeUser = conf.get("db.username");
				// The stored password is reused only when the configured runtime user is
				// ORDS_PUBLIC_USER and a password exists. In every other case a new one is
				// generated.
				if ("ORDS_PUBLIC_USER".equals(runtimeUser) && conf.getPassword("db.password") != null) {
					settingsMap.add("exist.password", "true");
					pwdExists = true;
				}
			}
			if (!pwdExists) {
				settingsMap.add("generate.password", "true");
				String encrypt = generateEncryptPassword("ORDS_PUBLIC_USER");
				settingsMap.add("user.public.password", encrypt);
			}
		}
					
		// Tablespaces are loaded only when an install will run and this is not config-only.
		if (!configOnly && installRequired()) {
			Map<String, String> tablespaceInfo = tablespaceInfo(installParams);
			settingsMap.add(tablespaceInfo);
		} 
		// With no global standalone settings the defaults apply, so standalone mode starts on with
		// HTTP and the doc root under the config directory.
		if (globals == null || globals.isEmpty()) {
			settingsMap
				.add(DEFAULTS_STANDALONE_MAPPING)
				.add(STANDALONE_PROTOCOL, STANDALONE_HTTP); // Default protocol
			String docRoot = getDocRoot();		
			settingsMap.add("standalone.doc.root", docRoot);
		} else {			
			settingsMap.add(globals);
			// Ensure right output for Multiple Options choices
			settingsMap.add("standalone.mode", "true");
			// The protocol is inferred from the global file. Any HTTPS port means HTTPS, and then
			// a certificate and key pair means ssl, anything less self-signed.
			String protocol = globals.containsKey("standalone.https.port") ? 
					STANDALONE_HTTPS : STANDALONE_HTTP;
			settingsMap.add(STANDALONE_PROTOCOL, protocol);
			if (STANDALONE_HTTPS.equals(protocol)) {
				String certPath = globals.get("standalone.https.cert");
				String certPathKey = globals.get("standalone.https.cert.key");
				if (certPath != null && certPathKey != null) {
					settingsMap.add(STANDALONE_CERT_TYPE, STANDALONE_CERT_SSL);
				} else {
					settingsMap.add(STANDALONE_CERT_TYPE, STANDALONE_CERT_SELF_SIGNED);
				}
			}
		}
		return settingsMap.build();
	}
	
	/**
	 * Get the doc root directory for the config directory if it exists.
	 * 
	 * @return the doc root directory for the config directory if it exists.
	 */
	private String getDocRoot() {
		String configLoc = cmdOptions.get("config");
		if (configLoc != null) {
			Path configPath = Paths.get(configLoc);
			// The doc root is config/global/doc_root. An existing path is resolved to its real
			// path, falling back to the plain path on error. A path that does not exist is still
			// returned, and without a config option the result is null.
			Path docRootPath = configPath.resolve(DEFAULT_DOC_ROOT);
			if (Files.exists(docRootPath)) {
				try {
					return docRootPath.toRealPath().toString();
				} catch (IOException e) {
					log.fine(e);
					return docRootPath.toString();
				}
			} else {
				return docRootPath.toString();
			}
		} 
		return null;
	}
	
	/**
	 * Check if 'database/temp' values have been provided in override and use them if they have not been defaulted.
	 * 
	 * @param currValuesMap current map of Options
	 * @return a map with settings for tablespace option
	 */
	private Map<String, String> checkTableSpaceSettings(Map<String,String> currValuesMap) {
		ImmutableMap.Builder<String, String> settingsMap = Immutables.maps().builder();		
		// Returns empty when no install will run or in config-only runs, which lets the caller
		// remove the tablespace keys.
		if (!configOnly && installRequired()) {
			if (currValuesMap.containsKey("user.tablespace.default") && currValuesMap.containsKey("user.tablespace.temp")) {
				String userDataTbs = installParams.get("user.tablespace.default");
				String userTempTbs = installParams.get("user.tablespace.temp");
				String curValUserDataTbs = currValuesMap.get("user.tablespace.default");
				String curValueUserTempTbs = currValuesMap.get("user.tablespace.temp");
				
				// A non-null value in the new installParams that differs from the current one
				// replaces both tablespaces. Otherwise the installParams values, including the
				// schema tablespaces, are carried over.
				if ((userDataTbs != null && !userDataTbs.equals(curValUserDataTbs)) ||
					(userTempTbs != null && !userTempTbs.equals(curValueUserTempTbs))) {
					Map<String, String> tablespaceInfo = tablespaceInfo(installParams);
					settingsMap.add(tablespaceInfo);
				} else { // maintain prior settings
					settingsMap
						.add("user.tablespace.default", userDataTbs)
						.add("user.tablespace.temp", userTempTbs)
						.add("schema.tablespace.default", installParams.get("schema.tablespace.default"))
						.add("schema.tablespace.temp", installParams.get("schema.tablespace.temp"));
				}
			} else {
				Map<String, String> tablespaceInfo = tablespaceInfo(installParams);
				settingsMap.add(tablespaceInfo);
			}				
		}		
		return settingsMap.build();
	}

	/**
	 * Returns true if install is required.
	 *
	 * @return true if install is required
	 */
	private boolean installRequired() {
		String installationType = installParams.get("installer");
		String containerInfo = installParams.get("containers.info");

		// containers.info is matched by substring, so any value containing "install" counts.
		boolean hasInstall = containerInfo != null && containerInfo.contains("install");

		if ("install".equals(installationType) || "cdb.install".equals(installationType) || hasInstall) {
			return true;
		}

		return false;
	}
	
	/**
	 * Returns true if direct gateway mode.
	 * <p>
	 * 
	 * @return true if direct gateway mode
	 */
	private boolean directGatewayMode() {
		String gatewayMode = installParams != null ? installParams.get("plsql.gateway.mode") : null;
		String confGatewayMode = conf != null ? conf.get("plsql.gateway.mode") : null;
		String cmdOptionGatewayMode = cmdOptions != null ? cmdOptions.get("gateway-mode") : null;
		// The install parameter and configuration are compared ignoring case, the gateway-mode
		// option exactly, so "DIRECT" given on the command line does not match.
		if ("direct".equalsIgnoreCase(gatewayMode) || "direct".equalsIgnoreCase(confGatewayMode) || 
				"direct".equals(cmdOptionGatewayMode)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Add multiple options prompt options and values
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues 
	 * @return Prompt builder
	 */
	private Prompt multipleOptions(Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		Prompt.Builder promptBldr = Prompt.builder()
				.headingInstruction(InstallCommandLineMessages.from("HDR_PROMPT_UPDATE_MULTI_OPTIONS"));
		// Options are appended in this order. Each carries UPDATE_KEY plus the values its prompt
		// needs, and these come back through getOptionSettings when chosen.
		promptBldr = optionConnectionType(promptBldr, defaultValues, originalValues, updatedValues);
		promptBldr = optionConnectionDetails(promptBldr, defaultValues, originalValues, updatedValues);
		promptBldr = optionRuntimePassword(promptBldr, defaultValues, originalValues, updatedValues);
		if (isTablespaceRequired()) {
			promptBldr = optionTablespaces(promptBldr, defaultValues, originalValues, updatedValues);
		}
		// The features option is hidden in direct gateway mode.
		if (!isDirectGatewayMode) {
			promptBldr = optionAddtionalFeature(promptBldr, defaultValues, originalValues, updatedValues);
		}
		promptBldr = optionStandaloneMode(promptBldr, defaultValues, originalValues, updatedValues);
		String standaloneMode = updatedValues.get("standalone.mode");
		if ("true".equals(standaloneMode)) {
			promptBldr = optionProtocol(promptBldr, defaultValues, originalValues, updatedValues);
			// The HTTPS branch is chosen by the presence of an HTTPS port, not by
			// STANDALONE_PROTOCOL; updateOptions keeps the two in step.
			if (updatedValues.containsKey("standalone.https.port")) {
				promptBldr = optionHttpsPort(promptBldr, defaultValues, originalValues, updatedValues);
				promptBldr = optionCertificateType(promptBldr, defaultValues, originalValues, updatedValues);
				String sslCertType = updatedValues.get(STANDALONE_CERT_TYPE);
				if (STANDALONE_CERT_SSL.equals(sslCertType)) {
					promptBldr = optionSSLCertificate(promptBldr, defaultValues, originalValues, updatedValues);
				} else { // self cert
					promptBldr = optionSelfSignedCertificate(promptBldr, defaultValues, originalValues, updatedValues);
				}
			} else {
				promptBldr = optionHttpPort(promptBldr, defaultValues, originalValues, updatedValues);
			}
			if (canDisplayApexImages()) {
				promptBldr = optionApexImages(promptBldr, defaultValues, originalValues, updatedValues);
			}
		}
		promptBldr = optionAccept(promptBldr);
		promptBldr = optionQuit(promptBldr);
		return promptBldr.build();
	}

	/**
	 * Determine if APEX images can be displayed or not.
	 * 
	 * @return true if APEX images can be displayed and edit
	 */
	private boolean canDisplayApexImages() {
		boolean canDisplay = false;
		// Config-only runs always show the images path. Otherwise an APEX release must be known
		// and the public user must be exactly APEX_PUBLIC_USER.
		if (configOnly) {
			canDisplay = true;
		} else {
		    String apexRelease = installParams.get("apex.release");
		    if (!NullOrEmpty.nullOrEmpty(apexRelease)) {
				String apexPubUser = installParams.get("user.name.apex.publicuser");
				if ("APEX_PUBLIC_USER".equals(apexPubUser)) {
					canDisplay = true;
				}
		    }
		}
		return canDisplay;
	}

	/**
	 * Append ADVANCED database Images to prompt.
	 * 
	 * @param promptBldr
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionApexImages(Prompt.Builder promptBldr, Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		TranslatableMessage apexImagesPathDescrip = description(defaultValues, originalValues, updatedValues,
				"standalone.static.path", "OPT_APEX_STATIC_IMAGE");
		String indentApexImages = INDENT_2_SPACES + apexImagesPathDescrip.toString();
		return promptBldr.addOption(Translatables.notTranslatable(indentApexImages), UPDATE_KEY, "standalone.static.path", 
				"standalone.static.path", updatedValues.get("standalone.static.path"));
	}
	/**
	 * Return true if user is allowed to modify TABLESPACES.
	 * @return true if user is allowed to modify TABLESPACES
	 */
	private boolean isTablespaceRequired() {
		// Tablespaces can be edited only outside config-only runs and when installParams holds at
		// least one tablespace key.
		if (!configOnly && (installParams.containsKey("user.tablespace.default") || installParams.containsKey("user.tablespace.temp"))) {
			return true;
		}
		return false;
	}

	/**
	 * Append ADVANCED Options HTTP_PORT to prompt.
	 * 
	 * @param promptBldr
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionHttpPort(Prompt.Builder promptBldr, Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		TranslatableMessage portDescrip = description(defaultValues, originalValues, updatedValues,
				"standalone.http.port", "OPT_HTTP_PORT");
		String indentPortDescrip = INDENT_6_SPACES + portDescrip.toString();
		return promptBldr.addOption(Translatables.notTranslatable(indentPortDescrip), UPDATE_KEY, "standalone.http.port", 
				"standalone.http.port", updatedValues.get("standalone.http.port"));
	}
	
	/**
	 * Append ADVANCED Options HTTPS_PORT to prompt.
	 * 
	 * @param promptBldr
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionHttpsPort(Prompt.Builder promptBldr, Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		TranslatableMessage portDescrip = description(defaultValues, originalValues, updatedValues,
				"standalone.https.port", "OPT_HTTPS_PORT");
		String indentPortDescrip = INDENT_6_SPACES + portDescrip.toString();
		return promptBldr.addOption(Translatables.notTranslatable(indentPortDescrip), UPDATE_KEY, "standalone.https.port", 
				"standalone.https.port", updatedValues.get("standalone.https.port"));
	}
	
	/**
	 * Append ADVANCED Options PROTOCOL type to prompt.
	 * 
	 * @param promptBldr
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionProtocol(Prompt.Builder promptBldr, Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		TranslatableMessage protocolDescrip = description(defaultValues, originalValues, updatedValues,
				STANDALONE_PROTOCOL, "OPT_STANDALONE_PROTOCOL");
		String indentProtocolDescrip = INDENT_3_SPACES + protocolDescrip.toString();
		String value = updatedValues.get(STANDALONE_PROTOCOL);
		// An unset protocol is treated as HTTP. The current port and certificate values travel
		// with the option so the protocol prompt starts from them.
		String protocol = value != null ? value : STANDALONE_HTTP;
		if (STANDALONE_HTTPS.equals(protocol)) {
			return promptBldr.addOption(Translatables.notTranslatable(indentProtocolDescrip), UPDATE_KEY, STANDALONE_PROTOCOL, 
					STANDALONE_PROTOCOL, protocol, "standalone.https.port", updatedValues.get("standalone.https.port"),
					"standalone.https.cert", updatedValues.get("standalone.https.cert"),
					"standalone.https.cert.key", updatedValues.get("standalone.https.cert.key"), 
					"standalone.https.host", updatedValues.get("standalone.https.host"));
		} else { // Defaults to HTTP
			return promptBldr.addOption(Translatables.notTranslatable(indentProtocolDescrip), UPDATE_KEY, STANDALONE_PROTOCOL, 
					STANDALONE_PROTOCOL, protocol, "standalone.http.port", updatedValues.get("standalone.http.port"));
		}		
	}
	
	
	/**
	 * Append STANDALONE certificate type (SSL or Self-Signed) to prompt.
	 * 
	 * @param promptBldr
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionCertificateType(Prompt.Builder promptBldr, Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		TranslatableMessage certTypeDescrip = descriptionCertificateType(defaultValues, originalValues, updatedValues);
		String indentCertTypeDescrip = INDENT_3_SPACES + certTypeDescrip.toString();
        return promptBldr.addOption(Translatables.notTranslatable(indentCertTypeDescrip), UPDATE_KEY, STANDALONE_CERT_TYPE, 
        		STANDALONE_CERT_TYPE, updatedValues.get(STANDALONE_CERT_TYPE), "standalone.https.host", updatedValues.get("standalone.https.host"),
				"standalone.https.cert", updatedValues.get("standalone.https.cert"),
				"standalone.https.cert.key", updatedValues.get("standalone.https.cert.key"));
	}

	/**
	 * Create a TranslatableMessage description for given certificate type setting
	 * @param defaultValues Map of default values 
	 * @param originalValues Map of value loaded
	 * @param updatedValues Map of updated values by Options
	 * @return TranslatableMessage for certificate type 
	 */
	private TranslatableMessage descriptionCertificateType(Map<String, String> defaultValues,
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		String certType = updatedValues.get(STANDALONE_CERT_TYPE);
		String certMsg = null;
		// Anything other than "ssl", including unset, is described as self-signed.
		if (certType != null && STANDALONE_CERT_SSL.equals(certType)) {
			certMsg = InstallCommandLineMessages.get("VALUE_USE_MY_SSL_CERT");
		} else {
			certMsg = InstallCommandLineMessages.get("VALUE_USE_SELF_SIGNED_CERT");
		}		
		String displayCertType = colorCodeValue(defaultValues.get(STANDALONE_CERT_TYPE), originalValues.get(STANDALONE_CERT_TYPE), 
				updatedValues.get(STANDALONE_CERT_TYPE), certMsg);
		 TranslatableMessage optionDescrip = InstallCommandLineMessages.from("OPT_CERT_TYPE", displayCertType);
		 return optionDescrip;
	}

	/**
	 * Append STANDALONE certificate self-signed certifiate option to prompt.
	 * 
	 * @param promptBldr
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionSelfSignedCertificate(Prompt.Builder promptBldr, Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		TranslatableMessage sslHostDescrip = description(defaultValues, originalValues, updatedValues,
				"standalone.https.host", "OPT_SSL_HOSTNAME");
		String indentSslHost = INDENT_5_SPACES + sslHostDescrip.toString();
        return promptBldr.addOption(Translatables.notTranslatable(indentSslHost), UPDATE_KEY, "standalone.https.host", 
        		"standalone.https.host", updatedValues.get("standalone.https.host"));
	}

	/**
	 * Produce a description for one of the options
	 * @param defaultValues Map of default values
	 * @param originalValues Map of all settings loaded
	 * @param updatedValues Map of settings updated by Advanced Options
	 * @param settingName name of the setting to describe
	 * @param msgId pass in id of string from resource file
	 * @return description
	 */
	private TranslatableMessage description(Map<String, String> defaultValues,
			Map<String, String> originalValues, Map<String, String> updatedValues,
			 String settingName, String msgId) {
		String value = updatedValues.get(settingName);
		String displayValue = colorCodeValue(defaultValues.get(settingName), originalValues.get(settingName), 
				updatedValues.get(settingName), value);
		 TranslatableMessage optionDescrip = InstallCommandLineMessages.from(msgId, displayValue);
	     return optionDescrip;
	}

	/**
	 * Append STANDALONE certificate option to prompt.
	 * 
	 * @param promptBldr
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionSSLCertificate(Prompt.Builder promptBldr, Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		TranslatableMessage sslCertPathDescrip = description(defaultValues, originalValues, updatedValues,
				"standalone.https.cert", "OPT_PATH_SSL_CERT");
		String indentSslCertPath = INDENT_5_SPACES + sslCertPathDescrip.toString();
        Prompt.Builder promptBld = promptBldr.addOption(Translatables.notTranslatable(indentSslCertPath), UPDATE_KEY, "standalone.https.cert", 
        		"standalone.https.cert", updatedValues.get("standalone.https.cert"));
		TranslatableMessage sslCertKeyPathDescrip = description(defaultValues, originalValues, updatedValues,
				"standalone.https.cert.key", "OPT_PATH_SSL_CERT_KEY");
		String indentSslCertKeyPath = INDENT_5_SPACES + sslCertKeyPathDescrip.toString();
        return promptBld.addOption(Translatables.notTranslatable(indentSslCertKeyPath), UPDATE_KEY, "standalone.https.cert.key", 
        		"standalone.https.cert.key", updatedValues.get("standalone.https.cert.key"));
	}

	/**
	 * Append STANDALONE mode ADVANCED option to prompt.
	 * 
	 * @param promptBldr
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionStandaloneMode(Prompt.Builder promptBldr, 
			Map<String, String> defaultValues, Map<String, String> originalValues, Map<String, String> updatedValues) {
		TranslatableMessage standaloneModeDescrip = descriptionStandaloneMode(defaultValues, originalValues, updatedValues);
	    return promptBldr.addOption(standaloneModeDescrip, UPDATE_KEY, "standalone.mode", 
	    		"standalone.mode", updatedValues.get("standalone.mode"));
	}
	
	/**
	 * Create a TranslatableMessage description for standalone mode.
	 * 
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return standalone mode	
	 */
	private TranslatableMessage descriptionStandaloneMode(Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		String standaloneMode = updatedValues.get("standalone.mode");
		// Only the exact string "true" reads as yes.
		String mode = "true".equals(standaloneMode) ? InstallCommandLineMessages.get("VALUE_YES") : InstallCommandLineMessages.get("VALUE_NO");
		String displayMode = colorCodeValue(defaultValues.get("standalone.mode"), 
				originalValues.get("standalone.mode"), updatedValues.get("standalone.mode"), mode);
		 TranslatableMessage optionDescrip = configureStandaloneOnly ? InstallCommandLineMessages.from("OPT_STANDALONE_CONFIG_ONLY", displayMode) :
			 InstallCommandLineMessages.from("OPT_STANDALONE_CONFIG_START", displayMode);
		 return optionDescrip;
	}

	/**
	 * Append additional SQL Developer Web ADVANCED feature to prompt.
	 * 
	 * @param promptBldr
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionAddtionalFeature(Prompt.Builder promptBldr, 
			Map<String, String> defaultValues, Map<String, String> originalValues, Map<String, String> updatedValues) {
		TranslatableMessage featureDescrip = descriptionFeature(defaultValues, originalValues, updatedValues);
	    return promptBldr.addOption(featureDescrip, UPDATE_KEY, "feature.sdw", "feature.sdw", updatedValues.get("feature.sdw"), 
	    		"database.api.enabled", updatedValues.get("database.api.enabled"), "restEnabledSql.active", updatedValues.get("restEnabledSql.active"));
	}

	/**
	 * Create a TranslatableMessage description for optional features.
	 * 
	 * @param defaultValues default values
	 * @param originalValues original values
	 * @param updatedValues updated values
	 * @return description
	 */
	private TranslatableMessage descriptionFeature(Map<String, String> defaultValues,
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		String defaultFeature = featureType(defaultValues);
		String origFeature = featureType(originalValues);
		String updatedFeature = featureType(updatedValues);
		String feature = OPTION_FEATURE_SDW;
		switch (updatedFeature != null ? updatedFeature : "") {
			case OPTION_FEATURE_SDW:
				feature = InstallCommandLineMessages.get("VALUE_DATABASE_ACTION");
				break;
			case OPTION_FEATURE_REST_ENABLED_SQL_DBAPI:
				feature = InstallCommandLineMessages.get("VALUE_REST_ENABLED_DBAPI");
				break;
			case OPTION_FEATURE_REST_ENABLED_SQL:
				feature = InstallCommandLineMessages.get("VALUE_REST_ENABLED_SQL");
				break;
			case OPTION_FEATURE_DBAPI:
				feature = InstallCommandLineMessages.get("VALUE_DBAPI");
				break;
			case OPTION_FEATURE_NONE:
				feature = InstallCommandLineMessages.get("VALUE_NONE");
				break;
			default:
				break;
		}
		String displayFeature = colorCodeValue(defaultFeature, origFeature, updatedFeature, feature);
		 TranslatableMessage optionDescrip = InstallCommandLineMessages.from("OPT_ADD_FEATURE", displayFeature);
		 return optionDescrip;
	}
	
	/**
	 * Generate a string symbolic of the features set in Options.
	 * 
	 * @param paramsMap Map of parameters
	 * @return a string for features, or null if the combination matches no feature type
	 */
	private String featureType(Map<String, String> paramsMap) { 
		String featureSdw = paramsMap.get("feature.sdw");
		String featureRestEnabled = paramsMap.get("restEnabledSql.active");
		String featureDbApi = paramsMap.get("database.api.enabled");
		// Maps the three feature flags to one option key, treating a missing or empty flag as
		// unset. SDW needs feature.sdw "true" and the other two unset or "true". For example,
		// sdw=true, rest=null, dbapi=true gives OPTION_FEATURE_SDW, and sdw=false, rest=true,
		// dbapi=true gives OPTION_FEATURE_REST_ENABLED_SQL_DBAPI.
		if ("true".equals(featureSdw) && (NullOrEmpty.nullOrEmpty(featureRestEnabled) || "true".equals(featureRestEnabled)) &&
				(NullOrEmpty.nullOrEmpty(featureDbApi) || "true".equals(featureDbApi))) {
			return OPTION_FEATURE_SDW;
		} else if ((NullOrEmpty.nullOrEmpty(featureSdw) || "false".equals(featureSdw)) &&
					("true".equals(featureRestEnabled) && "true".equals(featureDbApi))) {
			return OPTION_FEATURE_REST_ENABLED_SQL_DBAPI;
		} else if ((NullOrEmpty.nullOrEmpty(featureSdw) || "false".equals(featureSdw)) &&
					(NullOrEmpty.nullOrEmpty(featureDbApi) || "false".equals(featureDbApi)) && "true".equals(featureRestEnabled) ) {
			return OPTION_FEATURE_REST_ENABLED_SQL;
		} else if ((NullOrEmpty.nullOrEmpty(featureSdw) || "false".equals(featureSdw)) &&
					(NullOrEmpty.nullOrEmpty(featureRestEnabled) || "false".equals(featureRestEnabled)) && "true".equals(featureDbApi) ) {
			return OPTION_FEATURE_DBAPI;
		} else if ("false".equals(featureSdw) &&
					"false".equals(featureRestEnabled) && "false".equals(featureDbApi) ) {
			return OPTION_FEATURE_NONE;
		}  else {
			return null;
		}
	}
	
	/**
	 * Append ADVANCED accept option to prompt.
	 * @param promptBldr
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionAccept(Prompt.Builder promptBldr) {
    	String msgKey = "MSG_UPDATE_CONFIG";
    	// Config-only picks the pool message by create.pool. Otherwise install and upgrade types
    	// pick their own message, and any other or missing installer type keeps MSG_UPDATE_CONFIG.
    	if (configOnly) {
    		msgKey = configOnly && installParams.containsKey("create.pool") ? "CREATE_DB_POOL" : "UPDATE_DB_POOL";
    	} else {
        	String installerType = installParams.get("installer");
        	if (installerType != null) {
	        	switch (installerType) {
		    		case "install":
		    		case "cdb.install":
		    			msgKey = "CREATE_CONFIG_INSTALL";
		    			break;
		    		case "upgrade":
		    		case "cdb.upgrade":
		    			msgKey = "CREATE_CONFIG_UPGRADE";
		    			break;
		    		default:
		    			break;
	        	}
        	}
    	}
    	TranslatableMessage optionDescrip = InstallCommandLineMessages.from("OPT_ACCEPT_CONTINUE", InstallCommandLineMessages.get(msgKey));
		return promptBldr.addAlphaOption("A", optionDescrip, false);
	}

	/**
	 * Append connection details to prompt.
	 * 
	 * @param promptBldr
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionConnectionDetails(Prompt.Builder promptBldr, Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		//Retrieve the type of connection being used and determine the prompt builder based on its type
		String connType = connectionType(updatedValues);
		// Config-only runs show no admin user line.
		String adminUserMsg =  !configOnly ? descriptionAdminUser(updatedValues) : "";
		TranslatableMessage connInfoDescrip = null;
		if ("basic".equals(connType)) { // basic
			Map<String, String> basicMap = basicConnInfo(updatedValues);
			connInfoDescrip = descriptionBasicConn(defaultValues, originalValues, updatedValues);
			String connDetails = connInfoDescrip.toString()+adminUserMsg;
	        return promptBldr.addOption(Translatables.notTranslatable(connDetails), UPDATE_KEY, "basic", 
	        		"db.hostname", basicMap.get("db.hostname"), "db.port", basicMap.get("db.port"), 
	        		"db.servicename", basicMap.get("db.servicename"),"db.sid",basicMap.get("db.sid"));		
		} else if ("tns".equals(connType)) {
			Map<String, String> tnsMap = tnsConnInfo(updatedValues);
			connInfoDescrip = descriptionTnsConn(defaultValues, originalValues, updatedValues);
			String connDetails = connInfoDescrip.toString()+adminUserMsg;
	        return promptBldr.addOption(Translatables.notTranslatable(connDetails), UPDATE_KEY, "tns", 
	        		"db.tnsAliasName", tnsMap.get("db.tnsAliasName"), "db.tnsDirectory", tnsMap.get("db.tnsDirectory"));		 
		} else if ("customurl".equals(connType)) {
			Map<String, String> customUrlMap = customUrlConnInfo(updatedValues);
			connInfoDescrip = descriptionCustomUrlConn(defaultValues, originalValues, updatedValues);
			String connDetails = connInfoDescrip.toString()+adminUserMsg;
	        return promptBldr.addOption(Translatables.notTranslatable(connDetails), UPDATE_KEY, "customurl", 
	        		"db.customURL", customUrlMap.get("db.customURL"));
		}
		
		// A connection type other than basic, tns or customurl adds no details option.
		return promptBldr;
	}
	
	/**
	 * Create a description for admin user string.
	 * 
	 * @param updatedValues
	 * @return admin user 	
	 */
	private String descriptionAdminUser(Map<String, String> updatedValues) {
		StringBuilder sb = new StringBuilder(20);
		String adminUser = updatedValues.get("sys.user");
		// Without a sys.user, the line names SYS AS SYSDBA through the bequeath message when
		// bequeath-connect is "true". Otherwise it shows an empty user.
		if (adminUser == null) {
			String bequeathConnect = installParams.get("bequeath-connect");
			if ("true".equals(bequeathConnect)) {
				adminUser = InstallCommandLineMessages.format("MSG_VIA_BEQUEATH", SYS_DBA_USER);
			} else {
				adminUser = "";
			}
		}		
		 String adminUserMsg = InstallCommandLineMessages.format("OPT_ADMIN_USER", adminUser);
		 // The admin user goes on its own line, indented under the connection details.
		 sb.append("\n").append(INDENT_11_SPACES).append(adminUserMsg);
		 
		return sb.toString();
	}
	
	/**
	 * The admin user
	 */
	private static final String SYS_DBA_USER = "SYS AS SYSDBA";

	/**
	 * Append ADVANCED tablespace option to prompt.
	 * 
	 * @param promptBldr
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionTablespaces(Prompt.Builder promptBldr, Map<String, String> defaultValues, Map<String, String> originalValues, Map<String, String> updatedValues) {
		TranslatableMessage tablespaceDesrip = descriptionTablespace(defaultValues, originalValues, updatedValues);
	    return promptBldr.addOption(tablespaceDesrip, UPDATE_KEY, "user.tablespace.default", 
	    		"user.tablespace.default", updatedValues.get("user.tablespace.default"), "user.tablespace.temp", 
	    		updatedValues.get("user.tablespace.temp"));
	}
	
	/**
	 * Append ORDS_PUBLIC_USER runtime password to prompt.
	 * 
	 * @param promptBldr
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionRuntimePassword(Prompt.Builder promptBldr, Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		// Anything but a generated password is passed on as specify.password, including the
		// existing-password case.
		String passwordType = updatedValues.containsKey("generate.password") ? "generate.password" : "specify.password";
		TranslatableMessage runtimePwdDesrip = descriptionRuntimePassword(defaultValues, originalValues, updatedValues);
		String encryptedPwd = updatedValues.get("user.public.password");
	    return promptBldr.addOption(runtimePwdDesrip, UPDATE_KEY, "user.public.password", "user.public.password", encryptedPwd, passwordType, "true");
	}
	
	/**
	 * Create a TranslatableMessage description for runtime password.
	 * 
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return runtime password string 	
	 */
	private TranslatableMessage descriptionRuntimePassword(Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		// The default type can be null, so an existing pool never shows the password type blue.
		// Original and updated types fall back to exist.password, which is displayed masked.
		String defPasswordType = defaultValues.containsKey("generate.password") ? "generate.password" : 
			(defaultValues.containsKey("specify.password") ? "specify.password" : null);
		String origPasswordType = originalValues.containsKey("generate.password") ? "generate.password" : 
			(originalValues.containsKey("specify.password") ? "specify.password" : "exist.password");
		String updPasswordType = updatedValues.containsKey("generate.password") ? "generate.password" : 
			(updatedValues.containsKey("specify.password") ? "specify.password" : "exist.password");
		String displayPwdType = null;
		if ("generate.password".equals(updPasswordType)) {
			displayPwdType = InstallCommandLineMessages.get("VAUE_GENERATE_PASSWORD");
		} else if ("specify.password".equals(updPasswordType)) {
			displayPwdType = InstallCommandLineMessages.get("VAUE_SPECIFIED_PASSWORD");
		} else if ("exist.password".equals(updPasswordType)) {
			displayPwdType = EXISTING_PASSWORD;
		}

		String colorCodePwd = colorCodeValue(defPasswordType, origPasswordType, updPasswordType, displayPwdType);
		 TranslatableMessage optionDescrip = InstallCommandLineMessages.from("OPT_RUNTIME_PASSWORD", colorCodePwd);
		 return optionDescrip;
	}

	/**
	 * Append Connection Type to prompt.
	 * @param promptBldr
	 * @param defaultValues
	 * @param originalValues
	 * @param updatedValues
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionConnectionType(Prompt.Builder promptBldr, Map<String, String> defaultValues, 
			Map<String, String> originalValues, Map<String, String> updatedValues) {
		//Retrieve the type of connection being used and determine the prompt builder based on its type
		String connType = connectionType(updatedValues);
		TranslatableMessage connTypeDescrip = descriptionConnType(defaultValues, originalValues, updatedValues);
		return promptBldr.addOption(connTypeDescrip, UPDATE_KEY, "db.connectionType", "db.connectionType", connType);
	}
	
	/**
	 * Append ADVANCED Quit choice to prompt.
	 * @param promptBldr
	 * @return modified prompt builder
	 */
	private Prompt.Builder optionQuit(Prompt.Builder promptBldr) {
		TranslatableMessage optionDescrip = InstallCommandLineMessages.from("OPT_QUIT");
		return promptBldr.addAlphaOption("Q", optionDescrip, false);
	}
	
	/**
	 * Produce a map to store the new tablespaces values while running 
	 * installing / updating. These values will remain in effect until changed or 
	 * quitting prompt. Process the values to pull out only the tablespace settings
	 * @param paramsMap Map of all paramaters
	 * @return Map of tablespace settings
	 */
	private Map<String, String> tablespaceInfo(Map<String, String> paramsMap) {
        String tbsUsersData = paramsMap.get("user.tablespace.default");
        String tbsUsersTemp = paramsMap.get("user.tablespace.temp");
        return Immutables.maps()
        		.builder()
				    .add("user.tablespace.default", tbsUsersData)
				    .add("user.tablespace.temp", tbsUsersTemp)
				    .build();
	}
	
	/**
	 * Retrieve from ConfFile and return immutable map of tns connection configurations
	 * @return tns connection details as Map
	 */
	private Map<String, String> tnsConnConfig() {
		ImmutableMap.Builder<String, String> tnsConnMap = Immutables.maps().builder();
		String tnsAlias = getConfValue("db.tnsAliasName");
		String tnsDir = getConfValue("db.tnsDirectory");
		tnsConnMap.add("db.tnsAliasName", tnsAlias)
			.add("db.tnsDirectory", tnsDir);
		return tnsConnMap.build();
	}
	
	/**
	 * Produce a map to store the new tns connection values while modifying 
	 * connection settings. These values will remain in effect until changed or 
	 * quitting prompt. Process the values to pull out only the tns connection strings.
	 * @param paramsMap Map of all basic connection settings
	 * @return Map of tns connection settings
	 */
	private Map<String, String> tnsConnInfo(Map<String, String> paramsMap) {
		ImmutableMap.Builder<String, String> tnsConnMap = Immutables.maps().builder();
		String tnsAlias = paramsMap.get("db.tnsAliasName");
		String tnsDir = paramsMap.get("db.tnsDirectory");
	
		tnsConnMap.add("db.tnsAliasName", tnsAlias)
			.add("db.tnsDirectory", tnsDir);
		return tnsConnMap.build();
	}
	
	/**
	 * Process the advanced option selected
	 * @param updatedValues
	 * @param optionValues
	 * @return the updated values after processing the option
	 * @throws Exception 
	 */
	private Map<String, String> updateOptions(Map<String, String> updatedValues, Map<String, String> optionValues) throws Exception {
		ImmutableMap.Builder<String, String> newValuesMap = Immutables.maps().builder();
		// The new map starts as a copy of the current values, so options not touched below keep
		// their values.
		newValuesMap.add(updatedValues);
		String updateKey = optionValues.get(UPDATE_KEY);
		
		switch (updateKey) {
			case "db.connectionType":
			case "basic":
			case "customurl":
			case "tns":
				Map<String, String> connInfoMap = null;
				// The connection type option runs the full connection prompt, fed with that
				// option's values rather than the command line options. A details option prompts
				// only for that type's fields and tags the result with the type.
				if ("db.connectionType".equals(updateKey)) {
					connInfoMap = InteractiveConnectionDetails.builder(console, log)
							.cmdOptions(optionValues)
							.configuration(conf)
							.installType(installType)
							.build()
							.connectionDetails();
				} else {
					Map<String, String> connValuesMap = null;
					if ("basic".equals(updateKey)) {
						connValuesMap = InteractiveBasicConn.builder(console, log)
								.cmdOptions(cmdOptions)
								.configuration(conf)
								.build()
								.promptBasicConn();
					} else if ("customurl".equals(updateKey)) {
						connValuesMap = InteractiveCustomUrlConn.builder(console, log)
								.cmdOptions(cmdOptions)
								.configuration(conf)
								.build()
								.promptCustomUrlConn();
					} else if ("tns".equals(updateKey)) {
						connValuesMap = InteractiveTnsConn.builder(console, log)
								.cmdOptions(cmdOptions)
								.configuration(conf)
								.build()
								.promptTnsConn();
					}
					connInfoMap = Immutables.maps()
							.builder()
							.add(connValuesMap)
							.add("db.connectionType", updateKey)
							.build();
				}
				
				String connType = connInfoMap.get("db.connectionType");
				// If the entered connection matches the current one, none of the entered values
				// are merged and installParams is kept. The schema prompts below are then not
				// repeated.
				boolean isSameConnInfo = sameConnection(connType, connInfoMap, updatedValues);
				if (!isSameConnInfo) {
					newValuesMap.add(connInfoMap);  // used for updateSettings
					// schemaParameters prompts again for the database user and PL/SQL gateway
					// against the new connection. Its result replaces installParams, which from
					// here on drives installRequired, the tablespace checks and updateSettings.
					installParams = schemaParameters(connInfoMap);
					// Tablespaces are checked against the rebuilt installParams, while the map
					// passed in already holds the new connection values.
					Map<String, String> tbsMap = checkTableSpaceSettings(newValuesMap.build());
					if (!tbsMap.isEmpty()) {
						newValuesMap.add(tbsMap);
					} else if (!installRequired()) {
						// Ensure if no values required, to remove them
						newValuesMap.remove("user.tablespace.default");
						newValuesMap.remove("user.tablespace.temp");
						newValuesMap.remove("schema.tablespace.default");
						newValuesMap.remove("schema.tablespace.temp");
					}
					// Remove leftover connection string values which may not be required after changing schema
					switch (connType) {
						case "basic" :
							newValuesMap.remove("db.tnsAliasName");
							newValuesMap.remove("db.tnsDirectory");
							newValuesMap.remove("db.customURL");
							break;
						case "customurl" :
							newValuesMap.remove("db.hostname");
							newValuesMap.remove("db.port");
							newValuesMap.remove("db.servicename");
							newValuesMap.remove("db.sid");
							newValuesMap.remove("db.tnsAliasName");
							newValuesMap.remove("db.tnsDirectory");
							break;
						case "tns" :
							newValuesMap.remove("db.hostname");
							newValuesMap.remove("db.port");
							newValuesMap.remove("db.servicename");
							newValuesMap.remove("db.sid");
							newValuesMap.remove("db.customURL");
							break;
						default :
							break;
					}
					lookValues(installParams, "updateOptions(), Updated Connections");		
				}
				break;
            case "feature.sdw":
            	// Only the three feature flags are taken from the provider's result. Any other key
            	// it returns is ignored.
            	Map<String, String> featureMap = sdwProvider.getAdditionalFeature(optionValues);
        		lookValues(featureMap, "feature Map");
	    		// Only update specific feature
        		newValuesMap.add("feature.sdw",  featureMap.get("feature.sdw"));
    			newValuesMap.add("restEnabledSql.active", featureMap.get("restEnabledSql.active"));
				newValuesMap.add("database.api.enabled", featureMap.get("database.api.enabled"));
                break;
            case STANDALONE_CERT_TYPE:
            	// Call method in StandalonePromptsProvider
            	Configuration certConf = ConfigurationMap.builder().add(optionValues).build();
            	Map<String, String> certMap = standalonePromptsProvider.promptHttpsCertificate(certConf, cmdOptions);
            	newValuesMap.add(certMap);
            	String sslCertPath = certMap.get("standalone.https.cert");
				String sslCertPathKey = certMap.get("standalone.https.cert.key");
				// Keeps the certificate choice exclusive. A full certificate pair means ssl and
				// drops the self-signed host; anything less means self-signed and drops the
				// certificate paths.
				if (sslCertPath != null && sslCertPathKey != null) {
					newValuesMap.add(STANDALONE_CERT_TYPE, STANDALONE_CERT_SSL);
					newValuesMap.remove("standalone.https.host");
				} else {
					newValuesMap.add(STANDALONE_CERT_TYPE, STANDALONE_CERT_SELF_SIGNED);
					newValuesMap.remove("standalone.https.cert");
					newValuesMap.remove("standalone.https.cert.key");
				}
				break;
			case "standalone.http.port":
	           	// Call method in StandalonePromptsProvider
            	Configuration httpConf = ConfigurationMap.builder().add(optionValues).build();
            	Map<String, String> httpPortMap = standalonePromptsProvider.promptHttpPort(httpConf, cmdOptions);
            	newValuesMap.add(httpPortMap);
				break;
			case "standalone.https.port":
            	// Call method in StandalonePromptsProvider
            	Configuration httpsConf = ConfigurationMap.builder().add(optionValues).build();
            	Map<String, String> httpsPortMap = standalonePromptsProvider.promptHttpsPort(httpsConf, cmdOptions);
            	newValuesMap.add(httpsPortMap);
				break;
			case "standalone.static.path":
            	// Call method in StandalonePromptsProvider
            	Configuration apexConf = ConfigurationMap.builder().add(optionValues).build();
            	// The APEX path prompt gets the config-only flag and the APEX user and release
            	// instead of the command line options.
            	Map<String, String> params = Immutables.maps()
            		.builder()
            		.add("config-only", String.valueOf(configOnly))
            		.add("user.name.apex.publicuser", installParams.get("user.name.apex.publicuser"))
            		.add("apex.release", installParams.get("apex.release"))
            		.build();
            	Map<String, String> apexImageMap = standalonePromptsProvider.promptApexImagePath(apexConf, params);
            	newValuesMap.add(apexImageMap);
            	break;
			case "standalone.mode":
				String standaloneMode = optionValues.get("standalone.mode");
				// Toggles from the value carried by the option, captured when the prompt was
				// built. An unset mode becomes "true".
				if ("true".equals(standaloneMode)) {
					newValuesMap.add("standalone.mode", "false");
				} else {
					newValuesMap.add("standalone.mode", "true");
				}
				break;
            case STANDALONE_PROTOCOL:
            	// Call method in StandalonePromptsProvider
            	Configuration protocolConf = ConfigurationMap.builder().add(optionValues).build();
            	Map<String, String> protocolMap = standalonePromptsProvider.promptProtocolTypeAndCerticates(protocolConf, cmdOptions);
            	newValuesMap.add(protocolMap);
            	lookValues(protocolMap, "STANDALONE_PROTOCOL");
            	String httpsProtocol = protocolMap.get("standalone.https.port");
            	String httpProtocol = protocolMap.get("standalone.http.port");
            	// An HTTPS port in the result switches to HTTPS and drops the HTTP port. An HTTP
            	// port switches to HTTP and drops every HTTPS key and the certificate type. With
            	// neither, only the result is merged.
            	if (httpsProtocol != null) {
    				newValuesMap.add(STANDALONE_PROTOCOL, STANDALONE_HTTPS);
					String certPath = protocolMap.get("standalone.https.cert");
					String certPathKey = protocolMap.get("standalone.https.cert.key");
					if (certPath != null && certPathKey != null) {
						newValuesMap.add(STANDALONE_CERT_TYPE, STANDALONE_CERT_SSL);
						newValuesMap.remove("standalone.https.host");
					} else {
						newValuesMap.add(STANDALONE_CERT_TYPE, STANDALONE_CERT_SELF_SIGNED);
						newValuesMap.remove("standalone.https.cert");
						newValuesMap.remove("standalone.https.cert.key");
					}
					newValuesMap.remove("standalone.http.port");    					
    			} else if (httpProtocol != null) {
    				newValuesMap.add(STANDALONE_PROTOCOL, STANDALONE_HTTP);
    				newValuesMap.remove("standalone.https.port");
					newValuesMap.remove("standalone.https.cert");
					newValuesMap.remove("standalone.https.cert.key");
					newValuesMap.remove("standalone.https.host");
					newValuesMap.remove(STANDALONE_CERT_TYPE);
    			}
            	break;
			case "standalone.https.host":
            	// Call method in StandalonePromptsProvider
            	Configuration sslHostConf = ConfigurationMap.builder().add(optionValues).build();
            	Map<String, String> sslHostMap = standalonePromptsProvider.promptHttpsHostName(sslHostConf, cmdOptions);
            	newValuesMap.add(sslHostMap);
				break;
			case "standalone.https.cert":
            	// Call method in StandalonePromptsProvider
            	Configuration sslCertConf = ConfigurationMap.builder().add(optionValues).build();
            	Map<String, String> sslCertMap = standalonePromptsProvider.promptSSLCertificateFile(sslCertConf, cmdOptions);
            	newValuesMap.add(sslCertMap);
				break;
			case "standalone.https.cert.key":
            	// Call method in StandalonePromptsProvider
            	Configuration sslCertKeyConf = ConfigurationMap.builder().add(optionValues).build();
            	Map<String, String> sslCertKeyMap = standalonePromptsProvider.promptSSLCertificateKeyFile(sslCertKeyConf, cmdOptions);
            	newValuesMap.add(sslCertKeyMap);
				break;
			case "user.public.password":
				Map<String, String> userMap = InteractiveUserDetails.builder(console, log).build().promptRuntimePassword(installParams);
				// An empty result means no change. Otherwise leftover keys of the other password
				// types are removed so exactly one type stays set.
				if (!userMap.isEmpty()) {
					newValuesMap.add(userMap);
					if (userMap.containsKey("generate.password")) {
						// Ensure no leftover specify settings
						newValuesMap.remove("specify.password");
						newValuesMap.remove("exist.password");
					} else if (userMap.containsKey("specify.password")) {
						// Ensure no leftover generate settings
						newValuesMap.remove("generate.password");
						newValuesMap.remove("exist.password");
					}
				}
				break;
			case "user.tablespace.default":
			case "user.tablespace.temp":
				// Call method in InteractiveTablespace
				Map<String, String> tbsMap = InteractiveTablespace.builder(console, log).build()
						.promptTablespaces(installParams);
				newValuesMap.add(tbsMap);
				break;
			default:
				break;
		}	
		return newValuesMap.build();
	}

	/**
	 * Process installation parameters and return a complete Set of schema parameters.
	 * @param connInfoMap Map of settings
	 * @return Map of schema parameters
	 * @throws Exception
	 */
	private Map<String, String> schemaParameters(Map<String, String> connInfoMap) throws Exception {
		// Base values come from origParams, not the current installParams, so config location,
		// pool and folder status stay those of the original call.
		String configLoc = origParams.get("config");
		String dbPool = origParams.get("db-pool");
		InteractiveUserDetails userInfo = InteractiveUserDetails.builder(console, log)
				.cmdOptions(cmdOptions)
				.configuration(conf)
				.installType(installType)
				.build();

		ImmutableMap.Builder<String, String> adminInfoParams = Immutables.maps()
				.builder()
				// First add connection info
				.add(connInfoMap)
				.add("db-pool", dbPool)
				.add("folder.status", origParams.get("folder.status"))
				// Set the config file - this is required even during
				// configuration-only operation.
				.add("config", configLoc);
		// config-only and create.pool are copied only when the original parameters contain them.
		if (origParams.containsKey("config-only")) {
			adminInfoParams.add("config-only", origParams.get("config-only"));
		}
		if (origParams.containsKey("create.pool")) {
			adminInfoParams.add("create.pool", origParams.get("create.pool"));
		}

		// Finally add admin connection, database user, and plsql gateway information
		Map<String, String> adminInfoMap = adminInfoParams.build();
		// The database user is prompted first so the gateway prompt sees the merged user values.
		Map<String, String> dbUserMap = userInfo.promptDatabaseUser(adminInfoMap);
		Map<String, String> adminInfoDbUserMap = Maps.merge(adminInfoMap, dbUserMap);
		Map<String, String> gatewayMap = userInfo.promptPlSqlGateway(adminInfoDbUserMap, configLoc, dbPool);
		Map<String, String> combinedInfoMap = Maps.merge(adminInfoDbUserMap, gatewayMap);

		// Config-only skips getSchemaParameters and returns the prompted values unchanged.
		Map<String, String> schemaParams = configOnly ? combinedInfoMap : getSchemaParameters(console, log, cmdOptions, installType, combinedInfoMap);
		return schemaParams;
	}
	
	/**
	 * Pass in a Map of settings and determine if the connection has changed.
	 * @param connType Connection Type to check for
	 * @param newValuesMap Map of all new values (including updates for connections)
	 * @param currValuesMap Map of prior values
	 * @return true if connection type is same
	 */
	private boolean sameConnection(String connType, Map<String, String> newValuesMap, 
			Map<String, String> currValuesMap) {
		// For basic, host and port must match, then the service name if one was entered, otherwise
		// the SID. With both null the connection counts as changed. Host db1, port 1521, service
		// svc1 against the same three values returns true even if the current map also holds a
		// SID.
		if ("basic".equals(connType)) { // basic
			String hostname = newValuesMap.get("db.hostname");
			String port = newValuesMap.get("db.port");
			String serviceName = newValuesMap.get("db.servicename");
			String sid = newValuesMap.get("db.sid");  
			if (hostname != null && hostname.equals(currValuesMap.get("db.hostname")) &&
				port != null && port.equals(currValuesMap.get("db.port"))) {
				if (serviceName != null) {
					if (serviceName.equals(currValuesMap.get("db.servicename"))) {
						return true;
					}
				} else if (sid != null) {
					if (sid.equals(currValuesMap.get("db.sid"))) {
						return true;
					}
				} 
			}					
		} else if ("tns".equals(connType)) { // TNS
			// TNS needs both alias and directory to be non-null and equal to the current ones.
			String tnsAlias = newValuesMap.get("db.tnsAliasName");
			String tnsDir = newValuesMap.get("db.tnsDirectory");
			if (tnsAlias != null && tnsAlias.equals(currValuesMap.get("db.tnsAliasName")) &&
				tnsDir != null && tnsDir.equals(currValuesMap.get("db.tnsDirectory"))) {
				return true;
			}	
		} else if ("customurl".equals(connType)) { // Custom URL
			String customUrl = newValuesMap.get("db.customURL");
			if (customUrl != null && customUrl.equals(currValuesMap.get("db.customURL"))) {
				return true;
			}	
		}
		return false;
	}
	
	/**
	 * Update the value found in the settings file to the one chosen in wizard
	 * @param updatedValues
	 * @return Map of values changed by updated Options
	 * @throws IOException
	 */
	private Map<String, String> updateSettings(Map<String, String> updatedValues) throws IOException {
		ImmutableMap.Builder<String, String> combinedSettings = Immutables.maps().builder();
		// The result starts from installParams, not updatedValues. Only the password, feature and
		// standalone keys below come from updatedValues, so connection and schema values reach the
		// result through installParams.
		combinedSettings.add(installParams);
		String passwordType = updatedValues.containsKey("generate.password") ? "generate.password" : (updatedValues.containsKey("specify.password") ? "specify.password" : null);
		// With neither generate nor specify present, the stored password stays in use and no
		// password keys are added.
		if (passwordType != null) {
			combinedSettings.add(passwordType, "true");		
			combinedSettings.add("user.public.password", updatedValues.get("user.public.password"));
		}

		Map<String, String> features = featuresInfo(updatedValues);
		// featuresInfo is empty when no feature key was set, which leaves any feature values
		// already in installParams untouched.
		if (!features.isEmpty()) {
			// Overwrite existing features here
			combinedSettings.add(features);
		}
		String standaloneMode = updatedValues.get("standalone.mode");
		combinedSettings.add("standalone.mode", standaloneMode);  
		// Port and certificate keys are reconciled only in standalone mode. Otherwise whatever
		// installParams holds for them is kept.
		if ("true".equals(standaloneMode)) {
			String httpsProtocol = updatedValues.get("standalone.https.port");
			String httpProtocol = updatedValues.get("standalone.http.port");
			// An HTTPS port takes precedence over an HTTP port. Certificate paths are written only
			// as a pair. Without both, the self-signed host is used and any certificate paths are
			// removed.
			if (httpsProtocol != null) {
				combinedSettings.add("standalone.https.port", httpsProtocol);
				String certPath = updatedValues.get("standalone.https.cert");
				String certPathKey = updatedValues.get("standalone.https.cert.key");
				if (certPath != null && certPathKey != null) {
					combinedSettings.add("standalone.https.cert", certPath);
					combinedSettings.add("standalone.https.cert.key", certPathKey);
					combinedSettings.remove("standalone.https.host");	
				} else {
					String standaloneSslHost = updatedValues.get("standalone.https.host");
					if (standaloneSslHost != null) {
						combinedSettings.add("standalone.https.host", standaloneSslHost);	
					}
					combinedSettings.remove("standalone.https.cert");	
					combinedSettings.remove("standalone.https.cert.key");	
				}
				combinedSettings.remove("standalone.http.port");	
			} else if (httpProtocol != null) {
				combinedSettings.add("standalone.http.port", httpProtocol);
				combinedSettings.remove("standalone.https.port");	
				combinedSettings.remove("standalone.https.cert");	
				combinedSettings.remove("standalone.https.cert.key");	
				combinedSettings.remove("standalone.https.host");	
			}
			// These two keys only steer the prompts in this class and are removed from the
			// returned settings.
			combinedSettings.remove(STANDALONE_CERT_TYPE);
			combinedSettings.remove(STANDALONE_PROTOCOL);	
			String standaloneImagePath = updatedValues.get("standalone.static.path");
			if (standaloneImagePath != null) {
				combinedSettings.add("standalone.static.path", standaloneImagePath);
			}
			String standaloneContextPath = updatedValues.get("standalone.static.context.path");
			if (standaloneContextPath != null) {
				combinedSettings.add("standalone.static.context.path", standaloneContextPath);
			}
			String standaloneDocRoot = updatedValues.get("standalone.doc.root");
			if (standaloneDocRoot != null) {
				combinedSettings.add("standalone.doc.root", standaloneDocRoot);
			}
		}
		
		lookValues(combinedSettings.build(), " updateSettings(), All combined values:");
		return combinedSettings.build();
		
	}

	/**
	 * Check if a settings.xml file exists in the current conf directory. If it
	 * does then return a Map with these settings only as defaults
	 * 
	 * @return String map of settings found in settings.xml
	 */
	private Map<String, String> globalSettings() {
		ImmutableMap.Builder<String, String> globalSettingsMap = Immutables.maps().builder();
		String config = installParams.get("config");
		if (config != null) {
			Path configPath = Paths.get(config);
			// Reads config/global/settings.xml and keeps only the STANDALONE_SETTINGS keys.
			Path globalFile = configPath.resolve("global").resolve("settings.xml");
			try {
				ConfigurationMap globalConf = ConfigurationMap.read(globalFile);
				// An empty file, or no config location, gives an empty map, which makes the
				// standalone defaults apply. A file holding none of the standalone keys also gives
				// an empty map.
				if (!globalConf.isEmpty()) {
					Map<String, String> globalMap = globalConf.toMap();
					lookValues(globalMap, "Standalone Global Settings");
					for (String name : STANDALONE_SETTINGS) {
						if (globalMap.containsKey(name)) {
							globalSettingsMap.add(name, globalMap.get(name));
						}
					}
					return globalSettingsMap.build();
				}
			} catch (IOException e) {
				// A read failure is logged and treated as no global settings.
				log.info(InstallCommandLineMessages.format("ERR_READ_GLOBAL_FILE", globalFile.toString(), e.getLocalizedMessage()));
			}
		}
		return Maps.empty();
	}
	
	/**
	 * Returns true if current ORDS user's password can be changed by the tool.
	 * @return true if current ORDS user's password can be changed
	 */
	private boolean canChangePassword() {
		String processType = installParams.get("installer");
		if ("upgrade".equals(processType) || "cdb.upgrade".equals(processType) || "none".equals(processType)) {
			String isRoot = installParams.get("key.isRoot");
			String CommonUserLocalSchema = installParams.get("users.type");	
			if ("false".equals(isRoot) && "commonUser.localSchema".equals(CommonUserLocalSchema)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Write out the list of key/value pairs.
	 *
	 * @param paramsMap
	 *            -
	 *            Map of key/value pairs
	 * @param header
	 *            -
	 *            message to return before given list
	 * @throws IOException
	 *             -
	 *             Signals that an I/O exception has occurred.
	 */
	private void lookValues(Map<String, String> paramsMap, String header) throws IOException {
		InstallUtils.lookValues(log, paramsMap, header);
	}

	public static Builder builder(CommandConsole console, Log log, SDWProvider sdwProvider, 
			StandalonePromptsProvider standalonePromptsProvider) throws IOException {
		// A console is required for prompting, so a null one fails here rather than at the first
		// prompt.
		if (console == null) {
			throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING")); 
		}
		return new Builder(console, log, sdwProvider, standalonePromptsProvider);
	}

	// Values found in Defaults
	private static final String EXISTING_PASSWORD = "*****";
	private static final String DEFAULT_PROTOCOL = "HTTP";
	private static final String DEFAULT_PROTOCOL_PORT = "8080";
	private static final Map<String, String> DEFAULTS_FEATURE_MAPPING = Maps.toMap("feature.sdw", "true",
			"database.api.enabled", "true", "restEnabledSql.active", "true");
	private static final String DEFAULT_DOC_ROOT = "global/doc_root";
	/**
	 * Standalone defaults: mode on, HTTP on port 8080, no static images path, and a static context
	 * path of "/" plus the product abbreviation.
	 */
	private static final Map<String, String> DEFAULTS_STANDALONE_MAPPING = 
			Maps.toMap("standalone.mode", "true", "standalone.http.port", DEFAULT_PROTOCOL_PORT,
					"standalone.static.path", null, "standalone.static.context.path", "/" + Version.INSTANCE.getProductAbbreviation());
		
	private static final String INDENT_2_SPACES = "  ";
	private static final String INDENT_3_SPACES = "   ";
	private static final String INDENT_5_SPACES = "     ";
	private static final String INDENT_6_SPACES = "      ";
	private static final String INDENT_11_SPACES = "           ";
	
	//Used to retrive settings from settings.xml in conf directory
	private static final Set<String> STANDALONE_SETTINGS = 
			Immutables.sets().builder().add(Iterables.iterable("standalone.http.port", "standalone.https.port", 
					"standalone.https.cert", "standalone.https.cert.key", 
							"standalone.https.host", "standalone.static.path")).build();
	
	public static class Builder {
		private final CommandConsole console;
		private final Log log;
		private final SDWProvider sdwProvider;
		private final StandalonePromptsProvider standalonePromptsProvider;
		private Map<String, String> cmdOptions;
		private Configuration conf;
		private Map<String, String> origParams;
		private InstallType installType;

		Builder(CommandConsole console, Log log, SDWProvider sdwProvider, StandalonePromptsProvider standalonePromptsProvider) {
			this.console = console;
			this.log = log;
			this.sdwProvider = sdwProvider;
			this.standalonePromptsProvider = standalonePromptsProvider;
		}

		public InteractiveMultipleOptions build() {
			// The constructor reads flags from cmdOptions, so null becomes an empty map.
			if (cmdOptions == null) {
				cmdOptions = Maps.empty();
			}
			return new InteractiveMultipleOptions(console, log, sdwProvider, standalonePromptsProvider, cmdOptions, conf, installType, origParams);
		}

		public Builder
				cmdOptions(Map<String, String> cmdOptions) {
			this.cmdOptions = cmdOptions;
			return this;
		}

		public Builder configuration(Configuration conf) {
			this.conf = conf;
			return this;
		}
		
		public Builder installParams(Map<String, String> installParams) {
			this.origParams = installParams;
			return this;
		}
		
		public Builder installType(InstallType installType) {
			this.installType = installType;
			return this;
		}

	}

}
