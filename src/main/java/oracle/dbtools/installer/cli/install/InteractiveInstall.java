package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.plugin.SDWProvider;
import oracle.dbtools.installer.plugin.StandalonePromptsProvider;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Handles interactive prompting during a fresh ORDS install.
 */
public class InteractiveInstall extends BaseInteractive {
	private final Map<String, String> cmdOptions;
	private final CommandConsole console;
	private final InstallType installType;
	private final Log log;
	private final SDWProvider sdwProvider;
	private final StandalonePromptsProvider standalonePromptsProvider;
	private final boolean dbOnly;
	private final boolean configOnly;
	
	/**
	 * Created via its builder.
	 * 
	 * @see InteractiveInstall#builder(CommandConsole, Log, SDWProvider,
	 *      StandalonePromptsProvider)
	 */
	public InteractiveInstall(CommandConsole console, Log log, SDWProvider sdwProvider, StandalonePromptsProvider standalonePromptsProvider,
			Map<String, String> cmdOptions, InstallType installType) {
		this.console = console;
		this.log = log;
		this.sdwProvider = sdwProvider;
		this.standalonePromptsProvider = standalonePromptsProvider;
		this.cmdOptions = cmdOptions;
		this.installType = installType;
		// Each flag is set when its key is present at all, whatever its value, so "db-only=false"
		// still counts as a db-only install.
		this.dbOnly = cmdOptions.containsKey("db-only") ;
		this.configOnly = cmdOptions.containsKey("config-only");
	}

	/**
	 * Runs the install prompts in a fixed order, each step fed by the maps gathered before it. It
	 * returns early when a script is to be generated or the installer is "skip".
	 */
	public Map<String, String> installPrompts() throws Exception {
		showTitle();
		ImmutableMap.Builder<String, String> installMap = Immutables.maps().builder();
		// set install type/step if applicable
		Map<String, String> installTypeMap = installationType();
		installMap.add(installTypeMap);
		
		
		// A db-only install writes no configuration, so the configuration folder is not created
		// for it.
		boolean createFolder = !dbOnly;
		// prompt for configuration location folder
		Map<String, String> configLocMap = configLocationOption(log, cmdOptions, createFolder);
		String configLoc = configLocMap.get("config");
		// Every later step needs the configuration location, so an empty one stops the install
		// here.
		if( NullOrEmpty.nullOrEmpty(configLoc)){
			throw new InstallerException(InstallCommandLineMessages.getString("ERR_CONFIG_FOLDER_INVALID"));
		}
		
		// prompt for database pool - select or create a new pool
		Map<String, String> dbPoolMap = InteractiveDatabasePools.builder(console, log).cmdOptions(cmdOptions)
				.installType(installType).build().promptDbPool(configLoc, dbOnly, configOnly );


		boolean generateScript = dbPoolMap.containsKey("generate.script");
		// Generating a script returns before any connection, user or schema prompts. The admin
		// details come from dbPoolMap.
		if (generateScript) {
			//use dbPoolMap because it has all the admin parameters for connecting
			Map<String, String> scriptInfo = GenerateScript.builder(console, log).cmdOptions(cmdOptions)
					.installType(installType).build().upgradeScript(dbPoolMap);
			installMap.add(scriptInfo);
			
			//add "generate.script key+value to identify that ORDS/APEX is not installed at the completion of installation"
			installMap.add("generate.script", "true");
			return installMap.build();
		}

		// whether a new database pool is to be created
		boolean createPool = false;
		// If this is a db-only install, then do not create a db pool.
		if( !dbOnly ) {
			String value = dbPoolMap.get("create.pool");
			if ("true".equals(value)){
				createPool = true;
			}
		}
		boolean specifyConnOnly = dbPoolMap.containsKey("specify.connection");
		

		Configuration conf = null;
		// The stored configuration is read only when the folder already existed and the user did
		// not choose to specify a connection. Otherwise conf stays null and later steps prompt for
		// everything.
		if (specifyConnOnly) {
			// interactive doesnt need to log this
			log.fine("Chose to specify the connection only");
		} else if ("folder.exists".equals(configLocMap.get("folder.status"))){
				String dbPool = dbPoolMap.get("db-pool");
				conf = getConfiguration(log, configLoc, dbPool);
		}
		installMap
				// add configuration location info
				.add(configLocMap)
				// add connection/pool name info
				.add(dbPoolMap);

		Map<String, String> adminConnInfoMap = null;
		// Stored connection details are reused only when a configuration was loaded. For a db-only
		// install the test is on specify.connection; otherwise it is on pool creation, because a
		// new pool needs fresh details.
		if(dbOnly) {
			if( !specifyConnOnly && conf != null) {
				adminConnInfoMap = InteractiveConnectionDetails.getConnectionInfo(conf);
			}else {
				adminConnInfoMap = InteractiveConnectionDetails.builder(console, log).cmdOptions(cmdOptions)
						.configuration(conf).installType(installType).build().connectionDetails();
			}
		}else {
			if (!createPool && conf != null) {
				adminConnInfoMap = InteractiveConnectionDetails.getConnectionInfo(conf);
			} else {
				adminConnInfoMap = InteractiveConnectionDetails.builder(console, log).cmdOptions(cmdOptions)
						.configuration(conf).installType(installType).build().connectionDetails();
			}
		}

		InteractiveUserDetails userInfo = InteractiveUserDetails.builder(console, log).cmdOptions(cmdOptions)
				.configuration(conf).installType(installType).build();

		// This map is assembled apart from installMap because installMap is not built yet and the
		// user prompts need these values now.
		Map<String, String> adminInfoMap = Immutables.maps().builder()
				.add(adminConnInfoMap)
				.add(dbPoolMap) 
				.add(configLocMap)
				.add(installTypeMap)
				.build();
		
		Map<String, String> dbUserMap = userInfo.promptDatabaseUser(adminInfoMap);
		Map<String, String> adminInfoDbUserMap = Maps.merge(adminInfoMap, dbUserMap);

		// installMap already holds configLocMap and dbPoolMap here, so "config" and "db-pool" come
		// from those prompts.
		Map<String, String> gatewayMap = userInfo.promptPlSqlGateway(adminInfoDbUserMap, installMap.get("config"), installMap.get("db-pool"));
		Map<String, String> adminGatewayMap = Maps.merge(adminInfoDbUserMap, gatewayMap);
		// A config-only install does not touch the database schema, so the schema parameter
		// prompts are skipped.
		Map<String, String> schemaParams = configOnly ? adminGatewayMap : getSchemaParameters(console, log, cmdOptions, installType, adminGatewayMap);
		
		//schemaMap should have installer
		if("skip".equals(schemaParams.get("installer"))){
			// This returns everything gathered so far, including the schema parameters that carry
			// the skip.
			return installMap.add(schemaParams).build();
		}
		
		Map<String, String> allSettings = null;
		// With an existing pool and a database install, the schema parameters are the final
		// settings, so the pool-wide options are not prompted.
		if (!createPool && !configOnly) {
			allSettings = schemaParams ;
			installMap.add(allSettings);
		} else {
			
			if (createPool && !configOnly) { 
				//log before creating the pool:
				String installer = schemaParams.get("installer");
				if ("install".equals(installer) || "cdb.install".equals(installer)) {
					log.info(InstallCommandLineMessages.getString("MSG_ORDS_NOT_INSTALLED")+"\n");
				}
			}

			allSettings = InteractiveMultipleOptions.builder(console, log, sdwProvider, standalonePromptsProvider)
					.cmdOptions(cmdOptions)// command line params
					.configuration(conf) // current config (if already there)
					.installParams(schemaParams) // installer params
					.installType(installType).build().multipleSettingsOptions();
			if ("skip".equals(allSettings.get("installer"))) {
				// A skip at this point throws away everything collected and returns only
				// installer=skip.
				return Immutables.maps().builder().add("installer","skip").build();
			}

			// add the collected settings
			installMap.add(allSettings);
			Map<String, String> apexValidationFunc = checkValidationFunction(log, allSettings);
			installMap.add(apexValidationFunc);
			
			Map<String, String> dbServiceNameSuffixMap = checkDbDomain(allSettings);
			if (!dbServiceNameSuffixMap.isEmpty() ){
			installMap.add(dbServiceNameSuffixMap);
			}
		}

		
		
		Map<String, String> pubSecretMap;
		// allSettings is assigned on both paths above, so it is never null here.
		if( specifyConnOnly ){
			pubSecretMap = userInfo.publicUserSecretNotUsingConfig(allSettings);
		}else {
			pubSecretMap = publicUserSecret(console, log, conf, allSettings, cmdOptions, /*promptPassword*/true);
		}
		InstallUtils.lookValues(log, pubSecretMap, "pubSecretMap(), check values:");
		
		Map<String, String> pubUserVerifyMap ;
		// A config-only install does not connect as the public user, so there is nothing to
		// verify.
		if( !configOnly ){
			pubUserVerifyMap = verifyPublicUserConnection(console, log, allSettings, pubSecretMap, specifyConnOnly);
		}else {
			pubUserVerifyMap = Maps.empty();
		}
		InstallUtils.lookValues(log, pubUserVerifyMap, "pubUserVerifyMap(), check values:");

		Map<String, String> pubUserConnInfo = Immutables.maps().builder().add(pubSecretMap).add(pubUserVerifyMap)
				.build();
		
		installMap.add(pubUserConnInfo);

		
		if ("skip".equals(allSettings.get("installer"))) {
			return installMap.build();
		}

		// create log folder if it doesnt already exist
		Map<String, String> logFolderMap = logFolderOption(log, cmdOptions);
		installMap.add(logFolderMap);
		
		return installMap.build();
	}

	/** print title of prompt for display on console */
	private void showTitle() throws IOException {
		console.println(InstallCommandLineMessages.from("PROMPT_INSTALL_TITLE", Version.INSTANCE.getProductName()));
	}
	
	private Map<String,String> installationType( ) {
		   ImmutableMap.Builder<String,String> typeMap = Immutables.maps().builder();
		   // The two options are mutually exclusive. Each maps to a single type key below.
		   if( dbOnly && configOnly ) {
				throw new InstallerException("Error cannot combine --db-only and --config-only options for install command.");
		   }
		   if( dbOnly ) {
			   typeMap.add("db-only", "true");
		   }else if( configOnly ) {
			   typeMap.add("config-only", "true");
		   }
		   return typeMap.build();
	}
	
	
	/**
	 * Return a builder for {@link InteractiveInstall}.
	 * 
	 * @param console
	 *            the console to be used for input/output; mandatory
	 * @param log
	 *            the log to be used; mandatory
	 * @return a builder allowing optional parameters to be specified
	 * @throws IOException
	 */
	public static Builder builder(CommandConsole console, Log log, SDWProvider sdwProvider, StandalonePromptsProvider standalonePromptsProvider)
			throws IOException {
		// The console is checked here, so a Builder never holds a null console. log is not
		// checked.
		if (console == null) {
			throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
		}
		return new Builder(console, log, sdwProvider, standalonePromptsProvider);
	}

	/**
	 * Builder for {@link InteractiveInstall}s.
	 */
	public static class Builder {
		private final CommandConsole console;
		private final Log log;
		private final SDWProvider sdwProvider;
		private final StandalonePromptsProvider standalonePromptsProvider;

		private Map<String, String> cmdOptions;
		private InstallType installType;

		Builder(CommandConsole console, Log log, SDWProvider sdwProvider, StandalonePromptsProvider standalonePromptsProvider) {
			this.console = console;
			this.log = log;
			this.sdwProvider = sdwProvider;
			this.standalonePromptsProvider = standalonePromptsProvider;
		}

		/** build an {@link InteractiveInstall} */
		public InteractiveInstall build() {
			// Defaults to an empty map so the constructor's containsKey calls never meet null.
			// installType may stay null.
			if (cmdOptions == null) {
				cmdOptions = Maps.empty();
			}
			return new InteractiveInstall(console, log, sdwProvider, standalonePromptsProvider, cmdOptions, installType);
		}

		/**
		 * Set the options provided on the command line; optional.
		 * 
		 * @param cmdOptions
		 * @return
		 */
		public Builder cmdOptions(Map<String, String> cmdOptions) {
			this.cmdOptions = cmdOptions;
			return this;
		}



		/**
		 * Set the install type, default is installing ORDS into selected
		 * database; optional.
		 * 
		 * @see InstallType
		 * @param installType
		 * @return
		 */
		public Builder installType(InstallType installType) {
			this.installType = installType;
			return this;
		}

	}
}
