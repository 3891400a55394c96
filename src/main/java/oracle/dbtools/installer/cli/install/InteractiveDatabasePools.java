/*
 * Chooses the database pool that an install, upgrade, repair or uninstall run works on, and
 * returns a small string map holding a pool name and/or action flags such as "create.pool".
 * promptDbPool first uses a "db-pool" command-line option when one is given. Otherwise it builds a
 * numbered prompt with poolPromptList, which reads global/settings.xml and each
 * databases/<pool>/pool.xml under the configuration folder and sorts pools into listed, excluded
 * and error groups by connection type. The chosen option then leads to createPool, specifyPoolName
 * or a direct result. poolPromptList fills dbPoolList, which the generate-script branch reads
 * afterwards.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.LocalConfigStructure;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Validator;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Interactive prompts for pool interaction.
 */
public class InteractiveDatabasePools extends BaseInteractive {

	/**
	 * Pools shown by the last poolPromptList call, mapping name to shortened connect string; null
	 * until that method runs, and merged into the generate-script result.
	 */
	private Map<String, String> dbPoolList;
	
	/**
	 * Command-line options; only "db-pool" is read here, and Builder.build swaps a null map for an
	 * empty one.
	 */
	private final Map<String, String> cmdOptions;
	private final CommandConsole console;

	/**
	 * Decides which pools are listed, the header text and the letter options; stays null if
	 * Builder.installType is never called, and then every comparison fails so the fallback
	 * branches apply.
	 */
	private final InstallType installType;

	private final Log log;
	
	/**
	 * Marker put in slot 0 of getPoolConnectString2's result for pools that have wallet settings.
	 */
	private static final String CLOUD_CONN = "conn.cloud";

	/**
	 * For INSTALL, no more than this many pools get numbered options; above it the header reports
	 * the count and a letter option lets the user type a pool name.
	 */
	private static final int MAX_POOL_SIZE = 9;
	
	/**
	 * The counters in createPool and specifyPoolName throw once they pass this value, so the user
	 * gets at most six prompts.
	 */
	private static final int MAX_TRIES = 5;
  
  /**
   * Key under which every prompt option stores its value; promptDbPool reads it back to get either
   * a pool name or an action marker such as "create.pool".
   */
  private static final String POOL_NAME = "pool.name";

	/**
	 * Marker for pools without wallet settings, also used when a pool has no connection settings
	 * at all.
	 */
	private static final String REGULAR_CONN = "conn.regular";

	/**
	 * @param console
	 * @param log
	 * @param cmdOptions
	 * @param installType
	 */
	public InteractiveDatabasePools(CommandConsole console, Log log, Map<String, String> cmdOptions, InstallType installType) {
		this.console = console;
		this.log = log;
		this.cmdOptions = cmdOptions;
		this.installType = installType;
	}

	/**
	 * Method to prompt user for db pool name.  If db-pool value is not a valid db pool name,
	 * an error is shown and the user is prompted to choose from the existing pools.
	 * 
	 * If db-pool value does not exist a new pool will be created
	 * 
	 * @return installation db pool
	 * @throws IOException 
	 */
	public Map<String, String> promptDbPool(String configLoc, boolean dbOnly, boolean configOnly) throws IOException {
		// With no configuration folder there are no pools to read, so the default pool is
		// requested for creation.
		if (NullOrEmpty.nullOrEmpty(configLoc)) {
			return Immutables.<String, String>maps().builder().add("db-pool", "default").add("create.pool", "true").build();
		}
		Path configPath = Paths.get(configLoc);
		String poolNameValue = cmdOptions.get("db-pool");
		Map<String, Boolean> pools = LocalConfigStructure.getPools(configPath);
		log.fine("Total pool size="+pools.size());
		if (!NullOrEmpty.nullOrEmpty(poolNameValue)) {
			// A command-line pool that already exists is returned without a create flag.
			if (!pools.isEmpty() && pools.containsKey(poolNameValue)) {
				return Immutables.<String,String>maps().builder().add("db-pool", poolNameValue).build();
			} else {
				Validator.ValidateRespond resp = Validator.isValidDBPool(poolNameValue);
				if (resp.isValid()) {
					ImmutableMap.Builder<String, String> poolMap = Immutables.<String, String>maps().builder();
					poolMap.add("db-pool", poolNameValue);
					// A db-only run gets the valid new name without the create flag.
					if (!dbOnly) {
						poolMap.add("create.pool", "true");
					}
					return  poolMap.build();
				} else {
					//If db pool name is not valid, report it and fall through to the pool list prompt.
					console.println(InstallCommandLineMessages.from("ERR_DB_POOL_NAME_INVALID", poolNameValue));
					console.printToCommandLine(resp.getMessage());
				}
			}
		}else if (pools.isEmpty()) {
			// No option given and no pools on disk: same result as having no configuration folder.
			return Immutables.<String, String>maps().builder().add("db-pool", "default").add("create.pool", "true").build();
		}
		
		Prompt poolListPrompt = null;
		 // Reached after an invalid option or with existing pools; if the option was invalid and
		 // no pools exist, the prompt stays null and an empty map is returned.
		 if (!pools.isEmpty()) {
			 poolListPrompt = poolPromptList(pools, configPath, dbOnly, configOnly);
		 }

		if (poolListPrompt != null) {
			String choice = poolListPrompt.prompt(console);
			// Letter options are registered in upper case, so the answer is upper-cased before
			// lookup; numeric answers are unaffected.
			Map<String,String> choiceMap = poolListPrompt.getOptionSettings(choice.toUpperCase());
			String poolSelection = choiceMap.get(POOL_NAME);
			if ("create.pool".equals(poolSelection)) {
				return createPool(pools, configPath);
			} else if ("specify.connection".equals(poolSelection)) {
				return Immutables.<String, String>maps().builder().add("specify.connection", "true").build();
			} else if ("generate.script".equals(poolSelection)) {
				// dbPoolList was set by poolPromptList just above, so the flag travels with every
				// listed pool name and its connect string.
				return Immutables.<String, String>maps().builder().add("generate.script", "true").add(dbPoolList).build();
			} else if ("specify.pool".equals(poolSelection)) {
				return specifyPoolName(pools, configPath);
			} else {
				// Any other value is a pool name taken from a numbered option.
				return Immutables.<String,String>maps().builder().add("db-pool", poolSelection).build();
			}

		} else {
			log.warning("Error, pool list is null.  The pool list didn't contain any options");
		}
		return Maps.empty();
	}

	/**
	 * Asks for a new pool name. For INSTALL and INSTALL_ADB the name must pass
	 * Validator.isValidDBPool and must not match an existing pool; for other types the first
	 * answer is accepted.
	 */
	private Map<String, String> createPool(Map<String, Boolean> pools, Path configPath) throws IOException {
		String dbPool = "";
		boolean valid = false;
		int tries = 0;
		while (!valid && (tries <= MAX_TRIES)) {
			//Check if pool have a valid name
			dbPool = CREATE_POOL_NAME_PROMPT.prompt(console);
			if (installType == InstallType.INSTALL || installType == InstallType.INSTALL_ADB) {
				Validator.ValidateRespond resp = Validator.isValidDBPool(dbPool);
				valid = resp.isValid();
				if (!valid) {
					console.printToCommandLine(resp.getMessage());
				}
				//Check if pool name is not already exist
				if (!pools.isEmpty() && checkPoolExist(pools.keySet(),dbPool)) {
					valid=false;
					console.println(InstallCommandLineMessages.from("ERR_DB_POOL_ALREADY_EXISTS", dbPool));		
				}
			}

			tries += 1;
			// This check runs after each attempt, so the sixth attempt ends in the exception
			// whatever its outcome.
			if (tries > MAX_TRIES) {
				throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_DB_POOL_NAME"));
			}
		}
		return Immutables.<String,String>maps().builder().add("db-pool", dbPool).add("create.pool", "true").build();
	}
	
	/**
	 * Asks for an existing pool name and accepts only an exact, case-sensitive key of pools, with
	 * the same attempt limit as createPool.
	 */
	private Map<String, String> specifyPoolName(Map<String, Boolean> pools, Path configPath) throws IOException{
		String dbPool = "";
		boolean valid = false;
		int tries = 0;
		while (!valid && (tries <= MAX_TRIES)) {
			//Prompt user for existing pool name
			dbPool = SPECIFY_POOL_NAME_PROMPT.prompt(console);
			//Check if pool exists
			if (pools.containsKey(dbPool)) {
				valid = true;
			}else {
				console.println(InstallCommandLineMessages.from("ERR_DB_POOL_NOT_FOUND", dbPool));
			}
			tries += 1;
			if (tries > MAX_TRIES) {
				throw new IOException(InstallCommandLineMessages.getString("ERR_MAX_TRIES_DB_POOL_NAME"));
			}
		}
		return Immutables.<String,String>maps().builder().add("db-pool", dbPool).build();
	}

	/**
	 * Lower-cases each stored name and compares it with the typed name as entered: an existing
	 * "Sales" blocks "sales" but not "SALES". Null or empty stored names are skipped.
	 */
	private boolean checkPoolExist(Set<String> pools, String dbPool) {
		for (String poolName : pools) {
			if (!NullOrEmpty.nullOrEmpty(poolName) && poolName.toLowerCase().equals(dbPool)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds the note for pools that are included but have an empty connect string; the count
	 * picks the singular or plural message key.
	 */
	private String errorPoolMessage(Map<String,String> errorPools) {
		if (errorPools == null || errorPools.size() == 0) {
			return "";
		} else {
			String msgKey = (errorPools.size() == 1) ? "PROMPT_ERR_POOL_CONN" : "PROMPT_ERR_POOLS_CONN";;
			return msgCommaDelimited(msgKey,errorPools);
		}
	}
	
	/**
	 * Builds the note for pools hidden because their connection type does not suit the install
	 * type: under INSTALL_ADB it names non-cloud pools, and otherwise cloud pools.
	 */
	private String excludePoolMessage(Map<String,String> excludePools) {
		if (excludePools == null || excludePools.size() == 0) {
			return "";
		} else {
			String msgKey = null;
			if (excludePools.size() == 1) {
				msgKey = (installType == InstallType.INSTALL_ADB) ? "PROMPT_EXCLUDE_NON_CLOUD_POOL" : "PROMPT_EXCLUDE_CLOUD_POOL";
			} else {
				msgKey = (installType== InstallType.INSTALL_ADB) ? "PROMPT_EXCLUDE_NON_CLOUD_POOLS" : "PROMPT_EXCLUDE_CLOUD_POOLS";
			}
			return msgCommaDelimited(msgKey, excludePools);
		}
	}

	/**
	 * Shortens connect strings for the prompt: anything over 60 characters keeps its first 57 plus
	 * "...", so a 75-character string shows as 60 characters; null becomes empty.
	 */
	private String getConnectString(String connectString) {
		String connStr = null;
		if (connectString != null) {
			if (connectString.length() > 60) {
				connStr = connectString.substring(0, 57) + "...";
			} else {
				connStr = connectString;
			}
		} else {
			connStr = "";
		}
		return connStr;
	}

	/**
	 * Collects a pool's connection settings by taking the global values, then the pool's own
	 * values for the same keys, and returns a two-slot array of type marker and display string.
	 */
	private String[] getPoolConnectString2(Path configPath, Configuration globalSettings, String poolName) throws IOException {
		ImmutableMap.Builder<String, String> connMap = Immutables.<String, String>maps().builder();
		Set<String> allConnSettings = Immutables.<String>sets().builder().add(InteractiveConnectionDetails.CONNECTION_SETTINGS)
						.add("db.wallet.zip.path").add("db.wallet.zip.service").build();
		//Get Global Default
		for (String key: allConnSettings) {
			String value = globalSettings.get(key);
			if (!NullOrEmpty.nullOrEmpty(value)) {
				connMap.add(key, value);
			}
		}
		Configuration poolSettings = poolSpecificSettings(configPath, poolName);
		//Overwrite global default value if we have pool specific settings
		for (String key: allConnSettings) {
			String value = poolSettings.get(key);
			if (!NullOrEmpty.nullOrEmpty(value)) {
				connMap.add(key, value);
			}
		}

		Map<String, String> connSettings = connMap.build();
		String[] connInfo = new String[2]; // 1st Regular or cloud;  2nd connect string
		if (!connSettings.isEmpty()) {
			// If anything here throws, both slots stay null; poolPromptList then treats the pool
			// as non-cloud, so INSTALL_ADB excludes it and other types list it as an error pool.
			try {
				String walletZipPath = connSettings.get("db.wallet.zip.path");
				String walletZipService = connSettings.get("db.wallet.zip.service");
				// With neither wallet key set, the pool is a regular connection and its URL comes
				// from UserConnect.getDBUrl.
				if (NullOrEmpty.nullOrEmpty(walletZipPath) && NullOrEmpty.nullOrEmpty(walletZipService)) {
					connInfo[0] = REGULAR_CONN;
					connInfo[1] = UserConnect.getDBUrl(connSettings);
				} else {
					//Connection String that display on the prompt list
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
			} catch (Exception e) {
				// missing some connection information
			}
		} else {
			// No settings at all gives a regular type with an empty string, which poolPromptList
			// reports as an error pool unless INSTALL_ADB excludes it.
			connInfo[0] = REGULAR_CONN;
			connInfo[1] = "";
		}

		return connInfo;
	}

	private Configuration globalSpecificSettings(Path configPath) throws IOException {
		// Global defaults live in global/settings.xml under the configuration folder.
		Path globalFile = configPath.resolve("global").resolve("settings.xml");
		ConfigurationMap globalConf = ConfigurationMap.read(globalFile);
		return globalConf;
	}
	
	/**
	 * INSTALL_ADB accepts only cloud pools; any other type, null included, accepts everything
	 * except cloud, so a null marker counts as regular.
	 */
	private boolean includeDbPool(String connType) {
		if (installType == InstallType.INSTALL_ADB) {
			if (CLOUD_CONN.equals(connType)) {
				return true;
			}else{
				return false;
			}
		} else {
			if (CLOUD_CONN.equals(connType)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Joins the map keys with ", " in iteration order, for example "a, b, c", and formats them
	 * into the message for msgKey.
	 */
	private String msgCommaDelimited(String msgKey, Map<String,String> names) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (String name: names.keySet()) {
			if (i == 0) {
				sb.append(name);
			} else {
				sb.append(", ").append(name);
			}
			i++;
		}
		String msg = InstallCommandLineMessages.format(msgKey, sb.toString());
		return msg;
	}

	/**
	 * Builds the pool selection prompt. It lists each pool whose type fits the install type and
	 * whose connect string is not empty, and adds letter options that depend on install type,
	 * dbOnly, configOnly and the number of listed pools.
	 */
	private Prompt poolPromptList(Map<String, Boolean> pools, Path configPath, boolean dbOnly, boolean configOnly) throws IOException {
		// global settings used as defaults for every pool
		Configuration globals = globalSpecificSettings(configPath);

		// Pools listed as prompt options
		ImmutableMap.Builder<String, String> poolMap = Immutables.<String, String>maps().builder();
		//Pools excluded because their connection type does not match the install type
		ImmutableMap.Builder<String, String> excludePoolMap = Immutables.<String, String>maps().builder();
		ImmutableMap.Builder<String, String> errPoolMap = Immutables.<String, String>maps().builder();
		// "default" is added to the builder before the others; the remaining pools follow in name
		// order through the TreeMap.
		if (pools.containsKey("default")) {
			String[] poolConn = getPoolConnectString2(configPath, globals, "default");
			String connType = poolConn[0];
			String connStr = poolConn[1];
			String connectString = getConnectString(connStr);
			if (includeDbPool(connType)) {
				// An included pool with no connect string cannot be offered as an option, so it is
				// only named in the error note.
				if (NullOrEmpty.nullOrEmpty(connStr)) {
					errPoolMap.add("default", connStr);
				} else {
					poolMap.add("default", connectString);
				}
			} else {
				excludePoolMap.add("default", connectString);
			}
		}
		//Map it so that the order is ordered by the map key
		Map<String,String>orderedPoolMap = new TreeMap<String,String>();
		for (String poolName : pools.keySet()) {
			if (!"default".equals(poolName)) {
				String[] poolConn = getPoolConnectString2(configPath, globals, poolName);
				String connType = poolConn[0];
				String connStr = poolConn[1];
				String connectString = getConnectString(connStr);
				if (includeDbPool(connType)) {
					if (NullOrEmpty.nullOrEmpty(connStr)) {
						errPoolMap.add(poolName, connStr);
					} else {
						orderedPoolMap.put(poolName, connectString);
					}
				} else {
					excludePoolMap.add(poolName, connectString);
				}
			}
		}
		if (!orderedPoolMap.isEmpty()) {
			poolMap.add(orderedPoolMap);
		}
		Map<String, String> poolList = poolMap.build();
		// Counts only listed pools, not excluded or error ones; this count drives the header and
		// the letter options.
		int poolSize = poolList.size();
		
		Map<String,String> excludePools = excludePoolMap.build();
		String msgExclude = excludePools.size() > 0 ? excludePoolMessage(excludePools) : null;
		
		Map<String, String> errPools = errPoolMap.build();
  	String msgErrorPool = errPools.size() > 0 ? errorPoolMessage(errPools) : null;
  	
    StringBuilder sb = new StringBuilder();
    // With nothing to list, the header is just the exclude and error notes, one per line.
    if (poolList.isEmpty()) {
    	if (msgExclude != null) {
    		sb.append(msgExclude);
    	}
    	if (msgErrorPool != null) {
    		if (sb.length() > 0) {
    			sb.append("\n");
    		}
    		sb.append(msgErrorPool);
    	}
    } else {
			String msgHdr = null;
	    		// For INSTALL the pool count picks the header: 12 pools with a limit of 9 uses the
	    		// exceeded message formatted with "12" and "9". configOnly has no single-pool
	    		// form, and other types use the select-or-specify header.
	    		if (installType == InstallType.INSTALL_ADB) {	
	    			msgHdr = InstallCommandLineMessages.getString("PROMPT_DB_POOL_ADB_SELECT_CREATE");	 
	    		} else if (installType == InstallType.INSTALL) {
	    			if (dbOnly) {
	    				msgHdr = (poolSize == 1) ? InstallCommandLineMessages.getString("HDR_PROMPT_DBONLY_SINGLE_POOL") :
	    					(poolSize <= MAX_POOL_SIZE) ? InstallCommandLineMessages.getString("HDR_PROMPT_DBONLY_MULTIPLE_POOL") :
	    						InstallCommandLineMessages.format("HDR_PROMPT_DBONLY_MULTIPLE_POOL_EXCEEDED", String.valueOf(poolSize), String.valueOf(MAX_POOL_SIZE));
	    			} else if (configOnly) {
	    				msgHdr = (poolSize <= MAX_POOL_SIZE) ? InstallCommandLineMessages.getString("HDR_PROMPT_CONFIGONLY") :
	    					InstallCommandLineMessages.format("HDR_PROMPT_CONFIGONLY_MULTIPLE_POOL_EXCEEDED", String.valueOf(poolSize), String.valueOf(MAX_POOL_SIZE));
	    			} else {
		    				msgHdr = (poolSize == 1) ? InstallCommandLineMessages.getString("HDR_PROMPT_SINGLE_POOL") :
		    					(poolSize <= MAX_POOL_SIZE) ? InstallCommandLineMessages.getString("HDR_PROMPT_MULTIPLE_POOL") :
		    						InstallCommandLineMessages.format("HDR_PROMPT_MULTIPLE_POOL_EXCEEDED", String.valueOf(poolSize), String.valueOf(MAX_POOL_SIZE));
	    			}
	    		} else {
	    			msgHdr = InstallCommandLineMessages.getString("PROMPT_DB_POOL_SELECT_SPECIFY");
	    		}
	    		sb.append(msgHdr);
	    		if (msgExclude != null) {
	    			sb.append("\n").append("  ").append(msgExclude);
	    		}
	    		if (msgErrorPool != null) {
	    			sb.append("\n").append("  ").append(msgErrorPool);
	    		}
    	}
    	String fullHdrMsg = sb.toString();
      Translatable headerMsg = Translatables.notTranslatable(fullHdrMsg);
      Prompt.Builder promptBldr = Prompt.builder().headingInstruction(headerMsg);
      // Numbers are capped at MAX_POOL_SIZE only for INSTALL: with 12 pools the first 9 get
      // options and the rest are reached through the specify-pool letter; other types list every
      // pool.
      int poolCount = 1;
      for (String name :  poolList.keySet()) {
      	if (installType != InstallType.INSTALL) {
      	  poolCount++;
      	} else {
      	  if (poolCount > MAX_POOL_SIZE) {
      		  break;
      	  }
      		poolCount++;
      	}
        String connectStr = poolList.get(name); 
        // Pads the name to 12 and the connect string to 23 characters so the columns line up.
        String formattedLine = String.format("%-12s %-23s", name, connectStr);
        Translatable line = Translatables.notTranslatable(formattedLine);
        promptBldr = promptBldr.addOption(line, new String[] {POOL_NAME, name});
      }
      // Option "1" is the default unless a branch below moves it to a letter because no pool was
      // listed.
      promptBldr = promptBldr.defaultValue("1");
      if (installType == InstallType.INSTALL) {
  			if (dbOnly) {
  				// db-only with at most one listed pool offers only "specify connection"; with more
  				// pools it adds script generation, plus typing a pool name beyond the limit.
  				if (poolSize <= 1) {
  					if (poolSize == 0) {
  						promptBldr = promptBldr.defaultValue("S");
  					}
  					promptBldr = promptBldr.addAlphaOption("S", InstallCommandLineMessages.from("OPT_UPGRADE_SPECIFY_DB_CONN"), false, new String[] {POOL_NAME, "specify.connection"});
  				} else {
  					promptBldr = promptBldr.addAlphaOption("G", InstallCommandLineMessages.from("OPT_UPGRADE_GENERATE"), false, new String[] {POOL_NAME, "generate.script"});
  					promptBldr = promptBldr.addAlphaOption("S", InstallCommandLineMessages.from("OPT_UPGRADE_SPECIFY_DB_CONN"), false, new String[] {POOL_NAME, "specify.connection"});
  					if (poolSize > MAX_POOL_SIZE) {
  						promptBldr = promptBldr.addAlphaOption("P", InstallCommandLineMessages.from("OPT_UPGRADE_SPECIFY_DB_POOL"), false, new String[] {POOL_NAME, "specify.pool"});
  						}
  				}
  			} else if (configOnly) {
					// Config-only always offers pool creation, and offers typing a pool name only
					// beyond the limit.
					if (poolSize > MAX_POOL_SIZE) {
						promptBldr = promptBldr.addAlphaOption("S", InstallCommandLineMessages.from("OPT_UPDATE_SPECIFY_DB_POOL"), false, new String[] {POOL_NAME, "specify.pool"});
						}
					promptBldr = promptBldr.addAlphaOption("C", InstallCommandLineMessages.from("OPT_CREATE_DB_POOL"), false, new String[] {POOL_NAME, "create.pool"});
					if (poolSize == 0) {
						promptBldr = promptBldr.defaultValue("C");
					}
  			} else {
					// A full install offers script generation only when more than one pool is
					// listed.
					if (poolSize > 1) {
						promptBldr = promptBldr.addAlphaOption("G", InstallCommandLineMessages.from("OPT_UPGRADE_GENERATE"), false, new String[] {POOL_NAME, "generate.script"});
					}
  				if (poolSize > MAX_POOL_SIZE) {
  					promptBldr = promptBldr.addAlphaOption("S", InstallCommandLineMessages.from("OPT_UPGRADE_SPECIFY_DB_POOL"), false, new String[] {POOL_NAME, "specify.pool"});
  				}
  	   		promptBldr = promptBldr.addAlphaOption("C", InstallCommandLineMessages.from("OPT_CREATE_DB_POOL"), false, new String[] {POOL_NAME, "create.pool"});
  	   		if (poolSize == 0) {
  	   			promptBldr = promptBldr.defaultValue("C");
  	   		}
  			}
      } else if (installType == InstallType.INSTALL_ADB) {
      	// Autonomous installs may only create a new pool besides choosing a listed one.
      	promptBldr = promptBldr.addAlphaOption("C", InstallCommandLineMessages.from("OPT_CREATE_DB_POOL"), false, new String[] {POOL_NAME, "create.pool"});
      	if (poolSize == 0) {
      		promptBldr = promptBldr.defaultValue("C");
      	}
      } else if (installType == InstallType.INSTALL_REPAIR || installType == InstallType.UNINSTALL) {
        // Repair and uninstall can give connection details instead of picking a pool.
        promptBldr = promptBldr.addAlphaOption("S", InstallCommandLineMessages.from("PROMPT_CONN_SPECIFY"), false, new String[] {POOL_NAME, "specify.connection"});
        if (poolSize == 0) {
					promptBldr = promptBldr.defaultValue("S");
        }
      }
      // Holds every listed pool, including those beyond the numbered cap.
      dbPoolList = poolList;
      return promptBldr.build();
  }

	private Configuration poolSpecificSettings(Path configPath, String poolName) throws IOException {
		// Each pool's settings live in databases/<pool>/pool.xml under the configuration folder.
		Path poolFile = configPath.resolve("databases").resolve(poolName).resolve("pool.xml");
		ConfigurationMap poolConf = ConfigurationMap.read(poolFile);
		return poolConf;
	}

	public static Builder builder(CommandConsole console, Log log) throws IOException {
		// A console is required to prompt at all, so a null console fails here; log is not
		// checked.
		if (console == null) {
			throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
		}
		return new Builder(console, log);
	}
	
	
  /**
   * Shared static prompts built at class load and reused by createPool and specifyPoolName.
   */
  private static final Prompt CREATE_POOL_NAME_PROMPT = Prompt.builder().instruction(InstallCommandLineMessages.from("PROMPT_DB_POOL_NAME")).build();
	
	private static final Prompt SPECIFY_POOL_NAME_PROMPT = Prompt.builder().instruction(InstallCommandLineMessages.from("PROMPT_EXISTING_DB_POOL_NAME")).build();
	
	/**
	 * Holds the optional settings; console and log come fixed from the builder factory method.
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

		public InteractiveDatabasePools build() {
			// An empty map stands in for missing options, so promptDbPool's lookup of "db-pool"
			// has a map to query; installType may still be null.
			if (this.cmdOptions == null) {
				this.cmdOptions = Maps.empty();
			}
			return new InteractiveDatabasePools(console, log, cmdOptions, installType);
		}

		public Builder cmdOptions(Map<String, String> cmdOptions) {
			this.cmdOptions = cmdOptions;
			return this;
		}

		public Builder installType(InstallType installType) {
			this.installType = installType;
			return this;
		}
	}
}
