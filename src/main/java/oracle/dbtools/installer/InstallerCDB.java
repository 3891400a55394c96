/*
 * Runs install, upgrade, uninstall, validate (repair) and migrate operations across the containers
 * of a multitenant Oracle database over one JDBC connection. processCDB parses the
 * "containers.info" parameter into a name-to-[action, version] map, opens the connection and the
 * log stream, detects RAC and then dispatches on the "installer" value. Each operation orders the
 * containers root first, seed second, then the rest. For each container it calls setContainer,
 * which opens a READ ONLY or MOUNTED container read write and switches the session into it, then
 * runs the inherited operation, then calls resetContainer to restore the original open mode and
 * the lockdown state. Migration makes two passes driven by a per-container state map, and Builder
 * supplies the optional log folder before construction.
 */
package oracle.dbtools.installer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;

/**
 * The install, upgrade, uninstall, repair, changePassword and metadata calls are inherited, and
 * this class runs each one after the session has been switched into the target container.
 */
public class InstallerCDB extends InstallerBase {
	
	/**
	 * Container name of the root; the same literal is also written directly into the SQL of
	 * setContainer and setContainerToRoot, so both places must agree.
	 */
	public static final String CDB_ROOT = "CDB$ROOT";
	
	/**
	 * Returns one row per container visible to the session, in con_id order; getContainersInfo
	 * reads the columns by name, so the column list and aliases must stay as they are.
	 */
	private static final String CONTAINERS_INFO_SQL = "select con_id, name, open_mode, restricted from v$containers order by con_id";  
	
	// Set the container to READ WRITE for certain containers
	private static final String MOUNTED = "MOUNTED";
	/**
	 * Open-mode and container-name values are compared with equals, so they must match the text
	 * from v$containers exactly, including case and the inner space.
	 */
	private static final String READ_ONLY = "READ ONLY";
	private static final String RESTRICTED = "RESTRICTED";
	private static final String PDB_SEED = "PDB$SEED";
	
	// Indexes for containers info query
	private static final int CON_ID_NDX = 0;
	/**
	 * Positions within the three-element array built by getContainersInfo.
	 */
	private static final int CON_MODE_NDX = 1;
	private static final int CON_RESTRICTED_NDX = 2;
	
	// Default and temporary tablespace index
	private static final int DEFAULT_TBS_NDX = 0;  
	/**
	 * Positions within the two-element array built by getContainersTablespaces.
	 */
	private static final int TEMP_TBS_NDX = 1;
	
	// Info array index into map values
	private static final int VERSION_NDX = 1;

	/**
	 * Package-private; callers go through builder() and Builder.build().
	 */
	InstallerCDB(Log log, final String processType, final String logFolder, final boolean skipDisableLockdown) throws Exception {
		super(log, processType, logFolder, skipDisableLockdown);
    }
	
	/**
	 * Errors are logged as severe and then rethrown, except a missing "installer" value, which is
	 * only logged before returning. The connection and the log stream are closed before the
	 * warning check runs.
	 */
	public void processCDB(Map<String, String> params) throws Exception {
		String processType = params.get("installer");
		if (NullOrEmpty.nullOrEmpty(processType)) {
    		installerLog.log().severe("Installer Error - The CDB processing type is null.");
    		return;
		}
		// Example: "CDB$ROOT^install^null|PDB1^upgrade^x" gives {CDB$ROOT=[install, ""],
		// PDB1=[upgrade, x]} in that insertion order.
		Map<String, String[]> containers = getContainersToProcess(params.get("containers.info"));
		// A password change alone is enough to continue even when no containers were listed.
		if (NullOrEmpty.nullOrEmpty(containers) && !isChangePassword(params)) {
			installerLog.log().fine("Container Info is empty.  Nothing to process.");
			return;
		}
		try {
	        // The stream writes to the log file when one is set and to the console otherwise;
	        // try-with-resources closes the stream first and the connection last.
	        try (Connection conn = getConnection(params);
	        	BufferedOutputStream bos = installerLog.getLogFile() != null ? installerLog.outputToFile(installerLog.getLogFile()) : installerLog.outputToConsole()) {

	            // Detected once here and passed to every setContainer and resetContainer call, so
	            // that each open or close DDL targets all instances.
	            boolean isRAC = checkRACEnabled(conn);
	            installerLog.logHeader(bos, processType, params.get("schema.version"), params.get("db.product"), params.get("db.version"));
                // An unrecognised type reaches default and runs no container work, but the header
                // is still written and a password change can still run.
                switch (processType) {
                	case "cdb.install":
                		cdbInstall(params, conn, containers, bos, isRAC);
                		break;
                	case "cdb.upgrade":
                		cdbUpgrade(params, conn, containers, bos, isRAC);
                		break;
                	case "cdb.uninstall":
                		cdbUninstall(params, conn, containers, bos, isRAC);
                		break;
                	case "cdb.validate":
                		cdbRepair(params, conn, containers, bos, isRAC);
                		break;
                	case "cdb.migrate":
                		cdbToPDBMigrate(params, conn, containers, bos, isRAC);		
                		break;
                	default:
                		break;
                }				
                // Runs after any container operation and always in the root container, because
                // cdbChangePassword switches there first.
                if (isChangePassword(params)) {
    			    cdbChangePassword(params, conn, bos);	    			
        		}				
				// The command summary and the created-file message are produced only when logging
				// to a file.
				if (installerLog.getLogFile() != null) {
					installerLog.addInstallCommands(bos, params); 		
					installerLog.log(InstallerMessages.format("LOG_FILE_CREATED", installerLog.getLogFile().getAbsolutePath()));					
				}			
	        }
			// Runs after the try-with-resources block, so the buffered stream has already been
			// flushed and closed.
			installerLog.checkLogForWarnings();
		} catch (Exception e) {
			installerLog.log().severe(e.getMessage());
			throw e;
		}
	}


	/**
	 * The root must be listed, otherwise the method throws before any container is touched. One
	 * parameter map is built and shared by every container. A local proxy user sets both flags to
	 * "FALSE" and skips the root install, but the root is still opened, entered and reset.
	 */
	private void cdbInstall(Map<String, String> params, Connection conn, Map<String, String[]> containers, BufferedOutputStream bos, final boolean isRAC) throws Exception {
		if (!containers.containsKey(CDB_ROOT)) {
			throw new Exception(InstallerMessages.getString("ERROR_MISSING_CDBROOT"));
		}
		// Start time passed to completedProcess at the end.
		long installTime = Clock.systemDefaultZone().millis();

		ImmutableMap.Builder<String, String> paramBld = Immutables.maps().builder();
		paramBld.add(params);
		// Exact, case-sensitive match, so "TRUE" counts as false here.
		boolean islocalProxyUser = "true".equals(params.get("local.proxy.user"));
		if (islocalProxyUser) {
			paramBld.add("cdb.install", "false".toUpperCase());
			paramBld.add("use.oraclescript.param", "false".toUpperCase());
		} else {
			paramBld.add("cdb.install", "true".toUpperCase());
			paramBld.add("use.oraclescript.param", "true".toUpperCase());
		}
		// Built once, outside the loop, because every container in this operation uses the same
		// flags.
		Map<String, String> paramMap = paramBld.build();
		
		String dbVersion = paramMap.get("db.version");
		// Read live from the database; a listed name that v$containers does not return makes info
		// null, and the next line then throws a NullPointerException.
		Map<String, String[]> containersInfo = getContainersInfo(conn);
		Map<String, String[]> gatewayInfo = getGatwayInfo(paramMap.get("gateway.info"));
		// Containers named only for the gateway are appended after the listed ones and carry no
		// install action.
		List<String> conNamesList = orderContainerNames(containers, gatewayInfo);
		for (String conName : conNamesList) {
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];
			
			// Determine if installing ORDS for this container
			String processType = null;
			// Determine if configuring PL/SQL gateway for this container
			String gatewayConfigType = null;
			String gatewayUser = null;
			
			// A container may only be listed for the gateway configuration
			String[] values = containers.get(conName);
			if (values != null) {
				processType = values[0];
			}
			String[] gateway = gatewayInfo.get(conName);
			if (gateway != null) {
				gatewayConfigType = gateway[0];
				gatewayUser = gateway[1];
			}

			installerLog.log().fine("cdbInstall, conName=" + conName + " processType=" + processType + " mode= " + mode + 
					" restricted= " + restricted + " gatewayUser=" + gatewayUser + " gatewayConfigType=" + gatewayConfigType + 
					" isRAC =" + isRAC);
			// Set to container
			Map<String, String> lockdownMap = setContainer(conn, conName, mode, restricted, dbVersion, isRAC);
			try {
				// Install ORDS in container
				if (processType != null) {
					// The fourth argument of install is true only for the root container.
					if (CDB_ROOT.equals(conName)) {
						if (!islocalProxyUser) {
							install(paramMap, conn, conName, true, bos);
						}
					} else {
						install(paramMap, conn, conName, false, bos);
					}
				}
				// Configure PL/SQL gateway in container
				if (gatewayConfigType != null) {
					// Any gateway type other than the two handled below builds the map and then
					// does nothing with it.
					Map<String, String> gatewayMap = getPlSqlConfigureParams(paramMap, gatewayUser, gatewayConfigType);
					if ("configure.gateway".equals(gatewayConfigType)) {
						configurePlSqlGateway(conn, conName, gatewayMap, bos, params.get("db.version"));
					} else if ("remove.gateway".equals(gatewayConfigType)) {
						removeConfiguredPlSqlGateway(conn, conName, gatewayMap, bos, params.get("db.version"));
					}
				}
			} finally {
				resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
			}
		}
		
		// Reports completion with the start time taken at entry.
		completedProcess(bos, "cdb.install", params.get("product.version"), installTime, "CLI_CON_INSTALL_COMPLETED");
		
	}
	
	/**
	 * The root is always processed: when it is not listed, an "upgrade" entry is added to the
	 * caller's map. Parameters are rebuilt for each container because use.oraclescript.param
	 * depends on that container's action.
	 */
	private void cdbUpgrade(Map<String, String> params, Connection conn, Map<String, String[]> containers, BufferedOutputStream bos, final boolean isRAC) throws Exception {
		long upgradeTime = Clock.systemDefaultZone().millis();
		boolean islocalProxyUser = "true".equals(params.get("local.proxy.user"));
		String dbVersion = params.get("db.version");
		
		Map<String, String[]> containersInfo = getContainersInfo(conn);
		if (!containers.containsKey(CDB_ROOT)) {
			// Takes the version from the first entry in insertion order. Example: {PDB1=[upgrade,
			// x]} gains CDB$ROOT=[upgrade, x], so the map must hold at least one entry here.
			String[] info = containers.entrySet().iterator().next().getValue();
			String[] conInfo = new String[2];
			conInfo[0] = "upgrade";
			conInfo[VERSION_NDX] = info[VERSION_NDX];
			containers.put(CDB_ROOT, conInfo);
		}
		Map<String, String[]> gatewayInfo = getGatwayInfo(params.get("gateway.info"));
		List<String> conNamesList = orderContainerNames(containers, gatewayInfo);
		for (String conName : conNamesList) {
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];
			
			String processType = null;
			String schemaVer = null;
			
			// A container may only be listed for the gateway configuration
			String[] values = containers.get(conName);
			if (values != null) {
				processType = values[0];
				schemaVer = values[VERSION_NDX];
			}
			
			String[] gateway = gatewayInfo.get(conName);
			String gatewayConfigType = gateway != null ? gateway[0] : null;
			String gatewayUser = gateway != null ? gateway[1] : null;

			installerLog.log().fine("cdbUpgrade, conName=" + conName + " schemaVer=" + schemaVer + " processType=" + processType + " mode= " + mode + 
					" restricted= " + restricted + " gatewayUser=" + gatewayUser + " gatewayConfigType=" + gatewayConfigType);
			// Set to container
			Map<String, String> lockdownMap = setContainer(conn, conName, mode, restricted, dbVersion, isRAC);
			try {
				Map<String, String> paramMap = null;
				// A new builder for each container keeps one container's use.oraclescript.param
				// from leaking into the next.
				ImmutableMap.Builder<String, String> paramBldr = Immutables.maps().builder();
				paramBldr.add(params);
				if (islocalProxyUser) {
					paramBldr.add("cdb.install", "false".toUpperCase());
				} else {
					paramBldr.add("cdb.install", "true".toUpperCase());					
				}
				// Upgrade or install ORDS in container
				if (processType != null) {
					if ("upgrade".equals(processType)) {
						// Upgrade always sends use.oraclescript.param as "FALSE" and passes true
						// as the root flag for every container; only the root of a local proxy
						// user is skipped.
						if (!(islocalProxyUser && CDB_ROOT.equals(conName))) {
							paramBldr.add("use.oraclescript.param", "false".toUpperCase());
							paramMap = paramBldr.build();
							upgrade(paramMap, conn, schemaVer, conName, true, bos);
						}
					} else if ("install".equals(processType)){
						// Install sends "TRUE" unless the user is a local proxy user, in which
						// case it sends "FALSE".
						if (!(islocalProxyUser && CDB_ROOT.equals(conName))) {
							if (islocalProxyUser) {
								paramBldr.add("use.oraclescript.param", "false".toUpperCase());
							} else {
								paramBldr.add("use.oraclescript.param", "true".toUpperCase());
							}
							paramMap = paramBldr.build();
							install(paramMap, conn, conName, false, bos);
						}
					} else {
						// An unrecognised action still builds the map, without
						// use.oraclescript.param, so the gateway step below can use it.
						paramMap = paramBldr.build();
					}
				}
				// Configure PL/SQL gateway in container
				if (gatewayConfigType != null) {
					// paramMap is still null when the container has no action or was skipped, so
					// it is built here just for the gateway parameters.
					if (paramMap == null) {
						paramMap = paramBldr.build();
					}
					Map<String, String> gatewayMap = getPlSqlConfigureParams(paramMap, gatewayUser, gatewayConfigType);
					if ("configure.gateway".equals(gatewayConfigType)) {
						configurePlSqlGateway(conn, conName, gatewayMap, bos, params.get("db.version"));
					} else if ("remove.gateway".equals(gatewayConfigType)) {
						removeConfiguredPlSqlGateway(conn, conName, gatewayMap, bos, params.get("db.version"));
					}
				}
			} finally {
				resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
			}
		}
		completedProcess(bos, "cdb.upgrade", params.get("product.version"), upgradeTime, "CLI_CON_UPGRADE_COMPLETED");
	}	
	
	/**
	 * No gateway handling here. Container order comes only from the listed containers, and one
	 * parameter map is shared by all of them.
	 */
	private void cdbUninstall(Map<String, String> params, Connection conn, Map<String, String[]> containers, BufferedOutputStream bos, final boolean isRAC) throws Exception {
		long uninstallTime = Clock.systemDefaultZone().millis();
		
		String dbVersion = params.get("db.version");

		Map<String, String[]> containersInfo = getContainersInfo(conn);
		List<String> conNamesList = orderContainerNames(containers);
		
		ImmutableMap.Builder<String, String> paramBldr = Immutables.maps().builder();
		paramBldr.add(params);
		// Boolean.valueOf ignores case, so "TRUE" counts as true here but not in cdbInstall or
		// cdbUpgrade.
		boolean islocalProxyUser = Boolean.valueOf(params.get("local.proxy.user"));
		if (islocalProxyUser) {
			paramBldr.add("cdb.install", "false".toUpperCase());
			paramBldr.add("use.oraclescript.param", "false".toUpperCase());
		} else {
			paramBldr.add("cdb.install", "true".toUpperCase());
			paramBldr.add("use.oraclescript.param", "true".toUpperCase());
		}
		Map<String, String> uninstallParams = paramBldr.build();
		for (String conName : conNamesList) {
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];
			
			// Set to container
			Map<String, String> lockdownMap = setContainer(conn, conName, mode, restricted, dbVersion, isRAC);
			try {
				// The root of a local proxy user is skipped, but it is still opened, entered and
				// reset.
				if (!(islocalProxyUser && CDB_ROOT.equals(conName))) {
					uninstall(uninstallParams, conn, conName, bos);
				}				
			} finally {
				resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
			}
		}
		completedProcess(bos, "cdb.uninstall", params.get("product.version"), uninstallTime, "CLI_CON_UNINSTALL_COMPLETED");
	}

	/**
	 * Repair always uses use.oraclescript.param "FALSE" and sets cdb.install according to the
	 * proxy flag. PDB$SEED must be listed unless the user is a local proxy user or the seed is
	 * excluded.
	 */
	private void cdbRepair(Map<String, String> params, Connection conn, Map<String, String[]> containers, BufferedOutputStream bos, final boolean isRAC) throws Exception {
		Map<String, String> overrideParams = Maps.toMap(new String[]{"use.oraclescript.param", "false".toUpperCase()});
		boolean islocalProxyUser = Boolean.valueOf(params.get("local.proxy.user"));
		if (islocalProxyUser) {
			overrideParams.put("cdb.install", "false".toUpperCase());
		} else {
			overrideParams.put("cdb.install", "true".toUpperCase());
		}
		Map<String, String> repairParams = Maps.merge(params, overrideParams);

		boolean excludePdbSeed = false;
		String excludePDBStr = repairParams.get("pdb.exclude");
		// Substring match on the upper-cased value. Example: "pdb$seed,PDB2" contains PDB$SEED, so
		// the seed requirement is dropped.
		if (!NullOrEmpty.nullOrEmpty(excludePDBStr) && excludePDBStr.toUpperCase().contains(PDB_SEED)) {
			excludePdbSeed = true;
		}
		if (!islocalProxyUser && !excludePdbSeed && !containers.containsKey(PDB_SEED)) {
			throw new Exception(InstallerMessages.getString("ERROR_MISSING_PDBSEED"));
		}
		
		long validateTime = Clock.systemDefaultZone().millis();
		String dbVersion = params.get("db.version");

		Map<String, String[]> containersInfo = getContainersInfo(conn);
		List<String> conNamesList = orderContainerNames(containers);
		for (String conName : conNamesList) {
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];
			
			String[] values = containers.get(conName);
			// values is never null here, because the names come only from the keys of containers.
			String schemaVer = values[VERSION_NDX];

			// Set to container
			Map<String, String> lockdownMap = setContainer(conn, conName, mode, restricted, dbVersion, isRAC);
			try {
				repair(repairParams, conn, schemaVer, conName, bos);
			} finally {
				resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
			}

		}
		completedProcess(bos, "cdb.validate", params.get("product.version"), validateTime, "CLI_CON_REPAIR_COMPLETED");
	}	

	/**
	 * The root is only entered, never opened or closed, so no reset follows.
	 */
	private void cdbChangePassword(Map<String, String> params, Connection conn, BufferedOutputStream bos) throws Exception {
		setContainerToRoot(conn);
		changePassword(params, conn, CDB_ROOT, bos);
	}
	
	/**
	 * Works on a mutable copy because the method writes keys for each container. Those keys
	 * persist to every later container unless they are overwritten.
	 */
	private void cdbToPDBMigrate(Map<String, String> installerParams, Connection conn, Map<String, String[]> containers, BufferedOutputStream bos, final boolean isRAC) throws Exception {
		long processTime = Clock.systemDefaultZone().millis();
		
		// First pass: "upgrade" containers are upgraded, then each non-root, non-seed container
		// exports its snapshot and moves to "uninstall". Example: PDB1=upgrade leads to upgrade,
		// export, then uninstall.
		Map<String, String> params = new LinkedHashMap<String,String>();
		params.putAll(installerParams);
		String dbVersion = params.get("db.version");
		
		// Parsed from the "container.schema.tablespaces" parameter. Example: "PDB1^USERS^TEMP"
		// gives {PDB1=[USERS, TEMP]}.
		Map<String, String[]> containersTbs = getContainersTablespaces(params.get("container.schema.tablespaces"));

		Map<String, String[]> containersInfo = getContainersInfo(conn);
		List<String> conNamesList = orderContainerNames(containers);

		Map<String, String> containersNextState = new HashMap<String,String>();
		// Upgrade or export metadata
		for (String conName : conNamesList) {
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			String[] values = containers.get(conName);
			String schemaVer = values[VERSION_NDX];
			String nextState = values[0];
			// The state map starts from the listed action and is advanced as each step completes;
			// the second pass reads it.
			containersNextState.put(conName, nextState);

			// Root and seed enter the first pass only for "upgrade"; after upgrading they move
			// straight to "uninstall" without an export.
			if ("upgrade".equals(nextState) || 
					("export.snapshot".equals(nextState) && 
						!CDB_ROOT.equals(conName) && !PDB_SEED.equals(conName))) {
				// Set to container
				Map<String, String> lockdownMap = setContainer(conn, conName, mode, restricted, dbVersion, isRAC);
				try {
					if (nextState.equals("upgrade")) {
						// Upgrade in this pass runs with use.oraclescript.param "TRUE".
						params.put("use.oraclescript.param","true".toUpperCase());
						upgrade(params, conn, schemaVer, conName, true, bos);
						// Don't export metadata for CDB$ROOT or PDB$SEED containers
						if (CDB_ROOT.equals(conName) || PDB_SEED.equals(conName)) {
							containersNextState.put(conName, "uninstall");
						} else {
							containersNextState.put(conName, "export.snapshot");							
						}
					}

					if (!(CDB_ROOT.equals(conName) || PDB_SEED.equals(conName))) {
						String[] tbs = containersTbs.get(conName);
						// Each PDB's own tablespaces are placed into params just before its
						// export.
						params.put("schema.tablespace.default", tbs[DEFAULT_TBS_NDX]);
						params.put("schema.tablespace.temp", tbs[TEMP_TBS_NDX]);
						exportOrImportMetadata(params, conn, conName, "export.snapshot", bos);
						containersNextState.put(conName, "uninstall");
					}
				} finally {
					resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
				}
			}
		}

		// Uninstall, install or import metadata
		params.put("exclude.user.public", "true".toUpperCase());
		// These second-pass settings apply to every container. cdb.install is forced to "FALSE"
		// regardless of the proxy flag.
		params.put("cdb.install", "false".toUpperCase());
		// Ensure no public user is created since exclude.user.public=true.
		params.put("user.public.password", "none");
		// The default and temporary tablespaces specified in this containers array have to be used instead of the global ones.
		params.put("user.tablespace.default", "-DEFAULT");
		params.put("user.tablespace.temp", "-DEFAULT");
		// Second pass: "uninstall" leads to uninstall and moves to "install"; install runs for
		// every container except the root and moves to "import.snapshot" for every container
		// except the seed. Example: PDB1 goes uninstall, install, import; the root stops after
		// uninstall.
		for (String conName : conNamesList) {
			String[] info = containersInfo.get(conName);
			String mode = info[CON_MODE_NDX];
			String restricted = info[CON_RESTRICTED_NDX];

			String nextState = containersNextState.get(conName);

			if ("uninstall".equals(nextState) ||
					("install".equals(nextState) && !CDB_ROOT.equals(conName)) || 
					("import.snapshot".equals(nextState) && !CDB_ROOT.equals(conName) && !PDB_SEED.equals(conName))) {
				// Set to container
				Map<String, String> lockdownMap = setContainer(conn, conName, mode, restricted, dbVersion, isRAC);
				try {
					if ("uninstall".equals(nextState)) {
						params.put("use.oraclescript.param","true".toUpperCase());
						uninstall(params, conn, conName, bos);
						containersNextState.put(conName,  "install");
					}
					
					// Reset to "FALSE" after the uninstall above, which used "TRUE"; this order
					// keeps install and import on "FALSE".
					params.put("use.oraclescript.param", "false".toUpperCase());
					if (!CDB_ROOT.equals(conName) && "install".equals(containersNextState.get(conName))) {
						String[] tbs = containersTbs.get(conName);
						// Unlike the first pass, a missing tablespace entry raises a descriptive
						// exception here.
						if (tbs == null ) {
							throw new Exception("Cannot get the ORDS schema tablespaces for default and temporary");
						}
						params.put("schema.tablespace.default", tbs[DEFAULT_TBS_NDX]);
						params.put("schema.tablespace.temp", tbs[TEMP_TBS_NDX]);
						install(params, conn, conName, false, bos);	
						// Don't import metadata for PDB$SEED container
						if (!PDB_SEED.equals(conName)) {
							containersNextState.put(conName,  "import.snapshot");
						}
					}
					// Import metadata into container.
					if (!CDB_ROOT.equals(conName) && !PDB_SEED.equals(conName) && 
							"import.snapshot".equals(containersNextState.get(conName))) {
						// Runs in the same session right after install, while the container is
						// still open read write.
						exportOrImportMetadata(params, conn, conName, "import.snapshot", bos);
					}
				} catch (Throwable e) {
					// The container is put back before the original error is rethrown.
					resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
					// Throw original exception
					throw e;
				}
				// Open READ WRITE containers only have their lockdown restored after this pass.
				resetContainer(conn, conName, mode, restricted, lockdownMap, isRAC);
			}
		}
		completedProcess(bos, "cdb.migrate", params.get("product.version"), processTime, "CLI_CON_MIGRATE_COMPLETED");
	}

	/**
	 * Expects name^default^temp entries joined by "|". Both separators are regex metacharacters,
	 * so they are escaped for split. An entry with fewer than three fields throws
	 * ArrayIndexOutOfBoundsException, and a null or empty input gives an empty map.
	 */
	private Map<String, String[]> getContainersTablespaces(String containersStr) throws Exception {
		Map<String, String[]> containers = new LinkedHashMap<String, String[]>();
		installerLog.log().fine("containersStr: " + containersStr);
		if (!NullOrEmpty.nullOrEmpty(containersStr)) {
			final String conSeparator = "\\^";
			final String conDelimiter = "\\|";
			String[] containerLst = containersStr.split(conDelimiter);
			for (String container : containerLst) {
				String[] info = container.split(conSeparator);
				String name = info[0];
				String[] conInfo = new String[2];
				conInfo[DEFAULT_TBS_NDX] = info[1];
				conInfo[TEMP_TBS_NDX] = info[2];
				containers.put(name, conInfo);
			}
		}
		installerLog.log().fine("Total containers: " + containers.size());
		return containers;
	}
	

	/**
	 * Only READ ONLY or MOUNTED containers are reopened, from the root, because the DDL targets
	 * the container by name. Example: a mounted PDB1 on RAC gets alter pluggable database "PDB1"
	 * open read write RESTRICTED force instances=all. The session then enters the container, and
	 * the lockdown map is returned for non-root containers; the root gets an empty map.
	 */
	private Map<String, String> setContainer(Connection conn, String conName, String mode, String restrictedColumn, String dbVersion, final boolean isRAC) throws Exception {
		try (Statement alterStmt = ((OracleConnection)conn).createStatement()) {
			if (mode.equals(READ_ONLY) || mode.equals(MOUNTED)) {
				alterStmt.executeUpdate("alter session set container = CDB$ROOT");
				if (conName.equals(PDB_SEED)) {
					// The seed DDL runs with _ORACLE_SCRIPT set to TRUE, which is turned back to
					// FALSE only after the session has entered the seed.
					alterStmt.executeUpdate("alter session set \"_ORACLE_SCRIPT\" = TRUE");
				}
				StringBuilder ddl = new StringBuilder();
				String restricted = "";
				// A mounted container is always opened restricted; an open one is opened
				// restricted when its restricted column equals "YES" in any case.
				if (mode.equals(MOUNTED) || (!NullOrEmpty.nullOrEmpty(restrictedColumn) && restrictedColumn.equalsIgnoreCase("YES"))) {
					restricted = RESTRICTED;
				}
				ddl.append("alter pluggable database ").append("\"").append(conName).append("\"").append(" open read write ").append(restricted).append(" force");
				if (isRAC) {
					ddl.append(" instances=all");
				}
				installerLog.log().fine("setContainer, ddl=" + ddl.toString());
				alterStmt.executeUpdate(ddl.toString());
		    }
			// The name is double-quoted, so it must match the case that v$containers reports.
			alterStmt.executeUpdate("alter session set container = \""+ conName + "\"");
			if (!CDB_ROOT.equals(conName)) {
				if (conName.equals(PDB_SEED)) {
					alterStmt.executeUpdate("alter session set \"_ORACLE_SCRIPT\" = FALSE");
				}
				return checkDisablePdbLockDown(conn, conName, dbVersion);
			}
		}
		return Maps.empty();
	}

	private void setContainerToRoot(Connection conn) throws Exception {
		try (Statement alterStmt = ((OracleConnection)conn).createStatement()) {
			alterStmt.executeUpdate("alter session set container = CDB$ROOT");
		}
	}
	/**
	 * Undoes setContainer. READ ONLY is reopened read only, restricted when the flag is exactly
	 * "YES"; MOUNTED has its lockdown restored and is then closed. Other modes get no DDL. The
	 * finally block restores lockdown for non-mounted, non-root containers even when the DDL
	 * fails, so each container reaches checkEnablePdbLockDown on exactly one path.
	 */
	private void resetContainer(Connection conn, String conName, String mode, String restricted, Map<String, String> lockdownMap, final boolean isRAC) throws Exception {
		try {
			if (mode.equals(READ_ONLY) || mode.equals(MOUNTED)) {
				StringBuilder ddl = new StringBuilder();			
				try (Statement alterStmt = ((OracleConnection)conn).createStatement()) {
					if (mode.equals(READ_ONLY)) {
						// Example on RAC: alter pluggable database "PDB1" open READ ONLY
						// RESTRICTED force instances=all.
						ddl.append("alter pluggable database ").append("\"").append(conName).append("\"").append(" open ").append(mode);
						// If the mode is read only and restricted originally, ensure the container is reopened restricted.
						if (!NullOrEmpty.nullOrEmpty(restricted) && restricted.equals("YES")) {
							ddl.append(' ').append(RESTRICTED);
						}
						ddl.append(" force");
					} else if (mode.equals(MOUNTED)) {
						if (!InstallerCDB.CDB_ROOT.equals(conName)) {
							// For a mounted container the lockdown is restored before the close
							// DDL runs, which is why the finally block skips MOUNTED.
							checkEnablePdbLockDown(conn, conName, lockdownMap);
						}						
						ddl.append("alter pluggable database ").append("\"").append(conName).append("\"").append(" close force");
					}
					if (isRAC) {
						ddl.append(" instances=all");
					}
					installerLog.log().fine("resetContainer, ddl=" + ddl.toString());
					// The seed DDL runs with _ORACLE_SCRIPT set to TRUE, and the inner finally
					// turns it off even if the DDL throws.
					if (PDB_SEED.equals(conName)) {
						alterStmt.executeUpdate("alter session set \"_ORACLE_SCRIPT\" = TRUE");
					}
					try {
						alterStmt.executeUpdate(ddl.toString());
					} finally {
						if (PDB_SEED.equals(conName)) {
							alterStmt.executeUpdate("alter session set \"_ORACLE_SCRIPT\" = FALSE");
						}
					}
			    }
			} 
		} finally {
			if (!(mode.equals(MOUNTED) || InstallerCDB.CDB_ROOT.equals(conName))) {
				checkEnablePdbLockDown(conn, conName, lockdownMap);
			}
		}
	}

	/**
	 * Order is the root, then the seed, then the remaining names in the map's insertion order.
	 * Example: keys PDB2, PDB$SEED, CDB$ROOT, PDB1 give [CDB$ROOT, PDB$SEED, PDB2, PDB1].
	 */
	private List<String> orderContainerNames(Map<String, String[]> containers) {
		List<String> conNames = new ArrayList<String>();
		// Root container first
		if (containers.containsKey(CDB_ROOT)) {
			conNames.add(CDB_ROOT);
		}
		// PDB Seed container second
		if (containers.containsKey(PDB_SEED)) {
			conNames.add(PDB_SEED);
		}
		// process other containers
		for (String n : containers.keySet()) {
			if (!(n.equals(CDB_ROOT) || n.equals(PDB_SEED))) {
				conNames.add(n);
			}
		}
		return conNames;
	}
	
	/**
	 * Same ordering, followed by each gateway name not already present, each added once; those
	 * extra names have no entry in containers.
	 */
	private List<String> orderContainerNames(Map<String, String[]> containers, Map<String,String[]> gatewayInfo) {
		List<String> conNames = new ArrayList<String>();
		// Root container first
		if (containers.containsKey(CDB_ROOT)) {
			conNames.add(CDB_ROOT);
		}
		// PDB Seed container second
		if (containers.containsKey(PDB_SEED)) {
			conNames.add(PDB_SEED);
		}
		// process other containers
		for (String n : containers.keySet()) {
			if (!(n.equals(CDB_ROOT) || n.equals(PDB_SEED))) {
				conNames.add(n);
			}
		}
		// add gateway containers not already in the list
		for (String name : gatewayInfo.keySet()) {
			if (!conNames.contains(name)) {
				conNames.add(name);
			}
		}
		return conNames;
	}
	
	/**
	 * Entries are name^action^version joined by "|"; the literal version "null" becomes "". A
	 * repeated name overwrites the earlier value but keeps the first position, and an entry with
	 * fewer than three fields throws ArrayIndexOutOfBoundsException.
	 */
	private Map<String, String[]> getContainersToProcess(String containersStr) throws Exception {
		Map<String, String[]> containers = new LinkedHashMap<String, String[]>();
		installerLog.log().fine("containersStr: " + containersStr);
		if (!NullOrEmpty.nullOrEmpty(containersStr)) {
			final String conSeparator = "\\^";
			final String conDelimiter = "\\|";
			String[] containerLst = containersStr.split(conDelimiter);
			for (String container : containerLst) {
				String[] info = container.split(conSeparator);
				String name = info[0];
				String[] conInfo = new String[2];
				conInfo[0] = info[1];
				if (!info[2].equals("null")) {
					conInfo[VERSION_NDX] = info[2];
				} else {
					conInfo[VERSION_NDX] = "";
				}
				
				installerLog.log().fine(" name = " + name + " conInfo[PROCESS_NDX] =" + conInfo[0] + " conInfo[VERSION_NDX] =" + conInfo[VERSION_NDX]);
				containers.put(name, conInfo);
			}
		}
		installerLog.log().fine("Total containers: " + containers.size());
		return containers;
	}
	
	/**
	 * Keyed by container name in con_id order; every caller looks up its containers here by name.
	 */
	private Map<String, String[]> getContainersInfo(Connection conn) throws Exception {
		final Map<String, String[]> containers = new LinkedHashMap<String, String[]>();
		try (PreparedStatement stmt = conn.prepareStatement(CONTAINERS_INFO_SQL);
	            ResultSet rs = stmt.executeQuery()) {
	        while (rs.next()) {
	            String[] info = new String[3];
	            info[CON_ID_NDX] = rs.getString("con_id");
	            info[CON_MODE_NDX] = rs.getString("open_mode");
	            info[CON_RESTRICTED_NDX] = rs.getString("restricted");
	            String name = rs.getString("name");
	            containers.put(name, info);
	        }
	    }
	    return containers;
	}
	
	/**
	 * True only when the cluster_database parameter, trimmed and upper-cased, equals "TRUE".
	 * Example: " true " gives true, while no row or a null value gives false.
	 */
	private boolean checkRACEnabled(Connection conn) throws Exception {
		boolean enabled = false;

		try (Statement stmt = conn.createStatement(); 
			ResultSet rs = stmt.executeQuery("select value from v$parameter where lower(name)='cluster_database'")) {
			if (rs.next()) {
				String value = rs.getString(1);
				if (!NullOrEmpty.nullOrEmpty(value) && value.trim().toUpperCase().equals("true".toUpperCase())) {
					enabled = true;
				}
			}
		}	
		return enabled;
	}

	/**
	 * The log folder is optional and stays null unless logFolder is called before build.
	 */
	public static Builder builder(final Log log, final String processType, final boolean skipDisableLockdown) throws IOException {
        return new Builder(log, processType, skipDisableLockdown);
    }
    
    /**
     * Collects constructor arguments; processType and the lockdown flag are fixed at creation,
     * while the log folder can be set later.
     */
    public static class Builder {
        private final Log log;
        private final String processType;
        private final boolean skipDisableLockdown;
        private String logFolder;

        Builder(final Log log, final String processType, final boolean skipDisableLockdown) {
        	this.log = log;
            this.processType = processType;
            this.skipDisableLockdown = skipDisableLockdown;
        }

        /**
         * Passes logFolder, which may be null, and can throw whatever the constructor throws.
         */
        public InstallerCDB build() throws Exception {
			return new InstallerCDB(log, processType, logFolder, skipDisableLockdown);  
        }

        /**
         * Returns this so the call can be chained before build.
         */
        public Builder logFolder(final String folder) {
        	logFolder = folder;
            return this;
        }
    }  
}
