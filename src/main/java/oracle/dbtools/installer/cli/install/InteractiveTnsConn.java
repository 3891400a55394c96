/*
 * Prompts for a TNS-based database connection by asking for a location holding tnsnames.ora,
 * reading it, and offering its aliases as a menu, or asking for a typed alias when no menu can be
 * built. promptTnsConn drives the flow. promptTnsDirectory checks the location, and
 * getTnsAliasPrompt reads the file through readTnsNames and builds the menu via promptTnsAliasList
 * and buildTnsEntriesOptions. tnsDetails then parses the file again to turn the chosen alias into
 * host, port and service name or SID settings. ADB installs list aliases grouped by their _LOW,
 * _MEDIUM and _HIGH suffixes, and instances come from the nested Builder, which requires a
 * console.
 */
package oracle.dbtools.installer.cli.install;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.jdbc.tns.TNSEntry;
import oracle.dbtools.jdbc.tns.TNSNames;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.raptor.utils.TCPTNSEntry;
import oracle.dbtools.raptor.utils.TNSHelper;

public class InteractiveTnsConn extends BaseInteractive {
	private final Map<String, String> cmdOptions;
	private final Configuration conf;
	private final CommandConsole console;
	private final InstallType installType;
	private final Log log;
	
	public InteractiveTnsConn(CommandConsole console, Log log, Map<String, String> cmdOptions, Configuration conf,
			InstallType installType) {
		this.console = console;
		this.log = log;
		this.cmdOptions = cmdOptions;
		this.conf = conf;
		this.installType = installType;
	}
	
	/**
	 * Adds one menu option per alias whose entry yields a service name or SID, so entries without
	 * a descriptor or without either value are left out silently. Returns null instead of an empty
	 * builder when no alias qualifies, which callers use as the signal to fall back to a typed
	 * alias.
	 */
	public Prompt.Builder buildTnsEntriesOptions(TNSNames tnsNames, String settingName, String messageId) {
		Prompt.Builder promptBldr = Prompt.builder().headingInstruction(InstallCommandLineMessages.from(messageId));
		List<String>sortNames = sortTnsEntries(tnsNames);
		int countGoodEntries = 0;
		for (String tnsAlias : sortNames) {
			TNSEntry entry =  tnsNames.getTNSEntry(tnsAlias);
			if (entry != null) {
				String descriptor = entry.getConnectionDescriptor();
				log.fine("buildTnsEntriesOptions, tnsDescriptor="+descriptor);
				if (descriptor != null) {
					TCPTNSEntry tcpTnsEntry = new TCPTNSEntry(tnsAlias, descriptor);
					if (tcpTnsEntry != null) {
						log.fine("buildTnsEntriesOptions, tnsAlias="+tnsAlias+" tcpTnsEntry host="+tcpTnsEntry.getHostname()+"  port="+tcpTnsEntry.getPortno()+"  servicename=<"
								+tcpTnsEntry.getServicename()+">  sid="+tcpTnsEntry.getSid());
						String servicename = tcpTnsEntry.getServicename();
						String sid = tcpTnsEntry.getSid();
						// Service name wins over SID; the value is null only when both are
						// missing.
						String value = servicename != null ? servicename : (sid != null ? sid : null);
						// A value spelled "null" in any letter case is skipped the same way as a
						// missing one.
						if (value == null || "null".equals(value.toLowerCase())) {
							// Skip if we can't get a valid servicename or sid
						} else {
							// servicename takes precedence over sid
							String displayConn = servicename != null ? ("SERVICE_NAME="+value) : (sid != null ? ("SID="+value) : "");
							String connDescriptor = null;
							// Text over 60 characters is cut to 57 plus "...", giving exactly 60
							// to fit the %-60s column; a 70-character "SERVICE_NAME=..." string
							// becomes its first 57 characters followed by "...".
							if (NullOrEmpty.nullOrEmpty(displayConn) || displayConn.length() <= 60) {
								connDescriptor = displayConn;
							} else {
								connDescriptor = displayConn.substring(0, 57) + "...";
							}
							// The alias is padded to 12 columns; a longer alias is not cut and
							// pushes the description to the right.
							String formattedLine = String.format("%-12s %-60s", tnsAlias, connDescriptor);
							Translatable line = Translatables.notTranslatable(formattedLine);
							// Selecting this option yields the setting settingName mapped to this
							// alias, which promptTnsConn reads back through getOptionSettings.
							promptBldr = promptBldr.addOption(line, new String[] {settingName, tnsAlias});
							countGoodEntries++;
						}
					}
				}
			} else {
				log.fine("buildTnsEntriesOptions, TNS alias="+tnsAlias+" contains a bad entry. entry=null");
			}
		}
		if ( countGoodEntries > 0) {
			return promptBldr;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns null when no alias in the file has a usable service name or SID.
	 */
	public Prompt promptTnsAliasList(TNSNames tnsNames, String settingName) {
		Prompt.Builder promptBldr = buildTnsEntriesOptions(tnsNames, settingName, "PROMPT_TNS_ALIAS_SELECT");
		if (promptBldr != null) {
			return promptBldr.build();
		} else {
			return null;
		}
	}
	
	/**
	 * The default alias comes from the db-tns-alias option or the db.tnsAliasName setting and is
	 * used only by the typed prompt. The menu defaults to choice "1", the first listed alias.
	 * Returns an immutable map built from tnsDetails.
	 */
	public Map<String, String> promptTnsConn() throws Exception {
		ImmutableMap.Builder<String, String> connInfoMap = Immutables.maps().builder();
		String defaultTnsAlias = getConnectionDefaultValue(cmdOptions, conf, "db-tns-alias", "db.tnsAliasName");
		String tnsLoc = promptTnsDirectory();
		String tnsAlias = null;
		Prompt tnsAliasListPrompt = getTnsAliasPrompt(tnsLoc);
		if (tnsAliasListPrompt != null) {
			String choice = tnsAliasListPrompt.prompt(console, "1");
			Map<String, String> choiceMap = tnsAliasListPrompt.getOptionSettings(choice);
			// This key matches the setting name passed to promptTnsAliasList in getTnsAliasPrompt.
			tnsAlias = choiceMap.get("db.tnsAliasName");
		} else {
			tnsAlias = DB_TNS_ALIAS_PROMPT.prompt(console, defaultTnsAlias);
			// Only a typed alias is checked here; a menu choice already comes from the file.
			verifyAliasName(tnsLoc, tnsAlias);
		}
		// Passing true resolves the alias from the file in the chosen location rather than through
		// TNSHelper's own lookup.
		Map<String, String> tnsMap = tnsDetails(tnsAlias, tnsLoc, true);
		connInfoMap.add(tnsMap);
		return connInfoMap.build();
	}
	
	/**
	 * Allows up to 10 attempts, and each entry must be an existing directory that contains
	 * tnsnames.ora. A plain file path is rejected here even though getTnsAliasPrompt would accept
	 * one. After the tenth failure it throws InstallerException naming the last entry.
	 */
	private String promptTnsDirectory() throws IOException {
		String defaultTnsLoc = getConnectionDefaultValue(cmdOptions, conf, "db-tns-dir", "db.tnsDirectory");
		boolean valid = false;
		int tries = 0;
		int MAX_TRIES = 10;
		String tnsLoc = null;
		// give them 10 chances to enter a valid location
		while (!valid && tries < MAX_TRIES) {
			tnsLoc = DB_TNS_DIR_PROMPT.prompt(console, defaultTnsLoc);
			Path tnsPath = Paths.get(tnsLoc);
			if (!Files.exists(tnsPath)) {
				log.info(InstallCommandLineMessages.format("ERR_TNS_LOCATION_INVALID", tnsLoc));
			} else if (!Files.isDirectory(tnsPath)) {
				log.info(InstallCommandLineMessages.format("ERR_TNS_FOLDER_INVALID", tnsLoc));
			} else {
				Path tnsFile = tnsPath.resolve(TNSNAMES_ORA);
				if (!Files.exists(tnsFile)) {
					log.info(InstallCommandLineMessages.format("ERR_TNS_LOCATION_MISSING_FILE", tnsLoc, TNSNAMES_ORA));
				} else {
					valid = true;
				}
			}
			// Every attempt counts, including the valid one, and the loop ends as soon as valid is
			// set.
			tries++;
		}
		if (!valid) {
			throw new InstallerException(InstallCommandLineMessages.format("ERR_TNS_LOCATION_INVALID", tnsLoc));
		}
		return tnsLoc;
	}
	
	/**
	 * A file that parses to nothing or fails to parse is logged as severe and returns null, while
	 * an IOException from opening the stream propagates. The stream is closed on every path.
	 */
	public TNSNames readTnsNames(Path tnsPath) throws IOException {
		log.fine("readTnsNames, tnsPath ="+tnsPath);
		TNSNames tnsNames = null;
		try (InputStream tnsInputStream = Files.inputStream(tnsPath)) {
			try {
				tnsNames = TNSNames.read(tnsInputStream);
				if (tnsNames != null && !tnsNames.isEmpty()) 
					return tnsNames;
				log.severe(InstallCommandLineMessages.format("ERR_TNA_READ_ERROR", TNSNAMES_ORA, tnsPath, ""));
				return null;
			} catch (Exception e) {
				log.severe(InstallCommandLineMessages.format("ERR_TNA_READ_ERROR", TNSNAMES_ORA, tnsPath, e.getLocalizedMessage()));
				return null;
			}
		}
	}
	
	public static final String TNSNAMES_ORA = "tnsnames.ora";
	
	/**
	 * Builds a map with connection type "tns", the alias, the directory, and whichever of host and
	 * port are present. It adds tns.servicename when a service name exists and tns.sid only
	 * otherwise. With loadTns the alias is matched case-insensitively against the parsed file.
	 * Throws IOException when no entry matches.
	 */
	public static Map<String, String> tnsDetails(String tnsAlias, String tnsLoc, boolean loadTns) throws IOException {
		ImmutableMap.Builder<String, String> tnsInfoMap = Immutables.maps().builder();
		tnsInfoMap.add("db.connectionType", "tns");
		tnsInfoMap.add("db.tnsAliasName", tnsAlias).add("db.tnsDirectory", tnsLoc);
		TCPTNSEntry tnsEntry = null;
		if (loadTns) { // true, if load TNS file from disk otherwise look up the alias via TNSHelper
			Path tnsPath = tnsNamesOraPath(tnsLoc);
			File tnsFile = tnsPath.toFile();
			List<TCPTNSEntry> entryList = TNSHelper.parseTnsFile(tnsFile);
			for (TCPTNSEntry entry : entryList) {
				if (entry.getName().equalsIgnoreCase(tnsAlias)) {
					tnsEntry = entry;
					break;
				}
			}
		} else {
			tnsEntry = TNSHelper.getEntry(tnsAlias);
		}
		if (tnsEntry == null) {
			throw new IOException(InstallCommandLineMessages.format("ERR_TNS_ALIAS_MISSING", tnsLoc));
		}
		String host = tnsEntry.getHostname();
		String port = tnsEntry.getPortno();
		String servicename = tnsEntry.getServicename();
		String sid = tnsEntry.getSid();
		if (host != null) {
			tnsInfoMap.add("tns.host", host);
		}
		if (port != null) {
			tnsInfoMap.add("tns.port", port);
		}
		if (servicename != null) {
			tnsInfoMap.add("tns.servicename", servicename);
		} else if (sid != null) {
			tnsInfoMap.add("tns.sid", sid);
		}
			
		return tnsInfoMap.build();
	}
	
	/**
	 * A directory resolves to its tnsnames.ora, and an existing non-directory path is used as the
	 * file itself. IOExceptions are rethrown wrapped in InstallerException. Returns null when the
	 * file has no entries or no usable alias.
	 */
	private Prompt getTnsAliasPrompt(String tnsLoc) {
		try {
			Path tnsNamesOra = null;
			Path tnsPath = Paths.get(tnsLoc);
			if (Files.exists(tnsPath)) {
				if (Files.isDirectory(tnsPath)) {
					tnsNamesOra = Paths.get(tnsLoc).resolve(TNSNAMES_ORA);
					if (!Files.exists(tnsNamesOra)) {
						throw new IOException(InstallCommandLineMessages.format("ERR_TNS_LOCATION_MISSING_FILE", tnsLoc, TNSNAMES_ORA));
					}
				} else {
					tnsNamesOra = tnsPath;
				}
			}
			TNSNames tnsNames  = readTnsNames(tnsNamesOra);
			if (tnsNames != null && !tnsNames.isEmpty()) {
				Prompt prompt = promptTnsAliasList(tnsNames, "db.tnsAliasName");
				return prompt;
			}
			return null;
		} catch (IOException e) {
			throw new InstallerException(e);
		}
	}
	
	/**
	 * Uses the same resolution as getTnsAliasPrompt but returns null when the location does not
	 * exist.
	 */
	private static Path tnsNamesOraPath(String tnsLoc) throws IOException {
		Path tnsNamesOra = null;
		Path tnsPath = Paths.get(tnsLoc);
		if (Files.exists(tnsPath)) {
			if (Files.isDirectory(tnsPath)) {
				tnsNamesOra = Paths.get(tnsLoc).resolve(TNSNAMES_ORA);
				if (!Files.exists(tnsNamesOra)) {
					throw new IOException(InstallCommandLineMessages.format("ERR_TNS_LOCATION_MISSING_FILE", tnsLoc, TNSNAMES_ORA));
				}
			} else {
				tnsNamesOra = tnsPath;
			}
		}
		return tnsNamesOra;
	}
	
	/**
	 * Puts aliases ending in _LOW first, then _MEDIUM, then _HIGH, with the suffix matched
	 * case-insensitively and grouped names stored uppercased. All other names follow in their
	 * original order. For example, [db_high, other, db_low] becomes [DB_LOW, DB_HIGH, other].
	 */
	private List<String> sortAdbTnsEntries(TNSNames tnsNames) {
		List<String> sortNames = new ArrayList<String>(tnsNames.nsNames().size());
		// Works on a copy so that names can be removed from it while iterating over nsNames.
		List<String> names = new ArrayList<String>(tnsNames.nsNames());
		List<String> lowNames = new ArrayList<String>();
		List<String> medNames = new ArrayList<String>();
		List<String> highNames = new ArrayList<String>();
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
		return sortNames;
	}
	
	/**
	 * Outside ADB installs the aliases keep the iteration order of nsNames.
	 */
	private List<String> sortTnsEntries(TNSNames tnsNames) {
		List<String> sortNames = new ArrayList<String>(tnsNames.nsNames().size());
		if (installType == InstallType.INSTALL_ADB) {
			sortNames = sortAdbTnsEntries(tnsNames);
		} else {
			sortNames.addAll(tnsNames.nsNames());
		}
		return sortNames;
	}
	
	/**
	 * Throws IOException when no console is given, since every prompt needs one.
	 */
	public static Builder builder(CommandConsole console, Log log) throws IOException {
        if (console == null) {
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console, log);
    }
	
	private static final Prompt DB_TNS_ALIAS_PROMPT = Prompt.builder()
			.instruction(InstallCommandLineMessages.from("PROMPT_TNS_ALIAS"))
			.build();

	private static final Prompt DB_TNS_DIR_PROMPT = Prompt.builder()
			.instruction(InstallCommandLineMessages.from("PROMPT_TNS_DIR"))
			.build();
	
	/**
	 * build substitutes an empty options map for a missing one; conf and installType may stay
	 * null.
	 */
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
		
		public InteractiveTnsConn build() {
			if (cmdOptions == null) {
				cmdOptions = Maps.empty();
			}
			return new InteractiveTnsConn(console, log, cmdOptions, conf, installType);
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
