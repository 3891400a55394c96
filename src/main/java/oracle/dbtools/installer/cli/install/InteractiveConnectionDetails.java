/*
 * Gathers the settings needed to reach the installer's database, either by prompting on the
 * console or by deriving them from existing parameter maps and configuration. connectionDetails
 * first looks for a tnsnames file. If the user picks one of its aliases, the TNS details for that
 * alias are returned straight away. Otherwise the user chooses basic, TNS or custom URL, and the
 * matching interactive class collects the rest. The preselected type in that menu is inferred from
 * command-line option names first, then from configured settings. Static helpers reduce a
 * parameter map to one type's keys, read settings back from a configuration, and match a host name
 * against the database host.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.BaseCLI;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.jdbc.tns.TNSNames;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.utils.TNSHelper;

public class InteractiveConnectionDetails extends BaseCLI {
	/** all the connection settings */
	public static final Set<String> CONNECTION_SETTINGS = Immutables.<String>sets().builder()
			.add(Iterables.iterable(new String[]{"db.connectionType","db.hostname",
					"db.port","db.servicename","db.sid",
					"db.tnsAliasName","db.tnsDirectory",
					"db.customURL"
					}))
			.build();

	private final Map<String,String> cmdOptions;
	private final Configuration conf;
	private final CommandConsole console;
	private final InstallType installType;
	private final Log log;

	public InteractiveConnectionDetails(CommandConsole console, Log log, Map<String,String> cmdOptions, InstallType installType, Configuration conf) {
		this.console = console;
		this.log = log;
		this.cmdOptions = cmdOptions;
		this.installType = installType;
		this.conf = conf;
	}

	/**
	 * Copies the prompted result into an immutable map; any exception from a prompt or sub-prompt
	 * reaches the caller unchanged.
	 */
	public Map<String,String> connectionDetails() throws Exception {
		ImmutableMap.Builder<String,String> connDetailsMap = Immutables.maps().builder();
		Map<String,String> connInfo = promptConnectionDetails();
		connDetailsMap.add(connInfo);
		return connDetailsMap.build();
	}

	/**
	 * Infers the type to preselect. Command-line option names win, tested in the order basic, tns,
	 * customurl, so options {db-port, db-tns-alias} give "basic". Only the presence of an option
	 * counts, not its value. With no matching option, an explicit db.connectionType in conf wins;
	 * failing that, the first group with a non-empty setting decides. The result is "basic" when
	 * nothing applies.
	 */
	private String getDefaultConnectionType(Configuration conf) {
		String connType = null;

		Set<String> option = cmdOptions.keySet();

		if (option.contains("db-hostname") || option.contains("db-port") || option.contains("db-servicename") ||
				option.contains("db-sid")) {
			connType = "basic";
		} else if (option.contains("db-tns-alias") || option.contains("db-tns-dir")) {
			connType = "tns";
		} else if (option.contains("db-custom-url")) {
			connType = "customurl";
		}
		// conf is null when the builder was given no configuration, and then only the command-line
		// inference and the basic fallback apply.
		if (connType == null && conf != null) {
			connType = conf.get("db.connectionType");
			if (NullOrEmpty.nullOrEmpty(connType)) {
				
				if (NullOrEmpty.nullOrEmpty(conf.get("db.hostname")) && NullOrEmpty.nullOrEmpty(conf.get("db.port")) && 
						NullOrEmpty.nullOrEmpty(conf.get("db.servicename")) && NullOrEmpty.nullOrEmpty(conf.get("db.sid"))) {
					if (NullOrEmpty.nullOrEmpty(conf.get("db.tnsAliasName")) && NullOrEmpty.nullOrEmpty(conf.get("db.tnsDirectory")))  {
						if (!NullOrEmpty.nullOrEmpty(conf.get("db.customURL")) ) {
							connType = "customurl";
						}
					} else {
						connType = "tns";
					}
				} else {
					connType = "basic";
				}
			} 
		}
		if (NullOrEmpty.nullOrEmpty(connType)) {
			connType = "basic";
		}
		return connType;
	}

	/**
	 * Offers the aliases of a discovered tnsnames file first; choosing one ends the prompting with
	 * that alias's details. Choosing S, or finding no usable file or no entries, falls through to
	 * the connection-type prompt.
	 */
	private Map<String,String> promptConnectionDetails() throws Exception {
		ImmutableMap.Builder<String,String> connInfoMap = Immutables.maps().builder();
		TNSNames tnsNames = null;

		String tnsFile = null;

		try {
			// The TNS helper package is silenced while the tnsnames file is located. Any failure
			// just leaves tnsFile null, so the flow falls back to the type prompt.
			Logger.getLogger("oracle.dbtools.raptor.utils").setLevel(Level.OFF);
			tnsFile = TNSHelper.getTnsnamesFile();
		} catch (Exception e) { 
			/*eat it*/ } finally {
				// Sets the level to INFO afterwards, whatever level the logger had before.
				Logger.getLogger("oracle.dbtools.raptor.utils").setLevel(Level.INFO);
			}

		Path tnsPath = (tnsFile != null) ? Paths.get(tnsFile) : null;

		// Only an existing regular file leads to the alias list; a missing path or a directory
		// skips it.
		if (tnsPath != null && Files.exists(tnsPath) && !Files.isDirectory(tnsPath)) {

			InteractiveTnsConn tnsInfo = InteractiveTnsConn.builder(console,log).
					cmdOptions(cmdOptions).
					configuration(conf).
					installType(installType).
					build();

			tnsNames = tnsInfo.readTnsNames(tnsPath);

			if ( tnsNames != null) {
				Prompt.Builder promptBldr = null;

				promptBldr = tnsInfo.buildTnsEntriesOptions(tnsNames, "db.tnsAliasName", "HDR_PROMPT_TNS_NAMES_OR_SPECIFY");
				// buildTnsEntriesOptions can return null, and then the alias list is skipped.
				if (promptBldr != null) {  
					// The extra S option lets the user ignore the listed aliases and enter the
					// connection by hand.
					promptBldr = promptBldr.addAlphaOption("S", InstallCommandLineMessages.from("PROMPT_CONN_SPECIFY"), false, new String[]{"db.tnsAliasName","specify.connection"});
					Prompt tnsAliasListPrompt = promptBldr.build();
					// Pressing enter selects "1", the first listed entry.
					String choice = tnsAliasListPrompt.prompt(console, "1");

					// The comparison is upper-cased, so "s" also selects manual entry.
					if (!CHOICE_SPECIFY_CONN.equals(choice.toUpperCase())) {
						Map<String,String> choiceMap = tnsAliasListPrompt.getOptionSettings(choice);

						String tnsAlias = choiceMap.get("db.tnsAliasName");
						// The TNS directory is the folder that holds the discovered tnsnames file.
						String tnsDir = tnsPath.getParent().toString();
						Map<String,String> tnsConnInfo = InteractiveTnsConn.tnsDetails(tnsAlias, tnsDir, true);
						connInfoMap.add(tnsConnInfo);
						return connInfoMap.build();
					}
				}
			}
		}

		Map<String,String> connInfo = promptDbConnInfo();
		connInfoMap.add(connInfo);
		return connInfoMap.build();
	}


	/**
	 * Asks for the type, then hands off to the class for that type. The result merges the type map
	 * with that class's answers. An unrecognised type raises IOException with
	 * ERR_CONN_TYPE_UNKNOWN.
	 */
	private Map<String,String> promptDbConnInfo() throws Exception {
		ImmutableMap.Builder<String,String> connDbInfoMap = Immutables.maps().builder();

		Map<String,String> dbConnTypeMap = promptDbConnType();
		connDbInfoMap.add(dbConnTypeMap);

		String dbConnType = dbConnTypeMap.get("db.connectionType");

		if ("basic".equals(dbConnType)) {
			Map<String,String> basicInfo = InteractiveBasicConn.builder(console, log).
					configuration(conf).
					cmdOptions(cmdOptions).
					build().promptBasicConn();

			connDbInfoMap.add(basicInfo);
		} else if ("tns".equals(dbConnType)) {

			Map<String,String> tnsInfo = InteractiveTnsConn.builder(console, log).
					configuration(conf).
					cmdOptions(cmdOptions).
					installType(installType).
					build().promptTnsConn();

			connDbInfoMap.add(tnsInfo);
		} else if ("customurl".equals(dbConnType)) {
			Map<String,String> customUrlInfo = InteractiveCustomUrlConn.builder(console, log).
					configuration(conf).
					cmdOptions(cmdOptions).
					build().promptCustomUrlConn();

			connDbInfoMap.add(customUrlInfo);
		} else {
			throw new IOException(InstallCommandLineMessages.format("ERR_CONN_TYPE_UNKNOWN", dbConnType));
		}
		return connDbInfoMap.build();
	}

	private Map<String,String> promptDbConnType() throws IOException {
		// A non-empty db-sid option forces basic without showing the menu.
		if(!NullOrEmpty.nullOrEmpty(cmdOptions.get("db-sid"))) {
			//If SID is provided return basic connection type
			return Immutables.maps().builder().add("db.connectionType","basic").build();
		}

		String defaultConnType = getDefaultConnectionType(conf);
		String defaultChoice = null;
		// Turns the inferred type into its menu answer, e.g. "tns" becomes "2"; that answer is
		// used as the prompt default.
		if ("basic".equals(defaultConnType)) {
			defaultChoice = CHOICE_DB_CONN_BASIC;
		} else if ("tns".equals(defaultConnType)) {
			defaultChoice = CHOICE_DB_CONN_TNS;
		} else if ("customurl".equals(defaultConnType)) {
			defaultChoice = CHOICE_DB_CONN_CUSTOM_URL;
		} else {
			defaultChoice = CHOICE_DB_CONN_BASIC;
		}

		String value = DB_CONN_TYPE_PROMPT.prompt(console,defaultChoice);
		// The chosen option's settings carry db.connectionType.
		Map<String,String> dbConnTypeMap = DB_CONN_TYPE_PROMPT.getOptionSettings(value);
		return Immutables.maps().builder().add(dbConnTypeMap).build();
	}


	/**
	 * Default answers for DB_CONN_TYPE_PROMPT; CHOICE_SPECIFY_CONN is the S option added to the
	 * TNS alias list.
	 */
	private static final String CHOICE_DB_CONN_BASIC = "1";
	private static final String CHOICE_DB_CONN_TNS = "2";
	private static final String CHOICE_DB_CONN_CUSTOM_URL = "3";
	private static final String CHOICE_SPECIFY_CONN = "S";

	/**
	 * Shared static prompt; each option sets db.connectionType to basic, tns or customurl.
	 */
	private static final Prompt DB_CONN_TYPE_PROMPT = Prompt.builder().
			headingInstruction(InstallCommandLineMessages.from("PROMPT_DB_CONNECTION_TYPE")).
			addOption(InstallCommandLineMessages.from("OPTION_BASIC"), new String[]{"db.connectionType","basic"}). 
			addOption(InstallCommandLineMessages.from("OPTION_TNS"), new String[]{"db.connectionType","tns"}).
			addOption(InstallCommandLineMessages.from("OPTION_CUSTOM"), new String[]{"db.connectionType","customurl"}).
			build();

	/**
	 * A null console is rejected with IOException before any builder exists.
	 */
	public static Builder builder(CommandConsole console, Log log) throws IOException {
		if (console == null) {
			throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
		}
		return new Builder(console, log);
	}

	public static class Builder {
		private Map<String,String> cmdOptions;
		private Configuration conf;
		private final CommandConsole console;
		private InstallType installType;
		private final Log log;

		Builder(CommandConsole console, Log log) {
			this.console = console;
			this.log = log;
		}

		/**
		 * A missing cmdOptions becomes an empty map, so option lookups never hit null; conf and
		 * installType may stay null.
		 */
		public InteractiveConnectionDetails build() {
			if (cmdOptions == null) {
				cmdOptions = Maps.empty();
			}
			return new InteractiveConnectionDetails(console, log, cmdOptions, installType, conf);
		}
		public Builder cmdOptions(Map<String,String> cmdOptions) {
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


	/*  Logic to validate
	 *  the host name can be null
	 *  0.0.0.0 - all ipnetworks
	 *  localhost
	 *  Other Host name that is validated is the one that matches IP address for the localhost
	 */
	public static boolean verifyhostname(String dbHostName, String dbIpAddress, String hostName) {
		// Passes a null domain, so the host.domain comparison is skipped.
		return verifyhostname(dbHostName, dbIpAddress, null, hostName);
	}

	public static boolean verifyhostname(String dbHostName, String dbIpAddress, String dbDomain, String hostName) {
		if (hostName == null || hostName.trim().isEmpty()) {
			return false;
		}
		String host = hostName.trim();
		String serverHost = (dbHostName != null) ? dbHostName.trim() : null;
		String serverIpAddr = dbIpAddress;

		if (host.equals("0.0.0.0")) {
			//check for all ip networks
			return true;
		}

		if (host.equalsIgnoreCase("localhost")) {
			//check for all localhost
			return true;
		}

		if (serverHost != null && host.equalsIgnoreCase(serverHost)) {
			//hostname is the same as identified as database server
			return true;
		}

		if (serverIpAddr != null && host.equals(serverIpAddr)) {
			//hostname is the same as identified as database server
			return true;
		}
		if (serverHost != null && dbDomain != null) {
			//In container database the dbHost to use is 
			// dbHost.dbDomain
			String dbHostDbDomain = serverHost + "."+ dbDomain ;
			if (host.equalsIgnoreCase(dbHostDbDomain)) {
				return true;
			}
		}
		return false;

	}


	/**
	 * Copies host and port as given, null included. The service name is used when non-empty,
	 * otherwise the SID, so the result never holds both.
	 */
	public static Map<String,String> basicConnInfo(Map<String,String> paramsMap) {
		ImmutableMap.Builder<String,String> basicConnMap = Immutables.maps().builder();

		String host = paramsMap.get("db.hostname");
		String port = paramsMap.get("db.port");
		String serviceName = paramsMap.get("db.servicename");
		String sid = paramsMap.get("db.sid");

		basicConnMap.add("db.hostname", host).
		add("db.port", port);
		if (!NullOrEmpty.nullOrEmpty(serviceName)) {
			basicConnMap.add("db.servicename", serviceName);
		} else {
			basicConnMap.add("db.sid", sid);
		}

		return basicConnMap.build();
	}

	/**
	 * Builds the map for the type that connectionType infers, adds sys.user when present, and sets
	 * db.connectionType explicitly.
	 */
	public static Map<String,String> connectionInfo(Map<String,String> paramsMap) {
		ImmutableMap.Builder<String,String> connInfoMap = Immutables.maps().builder();


		String connType = connectionType(paramsMap);
		Map<String,String> connInfo = null;
		if ("basic".equals(connType)) {
			connInfo = basicConnInfo(paramsMap);
		} else if ("tns".equals(connType)) {
			connInfo = tnsConnInfo(paramsMap);
		} else if ("customurl".equals(connType)) {
			connInfo = customUrlConnInfo(paramsMap);
		}
		
		String adminUser = paramsMap.get("sys.user");
		if (adminUser != null) {
			connInfoMap.add("sys.user", adminUser);
		}
		
		connInfoMap.add("db.connectionType", connType).add(connInfo);
		return connInfoMap.build();

	}


	/**
	 * An explicit db.connectionType is returned unchanged. Otherwise the keys present decide:
	 * basic keys first, then TNS, then custom URL, with basic as the default. Unlike
	 * getDefaultConnectionType, a key holding an empty value still counts.
	 */
	public static String connectionType(Map<String,String> paramsMap) {
		String connType = paramsMap.get("db.connectionType");

		if (connType == null) {
			if (paramsMap.containsKey("db.hostname") ||
					paramsMap.containsKey("db.port") ||
					paramsMap.containsKey("db.servicename") ||
					paramsMap.containsKey("db.sid")) {
				connType="basic";         		
			} else if (paramsMap.containsKey("db.tnsAliasName") || paramsMap.containsKey("db.tnsDirectory")) {
				connType="tns";
			} else if (paramsMap.containsKey("db.customURL")) {
				connType="customurl";
			} else {
				connType="basic";
			}
		}
		return connType;
	}

	/**
	 * Copies only db.customURL; the parsed host, port and service parts are not added here.
	 */
	public static Map<String,String> customUrlConnInfo(Map<String,String> paramsMap) { 
		ImmutableMap.Builder<String,String> customConnMap = Immutables.maps().builder();

		String customUrl = paramsMap.get("db.customURL");
		customConnMap.add("db.customURL", customUrl);

		return customConnMap.build();
	}
	
	
	/**
	 * Keeps each CONNECTION_SETTINGS value that is non-empty. The tns and customurl types are then
	 * enriched with details resolved from the alias and directory or parsed from the URL. Basic or
	 * an absent type returns just the raw settings.
	 */
	public static Map<String,String> getConnectionInfo(Configuration conf) throws IOException {

		ImmutableMap.Builder<String,String> connInfoMap = Immutables.maps().builder();
		for (String key : CONNECTION_SETTINGS) {
			String value = conf.get(key);
			if (!NullOrEmpty.nullOrEmpty(value)) {
				connInfoMap.add(key,value);
			}
		}
		// Reads back from the builder, so only the non-empty values gathered above are visible.
		String connType = connInfoMap.get("db.connectionType");
		if (connType != null) {
			if ("tns".equals(connType)) {
				String tnsalias = connInfoMap.get("db.tnsAliasName");	
				String tnsDir =	connInfoMap.get("db.tnsDirectory"); 
				
				Map<String,String> tnsMap = InteractiveTnsConn.tnsDetails(tnsalias, tnsDir, true);
				connInfoMap.add(tnsMap);
			} else if ("customurl".equals(connType)) {

				String customUrl =	connInfoMap.get("db.customURL");
				
				Map<String,String> customUrlMap = InteractiveCustomUrlConn.customUrlDetails(customUrl);
				connInfoMap.add(customUrlMap);
			}
		}
		return connInfoMap.build();
	}
	/**
	 * Copies the alias and directory as given, nulls included.
	 */
	public static Map<String,String> tnsConnInfo(Map<String,String> paramsMap) {
		ImmutableMap.Builder<String,String> tnsConnMap = Immutables.maps().builder();

		String tnsAlias = paramsMap.get("db.tnsAliasName");
		String tnsDir = paramsMap.get("db.tnsDirectory");

		tnsConnMap.add("db.tnsAliasName", tnsAlias).add("db.tnsDirectory", tnsDir);

		return tnsConnMap.build();
	}

	/**
	 * Maps each type's own keys (tns.* for TNS, customUrl.* for custom URL) onto the shared
	 * db.hostname, db.port, db.servicename and db.sid keys, so callers read one set. A missing or
	 * unknown type gives an empty map, and single values may be null.
	 */
	public static Map<String,String> extractHostPortServicename(Map<String,String> connParams) {
		ImmutableMap.Builder<String,String> connInfoMap = Immutables.maps().builder();

		String connType = connParams.get("db.connectionType");
		if (connType != null) {
			if ("basic".equals(connType)) {
				connInfoMap.add("db.hostname",connParams.get("db.hostname"));
				connInfoMap.add("db.port",connParams.get("db.port"));
				connInfoMap.add("db.servicename",connParams.get("db.servicename"));
				connInfoMap.add("db.sid",connParams.get("db.sid"));
			}else if ("tns".equals(connType)) {
				connInfoMap.add("db.hostname",connParams.get("tns.host"));
				connInfoMap.add("db.port",connParams.get("tns.port"));
				connInfoMap.add("db.servicename",connParams.get("tns.servicename"));
				connInfoMap.add("db.sid",connParams.get("tns.sid"));
			} else if ("customurl".equals(connType)) {
				connInfoMap.add("db.hostname",connParams.get("customUrl.host"));
				connInfoMap.add("db.port",connParams.get("customUrl.port"));
				connInfoMap.add("db.servicename",connParams.get("customUrl.servicename"));
				connInfoMap.add("db.sid",connParams.get("customUrl.sid"));
			}
		}
		return connInfoMap.build();
	}


}
