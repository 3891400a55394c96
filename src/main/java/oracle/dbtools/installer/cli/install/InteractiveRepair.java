package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Handles interactive prompting during a repair of an existing ORDS install.
 * The user is asked for an existing configuration location and the following
 * details about the database object overhead the ORDS installer sets up for
 * each connection pool:
 * <ul>
 * <li>connection info for the configuration location/connection pool</li>
 * <li>an admin user with required Oracle roles for managing database objects</li>
 * <li>the schema parameters for the ORDS database objects</li>
 * </ul>
 */
public class InteractiveRepair extends BaseInteractive {
	private final Map<String, String> cmdOptions;
	private final CommandConsole console;
	private final InstallType installType;
	private final Log log;
	
	/**
	 * Created via its builder.
	 * 
	 * @see InteractiveRepair#builder(CommandConsole, Log)
	 */
	public InteractiveRepair(CommandConsole console, Log log, Map<String, String> cmdOptions,
			InstallType installType) {
		this.console = console;
		this.log = log;
		this.cmdOptions = cmdOptions;
		this.installType = installType;
	}

	/**
	 * Repair prompts follow the install order but never create a folder or pool, and they always
	 * go through the schema parameter step.
	 */
	public Map<String, String> repairPrompts() throws Exception {
		showTitle();
		ImmutableMap.Builder<String, String> repairMap = Immutables.maps().builder();

		Configuration conf = null;
		
		// Repair uses an existing configuration, so the folder is not created. The location is not
		// checked for empty here.
		Map<String, String> configLocMap = configLocationOption(log, cmdOptions, false);
		// The pool prompts run as for a db-only install (true, false), because repair only sets up
		// database objects.
		Map<String, String> dbPoolMap = InteractiveDatabasePools.builder(console, log).cmdOptions(cmdOptions)
				.installType(installType).build().promptDbPool(configLocMap.get("config"), true, false);
		
		boolean specifyConnOnly = dbPoolMap.containsKey("specify.connection");
		// The configuration is loaded only when the folder exists and the user did not choose to
		// specify a connection. Otherwise conf stays null.
		if( specifyConnOnly){
			//interactive does not need to log this
			log.fine("Chose to specify the connection only");
		}else if ("folder.exists".equals(configLocMap.get("folder.status"))){
			String configLoc = configLocMap.get("config");
			String dbPool = dbPoolMap.get("db-pool");
			conf = getConfiguration(log, configLoc, dbPool);
		}
		
		
		repairMap
		// add configuration location info
		.add(configLocMap)
		// add connection/pool name info
		.add(dbPoolMap);

		Map<String, String> adminConnInfoMap = null;
		// Stored connection details are reused when a configuration was loaded. Otherwise the user
		// is prompted for them.
		if (!specifyConnOnly && conf!=null){
			adminConnInfoMap = InteractiveConnectionDetails.getConnectionInfo(conf);
		} else {
			adminConnInfoMap = InteractiveConnectionDetails
					.builder(console, log)
					.cmdOptions(cmdOptions)
					.configuration(conf)
					.installType(installType)
					.build()
					.connectionDetails();
		}

		InteractiveUserDetails userInfo = InteractiveUserDetails
				.builder(console, log)
				.cmdOptions(cmdOptions)
				.configuration(conf)
				.installType(installType)
				.build();
		
		// false: repair works on an existing pool, so the admin user is not prompted as for pool
		// creation.
		Map<String, String> adminUserMap = userInfo
				.promptAdminUser(adminConnInfoMap, /*isCreatePool*/false);

		// Unlike install, the schema prompts get only connection and admin user details, not the
		// location or pool maps.
		Map<String, String> adminInfoMap = Immutables.maps().builder()
				.add(adminConnInfoMap)
				.add(adminUserMap) // add newly created admin user info
				.build();

		// repair specific - schema, tablespace, tablespace for indexes etc .
		Map<String, String> schemaParams = getSchemaParameters(console, log, cmdOptions, installType, adminInfoMap);
		repairMap.add(schemaParams);

		// On skip, the log folder step is left out.
		if ("skip".equals(schemaParams.get("installer"))){
			return repairMap.build();
		}

		// create log folder if it doesnt already exist
		Map<String, String> logFolderMap = logFolderOption(log, cmdOptions);
	    return repairMap.add(logFolderMap).build();
	}

	/** print title of prompt for display on console */
	private void showTitle() throws IOException {
		console.println(InstallCommandLineMessages.from("PROMPT_REPAIR_TITLE", Version.INSTANCE.getProductName()));
	}

	/**
	 * Return a builder for {@link InteractiveRepair}.
	 * 
	 * @param console
	 *            the console to be used for input/output; mandatory
	 * @param log
	 *            the log to be used; mandatory
	 * @return a builder allowing optional parameters to be specified
	 * @throws IOException
	 */
	public static Builder builder(CommandConsole console, Log log) throws IOException {
		if (console == null) {
			throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
		}
		return new Builder(console, log);
	}

	/**
	 * Builder for {@link InteractiveRepair}s.
	 */
	public static class Builder {
		private Map<String, String> cmdOptions;
		private final CommandConsole console;
		private InstallType installType;
		private final Log log;

		Builder(CommandConsole console, Log log) {
			this.console = console;
			this.log = log;
		}

		/** build an {@link InteractiveRepair} */
		public InteractiveRepair build() {
			if (cmdOptions == null) {
				cmdOptions = Maps.empty();
			}
			return new InteractiveRepair(console, log, cmdOptions, installType);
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
