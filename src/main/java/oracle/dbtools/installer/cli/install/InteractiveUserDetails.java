/*
 * Prompts for user credentials during installation: the administrator login, the database user,
 * the runtime public-user password and PL/SQL gateway settings, each returned as a map from
 * setting names to values. Several methods hand the instance's console, log, configuration and
 * command-line options to inherited helpers such as databaseUser, plSqlGateway and
 * promptProxyUser. Instances come from the nested Builder, which requires a console and
 * substitutes an empty options map.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.conn.VerifyConnection;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class InteractiveUserDetails extends BaseInteractive {
	
	private final Map<String, String> cmdOptions;
	private final Configuration conf;
	private final CommandConsole console;
	private final Log log;
	private final InstallType installType;
	
	public InteractiveUserDetails(CommandConsole console, Log log, Map<String, String> cmdOptions, Configuration conf,
			InstallType installType) {
		this.console = console;
		this.log = log;
		this.cmdOptions = cmdOptions;
		this.conf = conf;
		this.installType = installType;
	}
	
	/**
	 * The admin name defaults to the admin-user option, or to ADMIN for ADB installs when that
	 * option is empty, and is normalised by UserConnect.checkUsername. With includeRelease, the
	 * credentials go to VerifyConnection, using an ADB connection for ADB installs, and its result
	 * map is returned. Otherwise the name and password are returned unchecked under sys.user and
	 * sys.password.
	 */
	public Map<String, String> promptAdminUser(Map<String, String> connInfo, boolean includeRelease) throws Exception {
		String defaultAdmin = cmdOptions.get("admin-user");
		if (NullOrEmpty.nullOrEmpty(defaultAdmin) && installType == InstallType.INSTALL_ADB) {
			defaultAdmin = ADMIN;
		}
		String adminUser = ADMIN_USER_PROMPT.prompt(console, defaultAdmin);
		adminUser = UserConnect.checkUsername(adminUser);
		Prompt adminUserPassword = Prompt.builder().instruction(InstallCommandLineMessages.from("PROMPT_DB_PASSWORD", adminUser), Prompt.Type.TRANSIENT_PASSWORD).build();
		String adminPwd = adminUserPassword.prompt(console);
		Map<String, String> adminMap = null;
		if (includeRelease) {
			boolean isAdb = installType == InstallType.INSTALL_ADB;
			adminMap = VerifyConnection.builder(console, log)
					.connectionParameters(connInfo)
					.username(adminUser).encryptedPassword(adminPwd)
					.interactive(true)
					.userType("sys.user")
					.passwordKey("sys.password")
					.passwordType(Prompt.Type.TRANSIENT_PASSWORD)
					.includeDbRelease(includeRelease)
					.useAdbConnection(isAdb)
					.build()
					.verifyUser();
		} else {
			adminMap = Immutables.maps().builder().add("sys.user", adminUser).add("sys.password", adminPwd).build();
		}
		return adminMap;
	}
	
	public Map<String, String> promptDatabaseUser(Map<String, String> connInfo) throws Exception {
		return databaseUser(console, log, connInfo, conf, cmdOptions, true);
	}
	
	/**
	 * Offers S, G or C with G as the default, and the choice is uppercased so lowercase input also
	 * matches. S prompts for a password, and G stores a generated one under user.public.password.
	 * C and any unmatched choice return an empty map.
	 */
	public Map<String, String> promptRuntimePassword(Map<String, String> installParams) throws Exception {
		ImmutableMap.Builder<String, String> userMap = Immutables.maps().builder();
		String choice = PASSWORD_OPTIONS_PROMPT.prompt(console, "G");
        choice = choice.toUpperCase();
        switch (choice) {
        case "S":
            // The allowed password length depends on the db.release.year value in installParams.
            int maxPasswordLen = getMaxPasswordLength(installParams.get("db.release.year"));
            Map<String, String> passwdMap = promptProxyUser(console, maxPasswordLen);
            userMap.add(passwdMap);
            userMap.add("specify.password","true");
            break;
        case "G":
            String encrypt = generateEncryptPassword("ORDS_PUBLIC_USER");
            userMap.add("user.public.password", encrypt);
            userMap.add("generate.password","true");
            break;
        case "C":
            break;
		}
		return userMap.build();
	}

	public Map<String, String> promptPlSqlGateway(Map<String, String> connInfo, String configLoc, String dbPool) throws Exception {
		return plSqlGateway(console, log, connInfo, conf, configLoc, dbPool, cmdOptions, true);
	}
	
	/**
	 * The prompt-password option always forces a password prompt, as do the install and
	 * cdb.install process types. cdb.upgrade prompts only when containers.info exists and contains
	 * "install". Every other case returns a map naming ORDS_PUBLIC_USER with no password; for
	 * example, cdb.upgrade with no containers.info gives that default map.
	 */
	public Map<String, String> publicUserSecretNotUsingConfig(Map<String, String> schemaParams) throws IOException {
		int maxPasswordLen = getMaxPasswordLength(schemaParams.get("db.release.year"));
		if (cmdOptions.containsKey("prompt-password")) {
			return promptProxyUser(console, maxPasswordLen);
		}
		String processType = schemaParams.get("installer");
		log.fine("publicUserSecretNotUsingConfig(), Process Type: "+ processType);
		ImmutableMap.Builder<String, String> pubUserMap = Immutables.maps().builder();
		if ("install".equals(processType) || "cdb.install".equals(processType)) {
			return promptProxyUser(console, maxPasswordLen);
		} else if ("cdb.upgrade".equals(processType)) {
			String containerInfo = schemaParams.get("containers.info");
			if (containerInfo != null) {
				// This is a substring test, so any container text containing "install" triggers
				// the prompt.
				boolean installNeeded = containerInfo.contains("install");
				if (installNeeded) {
					return promptProxyUser(console, maxPasswordLen);
				}
			}
		} else if ("upgrade".equals(processType)) {
			
		} else if ("none".equals(processType)) {
			
		}
		// default
		pubUserMap.add("db.username", "ORDS_PUBLIC_USER");
		pubUserMap.add("user.name.public", "ORDS_PUBLIC_USER");
		return pubUserMap.build();
	}
	
	private static final String ADMIN = "ADMIN";
	
	private static final Prompt ADMIN_USER_PROMPT = Prompt.builder()
			.headingInstruction(InstallCommandLineMessages.from("INFO_ADMIN_LOGIN"))
			.instruction(InstallCommandLineMessages.from("PROMPT_ADMIN_USER"))
			.build();
	
	/**
	 * promptRuntimePassword uses only the returned letter and not the settings attached to these
	 * options.
	 */
	private static final Prompt PASSWORD_OPTIONS_PROMPT = Prompt.builder()
			.headingInstruction(InstallCommandLineMessages.from("HDR_PROMPT_RUNTIME_PWD"))
			.addAlphaOption("S", InstallCommandLineMessages.from("OPT_SPECIFY_OWN_PWD"), false,
                    "specify.password", "true")
            .addAlphaOption("G", InstallCommandLineMessages.from("OPT_GENERATE_PWD"), false,
                    "generate.password", "true")
            .addAlphaOption("C", InstallCommandLineMessages.from("OPT_CANCEL_CHG_PWD"), false,
                    "C", "true")
			.build();

	public static Builder builder(CommandConsole console, Log log) throws IOException {
		if (console == null) {
			throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
		}
		return new Builder(console, log);
	}
	
	public static class Builder {
		private Map<String, String> cmdOptions;
		private Configuration conf;
		private InstallType installType;
		private final CommandConsole console;
		private final Log log;

		Builder(CommandConsole console, Log log) {
			this.console = console;
			this.log = log;
			
		}
		
		/**
		 * An empty default lets get and containsKey be called on cmdOptions without a null check.
		 */
		public InteractiveUserDetails build() {
			if (cmdOptions == null) {
				cmdOptions = Maps.empty();
			}
			return new InteractiveUserDetails(console, log, cmdOptions, conf, installType);
		}
		
		public Builder cmdOptions(Map<String, String> cmdOptions) {
			this.cmdOptions = cmdOptions;
			return this;
		}
		
		public Builder configuration(Configuration conf) {
			this.conf = conf;
			return this;
		}
		
		public Builder installType(InstallType installType) {
			this.installType = installType;
			return this;
		}
	}
}
