/*
 * Runs the database side of the ORDS installer operations. Each operation asks TeamOrder for a
 * team list ordered by an operation name, loads each team's Scripts through ScriptXML from the
 * shared class-loader resources, runs them with InstallerRunner on the caller's connection, and
 * ends with completedProcess, which writes the elapsed time to the plugin log and to the output
 * stream. install, uninstall, repair, changePassword and exportOrImportMetadata turn a missing
 * team list or an empty script set into an IOException, while migration and the gateway operations
 * only log warnings. upgrade walks version folders from the schema version up to the product
 * version. getConnection opens the connection these operations use, and checkDisablePdbLockDown
 * must be paired with checkEnablePdbLockDown, which takes the first call's map, to clear and then
 * restore a session's PDB lockdown profile.
 */
package oracle.dbtools.installer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.common.config.db.ConnectionFactory;
import oracle.dbtools.common.config.db.ConnectionFactoryType;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.install.VersionFormat;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.reflect.ClassLoaderResourcesProvider;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.installer.conn.BequeathConnect;
import oracle.dbtools.installer.conn.CloudConnect;
import oracle.dbtools.installer.conn.UserConnect;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;

/**
 * The constructor has package access, so only code in this package can create instances directly.
 */
public class InstallerBase {
    
    /**
     * Built once per instance from the log folder and process type. Every header, script run and
     * completion message goes through it, to the plugin Log through log() and to the caller's
     * output stream through writeLog.
     */
    protected final InstallerLog installerLog;

    /**
     * Shared source of the team-order lists and script XML files; every lookup in this class
     * passes it, so all operations read the same resources.
     */
    private final ClassLoaderResources clResources = new ClassLoaderResourcesProvider();
    /**
     * When true, both lockdown checks return without touching the session, so the profile is
     * neither cleared nor restored.
     */
    private final boolean skipDisableLockdown;

    /**
     * Positions in the three-element arrays returned by getGatwayInfo: 0 is the configure type, 1
     * the gateway user and 2 the gateway mode.
     */
    protected static final int GATEWAY_USER_NDX = 1;
    protected static final int GATEWAY_MODE_NDX = 2;    
    protected static final int PROCESS_NDX = 0;
    /**
     * Key in the map returned by checkDisablePdbLockDown and read back by checkEnablePdbLockDown;
     * it holds "true" or "false" as text.
     */
    protected static final  String DISABLE_PDB_LOCKDOWN = "disable.pdb.lockdown";
    protected static final String NULL_STR = "null";
    /**
     * Key for the lockdown profile name that was captured before the profile was cleared.
     */
    protected static final String PROFILE_NAME = "profile.name"; 

    private static final String ALTER_SESSION_SET_PDB_LOCKDOWN =
            "ALTER SESSION SET PDB_LOCKDOWN = ";
    /**
     * Team name that install keeps when only the common-user scripts are requested.
     */
    private static final String CORE = "core";
    private static final String SYS_AS_SYSDBA = "SYS AS SYSDBA";
    
    /**
     * The log is built before the flag is stored; a failure in InstallerLog's builder propagates
     * and no instance is created.
     */
    InstallerBase(Log log, String processType, String logFldr, boolean skipDisableLockdown) throws Exception {
        this.installerLog = InstallerLog.builder(log).logFolder(logFldr).processType(processType).build();
        this.skipDisableLockdown = skipDisableLockdown;
    }
    
    /**
     * Performs the install of ORDS
     * 
     * @param params Map the parameters for the install
     * @param conn Connection the database connection to use
     * @param conName the db container name
     * @param installCommonUserOnly only install the core team scripts
     * @param bos BufferedOutputStream the output stream to log to
     * @throws IOException 
     */
    protected void install(Map<String, String> params, Connection conn, String conName,
            boolean installCommonUserOnly, BufferedOutputStream bos) throws IOException {
        
        // Print installation message.
        log(InstallerMessages.format("CON_INSTALL", params.get("product.name"), params.get("product.version"), conName));
        
        // get an ordered team list to install.
        List<String> teams = TeamOrder.getTeamOrderList(this.clResources, "install");
        // An empty or missing team list means no install resources were found, so install stops
        // before any script runs.
        if (NullOrEmpty.nullOrEmpty(teams)) {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));    
        }
        // time of install.
        long installTime = Clock.systemDefaultZone().millis();
        // installTime is taken before the first script, so the completion message covers the whole
        // run, including migration.
        try {    
            for (String team : teams) {               
                // With installCommonUserOnly, every team except "core" is skipped; otherwise all
                // teams run in the order TeamOrder returned.
                if (!installCommonUserOnly || (installCommonUserOnly && CORE.equals(team))) {
                    Scripts scripts = ScriptXML.getInstallScripts(this.clResources, team, params, installCommonUserOnly);
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {              
                        installerLog.logSubHeader(bos, conName, params.get("db.version"), team);
                        InstallerRunner.builder(installerLog, scripts).build().executeScripts(this.clResources, conn, bos);
                    } else {
                        // A team with no scripts aborts the install with ERRORSCRIPTINFO, so later
                        // teams, migration and the completion message do not happen.
                        throw new IOException(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                    }              
                }
            }
            // Migration runs only after every team has succeeded, and isMigrate keeps it out of
            // CDB$ROOT and PDB$SEED. migrateAPEXRest handles its own failures, so it cannot fail
            // the install.
            if (isMigrate(params, conName)) {
                migrateAPEXRest(params, conn, conName, bos);
            }
            
            completedProcess(bos, conName, "install", params.get("product.version"), installTime, "CLI_INSTALL_COMPLETED");
        } catch (Exception e) {
            // IOExceptions pass through unchanged and anything else is wrapped, so callers only
            // have to handle IOException.
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }
    }
    
    /**
     * Upgrade ORDS from a previous version to a new version
     * @param params the upgrade parameters
     * @param conn the database connection to use
     * @param schemaVer the current schema version
     * @param conName the db container name
     * @throws Exception
     */
    protected void upgrade(Map<String, String> params, Connection conn, String schemaVer, String conName,
            boolean includeCommonScript, BufferedOutputStream bos) throws Exception {
        
        String productVer = params.get("product.version");
        // Both versions are required for the comparison below; if either is null or empty, the
        // call fails with InstallerException before anything is logged.
        if (NullOrEmpty.nullOrEmpty(schemaVer)) {
            throw new InstallerException(InstallerMessages.get("ERROR_MISSING_SCHEMA_VER"));
        }
        
        if (NullOrEmpty.nullOrEmpty(productVer)) {
            throw new InstallerException(InstallerMessages.get("ERROR_MISSING_PROD_VER"));
        }
            
        // Only an older schema is upgraded. When the schema version is not earlier than the
        // product version, the method returns without running scripts or logging completion.
        if(VersionFormat.isEarlierVersion(schemaVer, productVer)) {
            installerLog.logDbNameHeader(bos, conName, params.get("db.version"));

            // log upgrade message
            log(InstallerMessages.format("CON_UPGRADE", params.get("product.name"), schemaVer, productVer, conName));

            // UpgradeVersionsXML receives the caller's params plus current.version set to the
            // schema version. It supplies the initial, per-version, version-update and final
            // script sets used below.
            ImmutableMap.Builder<String, String> initScriptParams = Immutables.maps().builder();
            initScriptParams.add(params);
            initScriptParams.add("current.version", schemaVer);
            UpgradeVersionsXML upgradeVer = UpgradeVersionsXML.getUpgradeVersions(this.clResources,
                    initScriptParams.build(), schemaVer);
            // Keys are version folder names and values are lists of team folder paths. The loop
            // walks the keys in the map's iteration order, so that order is the upgrade order.
            Map<String, List<String>> versionFolders = upgradeVer.getVersionFolders();
            
            long upgradeTime = Clock.systemDefaultZone().millis();
            try {
                // run the initial scripts
                Scripts upgradeScripts = upgradeVer.getInitialScripts();
                try {
                    installerLog.writeLog(bos, "Upgrade intialize");
                    // In CDB$ROOT only the common scripts below run; the initial, per-team,
                    // version-update and final scripts are all skipped there.
                    if (!"CDB$ROOT".equals(conName)) {
                        InstallerRunner.builder(installerLog, upgradeScripts).build().executeScripts(this.clResources, conn, bos);
                    }

                if (!NullOrEmpty.nullOrEmpty(versionFolders)) {
                    String upgradeVersion = null;
                    for (String versionNum : versionFolders.keySet()) {
                        upgradeVersion = versionNum;
                        List<String> teamFolders = versionFolders.get(versionNum);
                        for (String teamPath : teamFolders) {
                            // For each team, common scripts run before its regular upgrade
                            // scripts, and only when the caller asks for them and local.proxy.user
                            // is not true.
                            if (isProcessCommonScript(params, includeCommonScript)) {
                                ImmutableMap.Builder<String, String> commonScriptParams = Immutables.maps().builder();
                                commonScriptParams.add(params);
                                /*
                                 * add param that indicate uses keyword and command
                                 * ALTER SESSION SET "_ORACLE_SCRIPT"=TRUE;
                                 */
                                commonScriptParams.add("use.oraclescript.param", "TRUE");
                                // Common scripts are loaded with the common flag set and a copy of
                                // params that carries use.oraclescript.param=TRUE. A null result
                                // means the team has none, and it is skipped without error.
                                Scripts commonScripts = ScriptXML.getUpgradeScripts(this.clResources, teamPath,
                                        commonScriptParams.build(), true);
                                if (commonScripts != null) {
                                        installerLog.writeLog(bos, "Upgrade version: " + upgradeVersion + " teamPath: "
                                                + teamPath + " using upgrade_common.xml");
                                        InstallerRunner.builder(installerLog, commonScripts).build().executeScripts(this.clResources, conn, bos);
                                }
                            }
                                // run up scripts for each team
                            if (!"CDB$ROOT".equals(conName)) {
                                // Regular team scripts use the unmodified params.
                                Scripts scripts = ScriptXML.getUpgradeScripts(this.clResources, teamPath, params, false);

                                installerLog.writeLog(bos, "Upgrade version: " + upgradeVersion + " teamPath: " + teamPath);
                                InstallerRunner.builder(installerLog, scripts).build().executeScripts(this.clResources, conn, bos);
                                }
                            }

                        // After all teams of one version folder, the version-update scripts run
                        // with their first script's arguments set to UPGRADING and that folder's
                        // version, so each folder ends with its own version-update run.
                        if (!"CDB$ROOT".equals(conName)) {
                            // update version number at the end 
                            upgradeScripts = upgradeVer.getUpdateVersionScripts();
                            setVersionNumber(upgradeScripts, upgradeVersion);
                                InstallerRunner.builder(installerLog, upgradeScripts).build().executeScripts(this.clResources, conn, bos);
                        }
                    }
                }

                // Final scripts run once, after all version folders.
                if (!"CDB$ROOT".equals(conName)) {
                    // run finalize
                    upgradeScripts = upgradeVer.getFinalScripts();
                    installerLog.writeLog(bos, "Upgrade status");
                        InstallerRunner.builder(installerLog, upgradeScripts).build().executeScripts(this.clResources, conn, bos);
                }
                    installerLog.writeLog(bos, "Upgrade complete");

                    // Outside the root, the reported version is read back from
                    // ords_metadata.ords_version after the scripts have run, so it reflects what
                    // the database now holds. In CDB$ROOT that query is not made, and the product
                    // version from params is reported instead.
                    String prodVersion = "CDB$ROOT".equals(conName) ? params.get("product.version")
                            : getSchemaVersion(conn);
                    completedProcess(bos, conName, "upgrade", prodVersion, upgradeTime, "CLI_UPGRADE_COMPLETED");
                } finally {
                    // The stream is flushed even when a script fails, so the log written so far
                    // does not stay in the buffer.
                    bos.flush();
                }
            } catch (Exception e) {
                // IOExceptions pass through and other failures are wrapped, the same as in
                // install.
                if (e instanceof IOException) {
                    throw (IOException) e;
                } else {
                    throw new IOException(e);
                }
            }
        }
    }
    
    /**
     * Migrate data from APEX schemas.
     * @throws IOException 
     */
    protected void migrateAPEXRest(Map<String, String> params, Connection conn, String conName, BufferedOutputStream bos) throws IOException {
        // Unlike install, every failure here becomes a warning. A missing team list, an empty
        // script set or any exception during the run is logged, and the method returns normally.
        long migrateTime = Clock.systemDefaultZone().millis();
        
        // Print Migrating data message.
        log(InstallerMessages.format("MIGRATE_DATA", params.get("product.name"), params.get("product.version")));
            
        List<String> teams = TeamOrder.getTeamOrderList(this.clResources, "migrate.apex.rest");
        if (NullOrEmpty.nullOrEmpty(teams)) { 
            installerLog.log().warning(InstallerMessages.getString("ERRORTEAMFOLDER"));
        } else {
            try {         
                for (String team : teams) {
                    Scripts scripts = ScriptXML.getMigrationScripts(this.clResources, team, params);
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {    
                        //log header for each db container
                        installerLog.logDbNameHeader(bos, conName, params.get("db.version"));
                        InstallerRunner.builder(installerLog, scripts).build().executeScripts(this.clResources, conn, bos);
                    } else {
                        installerLog.log().warning(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }
                // The completion message is reached only if every team ran without an exception.
                completedProcess(bos, conName, "migrate.apex.rest", params.get("product.version"), migrateTime, "CLI_MIGRATE_COMPLETED");
            }catch(Exception e) {
                // The exception itself is neither logged nor rethrown; only the ERRORMIGRATE
                // message reaches the log.
                installerLog.log().warning(InstallerMessages.getString("ERRORMIGRATE"));
            }            
        }            
    }
    
    /**
     * Performs the initial ORDS configuration for a PL/SQL Gateway user
     * @param conn Connection the database connection to use
     * @param configParams Map the map for the parameters of the configure
     * @param bos BufferedOutputStream the output stream to log to
     * @throws IOException 
     */    
    protected void configurePlSqlGateway(Connection conn, String conName, Map<String, String> configParams, BufferedOutputStream bos, String dbVersion) throws IOException {
        // Reads gateway.user and product.version from configParams, the keys that
        // getPlSqlConfigureParams builds. A missing team list only produces a warning.
        long configureTime = Clock.systemDefaultZone().millis();
        List<String> teams = TeamOrder.getTeamOrderList(this.clResources, "configure.gateway");
        if (NullOrEmpty.nullOrEmpty(teams)) {            
            installerLog.log().warning(InstallerMessages.getString("ERRORTEAMFOLDER"));
        } else {
            try {
                for (String team : teams) {                
                    // Each team's configure scripts are resolved from configParams alone; the
                    // install params are not consulted.
                    Scripts scripts = ScriptXML.getConfiguredScripts(this.clResources, team, configParams);
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {  
                        installerLog.logDbNameHeader(bos, conName, dbVersion);
                        InstallerRunner.builder(installerLog, scripts).build().executeScripts(this.clResources, conn, bos);
                    }
                    else {
                        installerLog.log().warning(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }
                completedProcess(bos, conName, "configure.gateway", configParams.get("product.version"), configureTime, "CLI_CONFIGURE_COMPLETED");
            }catch(Exception e) {
                // The failure is logged with the gateway user named in the message and is not
                // rethrown, so the method returns normally.
                installerLog.log().warning(InstallerMessages.format("ERROR_CONFIGURE", configParams.get("gateway.user")));
            }            
        }            
    }
   
    /**
     * Removes the ORDS configuration for a PL/SQL Gateway user
     * @param conn Connection the database connection to use
     * @param configParams Map the map for the parameters of the configure
     * @param bos BufferedOutputStream the output stream to log to
     * @throws IOException 
     */   

    protected void removeConfiguredPlSqlGateway(Connection conn, String conName, Map<String, String> configParams,BufferedOutputStream bos, String dbVersion) throws IOException {
        // Follows configurePlSqlGateway but uses the remove.gateway team list. Failures only
        // produce warnings, and the method returns normally.
        long configureTime = Clock.systemDefaultZone().millis();
        
        // Print removal of configure message.
        log(InstallerMessages.getString("REMOVE_CONFIGURED_GATEWAY"));
        
        List<String> teams = TeamOrder.getTeamOrderList(this.clResources, "remove.gateway");
        if (NullOrEmpty.nullOrEmpty(teams)) {                  
            installerLog.log().warning(InstallerMessages.getString("ERRORTEAMFOLDER"));
        } else {
            try {
                for (String team : teams) {                
                    Scripts scripts = ScriptXML.getRemoveConfiguredScripts(this.clResources, team, configParams);
                    if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {  
                        installerLog.logDbNameHeader(bos, conName, dbVersion);
                        InstallerRunner.builder(installerLog, scripts).build().executeScripts(this.clResources, conn, bos);
                    }
                    else {
                        installerLog.log().warning(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                    }
                }
                // Completion is logged under CLI_UNCONFIGURE_COMPLETED with the product version
                // taken from configParams.
                completedProcess(bos, conName, "remove.gateway", configParams.get("product.version"), configureTime, "CLI_UNCONFIGURE_COMPLETED");
            }catch(Exception e) {
                installerLog.log().warning(InstallerMessages.getString("ERROR_REMOVE_CONFIGURE"));
            }            
        }    
    }
    /**
     * Uninstall the data that is stored in ORDS schemas
     * @throws IOException 
     */
    protected void uninstall(Map<String, String> params, Connection conn, String conName, BufferedOutputStream bos) throws IOException {
        // Unlike migration and gateway configuration, uninstall fails hard: a missing team list or
        // any team without scripts raises IOException.
        log(InstallerMessages.format("CON_UNINSTALL", params.get("product.name"), conName));

        // get an ordered team list to uninstall.
        List<String> teams = TeamOrder.getTeamOrderList(this.clResources, "uninstall");
        if (NullOrEmpty.nullOrEmpty(teams)) {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }

        long processTime = Clock.systemDefaultZone().millis();
        try {
            // run the uninstall task for each team
            for (String team : teams) {         
                Scripts scripts = ScriptXML.getUninstallScripts(this.clResources, team, params);
                if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {  
                    installerLog.logDbNameHeader(bos, conName, params.get("db.version"));
                    InstallerRunner.builder(installerLog, scripts).build().executeScripts(this.clResources, conn, bos);
                    }
                else {
                    throw new IOException(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                }          
            }
            // processType "uninstall" makes completedProcess format the message with only the
            // product name and the elapsed time, without the version.
            completedProcess(bos, conName, "uninstall", params.get("product.version"), processTime, "CLI_UNINSTALL_COMPLETED");
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }
    }
    
    /**
     * Validate data that is stored in ORDS schemas
     * @throws IOException 
     */
    protected void repair(Map<String, String> params, Connection conn, String schemaVer, String conName, BufferedOutputStream bos) throws IOException {   
        // Print validation message.
        String msgKey = !NullOrEmpty.nullOrEmpty(conName) ? "CON_VALIDATE" : "VALIDATE_ORDS";
        // msgKey switches to VALIDATE_ORDS when conName is null or empty, but the same three
        // arguments are passed either way, so the message text decides which of them appear.
        log(InstallerMessages.format(msgKey, params.get("product.name"), schemaVer, conName));
            
        // get an ordered team list to validate.
        List<String> teams = TeamOrder.getTeamOrderList(this.clResources, "validate");
        if (NullOrEmpty.nullOrEmpty(teams)) {            
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));    
        }
        
        long processTime = Clock.systemDefaultZone().millis();
        try {
            // run the validate task for each team
            for (String team : teams) {
                // Repair runs the "validate" team list and scripts; schemaVer is used only in the
                // message above.
                Scripts scripts = ScriptXML.getValidateScripts(this.clResources, team, params);
                if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {  
                    installerLog.logDbNameHeader(bos,conName, params.get("db.version"));
                    InstallerRunner.builder(installerLog, scripts).build().executeScripts(this.clResources, conn, bos);
                }
                else {
                    throw new IOException(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                }
            }
            completedProcess(bos, conName, "validate", params.get("product.version"), processTime, "CLI_REPAIR_COMPLETED");
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }
    }
    
    /**
     * Change the ORDS_PUBLIC_USER password
     * @throws IOException 
     */
    protected void changePassword(Map<String, String> params, Connection conn, String conName, BufferedOutputStream bos) throws IOException {   
        // Print change password message.
        String msgKey = !NullOrEmpty.nullOrEmpty(conName) ? "CON_CHANGE_PASSWORD" : "CHANGE_PASSWORD";
        // The message names the fixed user ORDS_PUBLIC_USER. With no container name,
        // CHANGE_PASSWORD is used instead of CON_CHANGE_PASSWORD.
        log(InstallerMessages.format(msgKey, "ORDS_PUBLIC_USER", conName));

        // get an ordered team list for changePassword.
        List<String> teams = TeamOrder.getTeamOrderList(this.clResources, "change.password");
        if (NullOrEmpty.nullOrEmpty(teams)) {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }

        long processTime = Clock.systemDefaultZone().millis();
        try {
            // run the changePassword task for each team
            for (String team : teams) {
                Scripts scripts = ScriptXML.getChangePasswordScripts(this.clResources, team, params);
                if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {
                    // No database header is written for this process; the script output goes
                    // straight to the stream.
                    InstallerRunner.builder(installerLog, scripts).build().executeScripts(this.clResources, conn, bos);
                } else {
                    throw new IOException(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                }
            }
            // ORDS_PUBLIC_USER is passed as the name because the change.password case of
            // completedProcess formats its message with the name and the elapsed time.
            completedProcess(bos, "ORDS_PUBLIC_USER", "change.password", params.get("product.version"), processTime,
                    "CHANGE_PASSWORD_COMPLETED");
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }
    }
    
    /**
     * Export/Import Metdata to/from the ORDS schema
     * @throws IOException 
     */
    protected void exportOrImportMetadata(Map<String, String> params, Connection conn, String conName,String processType, BufferedOutputStream bos) throws IOException {  
        // Print Export/Import metadata message.
        String msgKey = "export.snapshot".equals(processType) ? "EXPORT_METADATA" : "IMPORT_METADATA";
        // Any processType other than export.snapshot is treated as an import for messages, while
        // both the team list and the scripts are keyed by processType itself.
        log(InstallerMessages.format(msgKey, params.get("product.name"), params.get("product.version"), conName));
            
        // get an ordered team list for export/import snapshot.
        List<String> teams = TeamOrder.getTeamOrderList(this.clResources, processType);
        if (NullOrEmpty.nullOrEmpty(teams)) {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }

        long processTime = Clock.systemDefaultZone().millis();
        try {
            // run the export/import snapshot task for each team
            for (String team : teams) {
                Scripts scripts = ScriptXML.getExportOrImportScripts(this.clResources, team, params, processType);
                if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) {  
                    InstallerRunner.builder(installerLog, scripts).build().executeScripts(this.clResources, conn, bos);
                }
                else {
                    throw new IOException(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                }        
            }
            // The completion key is chosen with the same test. processType falls into
            // completedProcess's default case, which adds the product version.
            msgKey = "export.snapshot".equals(processType) ? "CLI_EXPORT_COMPLETED" : "CLI_IMPORT_COMPLETED";
            completedProcess(bos, conName, processType, params.get("product.version"), processTime, msgKey);
        } catch (Exception e) {
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }
    }
    
    /**
     * Runs the adb team scripts and uses db.name for the headers and the completion message, since
     * no container name is passed. A missing team list fails at once and a team without scripts
     * only warns; any other failure is logged as severe and rethrown as IOException.
     */
    protected void adbUsers(Map<String, String> params, Connection conn, BufferedOutputStream bos) throws IOException {
        long time = Clock.systemDefaultZone().millis();  
        List<String> teams = TeamOrder.getTeamOrderList(this.clResources, "adb");
        if (NullOrEmpty.nullOrEmpty(teams)) {
            throw new IOException(InstallerMessages.getString("ERRORTEAMFOLDER"));
        }

        try {         
            for (String team : teams) {
                Scripts scripts = ScriptXML.getAdbScripts(this.clResources, team, params);
                if (scripts != null && !NullOrEmpty.nullOrEmpty(scripts.getScripts())) { 
                    installerLog.logDbNameHeader(bos, params.get("db.name"), params.get("db.version"));
                    InstallerRunner.builder(installerLog, scripts).build().executeScripts(this.clResources, conn, bos);
                } else {
                    installerLog.log().warning(InstallerMessages.format("ERRORSCRIPTINFO", scripts.getFolder()));
                }
            }
            completedProcess(bos, params.get("db.name"), "adb", params.get("product.version"), time, "CLI_ADB_COMPLETED");
        }catch(Exception e) {
            installerLog.log().severe(InstallerMessages.getString("ERROR_ADB_USERS"));
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e);
            }
        }  
    } 
  
    /**
     * Opens the connection used by the operations above and hands it to the caller. There are
     * three paths: the cloud path when installer is adb, returned as built without the auto-commit
     * change below; a bequeath connection when bequeath-connect is true; otherwise a
     * ConnectionFactory built from db.url, conn.factory.type and the sys credentials.
     */
    protected Connection getConnection(Map<String, String> params) throws Exception {   
        OracleConnection conn = null;
        try {
            String installerType = params.get("installer");
            if ("adb".equals(installerType)) {
                return adbConnection(params);
            }

            // Boolean.valueOf treats a missing value, or any value other than "true" in any case,
            // as false, so the factory path is the default.
            boolean useBequeathConnect = Boolean.valueOf(params.get("bequeath-connect"));
            // bq connection
            if (useBequeathConnect) {
                conn = (OracleConnection) BequeathConnect.builder(installerLog.log()).connectionParameters(params).build().getBequeathConnection();
                // use.pdbname is used when the user want to install ords in
                // pdbs.
            String pdbName = params.get("use.pdbname");
            // With use.pdbname set, the bequeath session switches into that container before it is
            // returned. InstallUtils.enquote is applied to the name before it is placed in the
            // statement.
            if (!NullOrEmpty.nullOrEmpty(pdbName)) {
                try (Statement stmt = conn.createStatement();) {
                    stmt.executeUpdate("ALTER SESSION SET CONTAINER = " + InstallUtils.enquote(pdbName));
                }
            }
            } else { 
                String url = params.get("db.url");           
                String moniker = params.get("conn.factory.type");
                // conn.factory.type must name a ConnectionFactoryType constant, in any case. A
                // missing value fails at toUpperCase, and an unknown one makes valueOf throw
                // IllegalArgumentException.
                ConnectionFactoryType connFactType = ConnectionFactoryType.valueOf(moniker.toUpperCase());
                Properties props = new Properties();
                String user = params.get("sys.user");
                String passwd = params.get("sys.password");
                
                // a leading '@' marks an encoded password
                if (!NullOrEmpty.nullOrEmpty(passwd) && passwd.startsWith("@")) {
            			passwd = Passwords.comingIn(passwd.substring(1));
            	}
                ConnectionFactory connFactory = ConnectionFactory.builder()
                        .factoryType(connFactType.factoryType())
                                    .user(user, passwd)
                                    .url(url)
                                    .properties(props)
                                    .build();
                 conn = (OracleConnection) connFactory.getConnection();

            }
            // Both non-cloud paths end here, so they return with auto-commit turned off.
            conn.setAutoCommit(false);
            return conn;
        } catch (SQLException e) {
            // Only SQLException takes this path: the message is logged and the connection opened
            // so far is closed before the exception is rethrown.
            installerLog.log().severe(e.getMessage());
            Closeables.close(conn);
            throw e;
        }

    }

    /**
     * sys.user is passed through UserConnect.checkUsername, and sys.password goes to CloudConnect
     * as an encrypted password, without the '@' decoding used on the factory path.
     */
    private Connection adbConnection(Map<String, String> params) throws Exception {
    	String username = UserConnect.checkUsername(params.get("sys.user"));         
        String encrypted = params.get("sys.password");
        return CloudConnect.builder(installerLog.log())
                .connectionParameters(params)
                .user(username)
                .encryptedPassword(encrypted).build().getConnection();
    }   

    // process is completed - report that we are done
    protected void completedProcess(BufferedOutputStream bos, String processType, String prodVersion, 
            long startTime, String msgKey) throws Exception {
        // This overload passes null for name, which only the change.password case reads.
        completedProcess(bos, null, processType, prodVersion, startTime, msgKey);
    }
    
    protected void completedProcess(BufferedOutputStream bos, String name, String processType, String prodVersion, 
            long startTime, String msgKey) throws Exception {  
        
        // Elapsed time is measured from startTime, the clock value each operation took before its
        // first script.
        String elapsedTime = formatElapsedTime(Clock.systemDefaultZone().millis() - startTime);
        String completedMsg = null;
        
        // The message arguments depend on processType. The uninstall cases get the product name
        // and time, change.password gets the name and time, and every other process also gets the
        // product version.
        switch (processType) {
        case "cdb.uninstall": 
        case "uninstall":
            completedMsg = InstallerMessages.format(msgKey, "Oracle REST Data Services", elapsedTime);
            break;
        case "change.password":   
            completedMsg = InstallerMessages.format(msgKey, name, elapsedTime);
            break;
        default:
            completedMsg = InstallerMessages.format(msgKey, "Oracle REST Data Services", prodVersion, elapsedTime);
        }
        log(completedMsg);
        // The same text goes both to the plugin log and to the output stream.
        installerLog.writeLog(bos, completedMsg);
    }
    
    /**
     * Migration is requested by migrate.apex.rest=true but never runs in CDB$ROOT or PDB$SEED;
     * with a null or empty container name, the flag alone decides. For example, true with conName
     * PDB1 returns true, and true with CDB$ROOT returns false.
     */
    protected boolean isMigrate(Map<String, String> params, String conName) {
        boolean migrate = Boolean.valueOf(params.get("migrate.apex.rest"));
        if (migrate && !NullOrEmpty.nullOrEmpty(conName) && (conName.equals("CDB$ROOT") || conName.equals("PDB$SEED"))) {
           return false;
        }
        return migrate;
    }
    
    protected Map<String, String> checkDisablePdbLockDown(Connection conn, String conName, String dbVersion) throws Exception {
        // Delegates with an empty processType and returns the same map as the four-argument form.
        return checkDisablePdbLockDown(conn, conName, dbVersion, "");
    }
    
    /**
     * check and disable pdb lock down to install/uninstall ORDS in the pdb
     * Get the PDB_LOCKDOWN profile name and disable it if it exist
     * @throws Exception 
     */
    protected Map<String, String> checkDisablePdbLockDown(Connection conn, String conName, String dbVersion, String processType) throws Exception {  
        // --skipDisableLockdown does not disable the pdb lockdown profile
        if (this.skipDisableLockdown) {
            // Every early return gives an empty map, which checkEnablePdbLockDown reads as not
            // disabled, so the later enable call does nothing.
            return Maps.empty();
        }
        
        if (conn == null || conn.isClosed()) {
            return Maps.empty();
        }
        
        
        // disable the pdb lockdown profile
        String profileName = null;
        boolean isDisabledPdbLockDown = false;
        
        // Releases before 12.2 lack PDB_LOCKDOWN support, so the parameter is not queried on them.
        if (!isDb122orLater(conn, dbVersion)) {
            return Maps.empty();
        }
            
        // disable pdb lockdown
        try (Statement query = conn.createStatement();
                ResultSet rs = query.executeQuery("select upper(name), value from v$parameter where upper(name) = 'PDB_LOCKDOWN'")) {
            
            // At most one row is read. The parameter name is checked again in upper case before
            // its value is taken as the profile name.
            if (rs.next()) {
                String paramKey = rs.getString(1); // always upper
                if (!NullOrEmpty.nullOrEmpty(paramKey) && paramKey.equals("PDB_LOCKDOWN")) {
                    // value may be null or empty string.
                    profileName = rs.getString(2); // always preserve case
                        
                    // Only a non-empty profile is cleared, by setting the session's PDB_LOCKDOWN
                    // to an empty string. isDisabledPdbLockDown becomes true only after that
                    // statement succeeds.
                    if (!NullOrEmpty.nullOrEmpty(profileName)) {
                        // disable PDB LOCKDOWN by executing alter session
                            try (Statement alterStmt = ((OracleConnection) conn).createStatement()) {
                          alterStmt.executeUpdate("ALTER SESSION SET PDB_LOCKDOWN = ''");
                          isDisabledPdbLockDown = true;
                        }
                            // The log message names the container when one was given.
                            if (!NullOrEmpty.nullOrEmpty(conName)) {
                                log(InstallerMessages.format("DISABLE_CON_LOCKDOWN", conName, profileName) + "\n");
                            } else {
                      log(InstallerMessages.format("DISABLE_LOCKDOWN", profileName) + "\n");
                    }
                }
            }
        }
        }
        // The map carries the original profile name and whether it was cleared, for example
        // profile.name=P1 and disable.pdb.lockdown=true; with no profile set, the values are null
        // and false. Pass this map to checkEnablePdbLockDown on the same connection, since the
        // ALTER SESSION applies only to this session.
        return Immutables.maps().builder()
                .add(PROFILE_NAME, profileName)
                .add(DISABLE_PDB_LOCKDOWN, Boolean
                        .toString(isDisabledPdbLockDown))
                .build();
    }
    
    /** 
     * enable pdb lockdown if it was disabled.
     */
    protected void checkEnablePdbLockDown(Connection conn, String conName, Map<String, String> lockdownMap) throws Exception {
        // Delegates with an empty processType.
        checkEnablePdbLockDown(conn, conName, lockdownMap, "");
    }
    
     /**
      * Restores the profile recorded by checkDisablePdbLockDown, and only when that call reported
      * that it cleared one.
      */
     protected void checkEnablePdbLockDown(Connection conn, String conName, Map<String, String> lockdownMap, String processType) throws Exception {
        // --skipDisableLockdown does not re-enable the pdb lockdown profile
         // that we never disabled.
        if (this.skipDisableLockdown) {
            return;
        }
        
        if (conn == null || conn.isClosed()) {
            return;
        }
            
        // get values from the lockdown map.
        String profileName = lockdownMap.get(PROFILE_NAME);
        // Boolean.valueOf yields false when the key is absent, as in the empty maps returned by
        // the early exits of checkDisablePdbLockDown.
        boolean isDisabledPdbLockDown = Boolean.valueOf(lockdownMap.get(DISABLE_PDB_LOCKDOWN));

        // re-enable the pdb lockdown profile
        if (isDisabledPdbLockDown && !NullOrEmpty.nullOrEmpty(profileName)) {
            // enable PDB LOCKDOWN by executing alter session
            try (Statement alterStmt = ((OracleConnection) conn).createStatement()) {
                // The saved profile name is appended to the statement exactly as it was read from
                // v$parameter.
                alterStmt.executeUpdate("ALTER SESSION SET PDB_LOCKDOWN = " + profileName);
                if (!NullOrEmpty.nullOrEmpty(conName)) {
                    log(InstallerMessages.format("ENABLE_CON_LOCKDOWN", conName, profileName) + "\n");
            } else {
                    log(InstallerMessages.format("ENABLE_LOCKDOWN", profileName) + "\n");
                }
            }
        }
    }
    
     
    protected boolean isChangePassword(Map<String, String> params) {
        // True only when change.password is the text true, ignoring case; a missing value means
        // false.
        return Boolean.valueOf(params.get("change.password"));
    }
    
    /**
     * Copies params. When the session user is SYS, in any case, it adds
     * use.oraclescript.param=true if the existing value does not parse as true; for other users
     * the params pass through unchanged.
     */
    protected Map<String,String> checkUninstallParams(Map<String, String> params) {      
        ImmutableMap.Builder<String, String> paramsMap =  Immutables.maps().builder();
        paramsMap.add(params);
        
        String sessUser = params.get("container.sessionUser");
        
        if ("SYS".equalsIgnoreCase(sessUser)) {
            boolean isOracleScriptEnabled = Boolean.parseBoolean(params.get("use.oraclescript.param"));
            
            if (!isOracleScriptEnabled) {
                paramsMap.add("use.oraclescript.param", "true");
            }
        }       
        return paramsMap.build();
    }
    
    /**
     * Parses containers separated by '|', each holding four '^'-separated fields: name, configure
     * type, gateway user and gateway mode. For example, "PDB1^t^U^m" maps PDB1 to {t, U, m}, which
     * are read with PROCESS_NDX, GATEWAY_USER_NDX and GATEWAY_MODE_NDX. LinkedHashMap keeps the
     * input order. An entry with fewer than four fields throws ArrayIndexOutOfBoundsException, and
     * null or empty input gives an empty map.
     */
    protected Map<String, String[]> getGatwayInfo(String gatewayInfo) throws Exception {           
        Map<String, String[]> containers = new LinkedHashMap<String, String[]>();
                
        String gatewayStr = gatewayInfo;      
        installerLog.log().fine("gatewayInfo: " + gatewayStr);
        
        if (!NullOrEmpty.nullOrEmpty(gatewayStr)) {
            // String.split takes regular expressions, so both separator characters are escaped.
            final String conSeparator = "\\^";
            final String conDelimiter = "\\|";
            String[] containerLst = gatewayStr.split(conDelimiter);
            for (String container : containerLst) {
                String[] info = container.split(conSeparator);
                String name = info[0];
                
                // config gateway user
                String[] gwInfo = new String[3];
                gwInfo[0] = info[1];
                gwInfo[1] = info[2];
                gwInfo[2] = info[3];
                installerLog.log().fine("getGatwayInfo, name = " + name + " configureType =" + gwInfo[0] + " gatewayUser =" +
                        gwInfo[1] + " gatewayMode =" + gwInfo[2]);
                containers.put(name, gwInfo);
            }
        }
        installerLog.log().fine("Total containers: " + containers.size());
    
        return containers;     
    }
    
    protected Map<String, String> getPlSqlConfigureParams(Map<String, String> params, String gatewayUser, String configureType) {
        // Builds the parameter map for the gateway scripts: runtime.user becomes user.name.public,
        // and configureType is stored under installer.
        return Immutables.maps().builder()
                .add("gateway.user", gatewayUser)
                .add("user.name.public", params.get("runtime.user"))
                .add("product.version", params.get("product.version"))
                .add("installer", configureType)
                .build();
    }
    
    /**
     * Splits milliseconds into days, hours, minutes, seconds and a millisecond remainder. For
     * 3723045 ms, elapsedSeconds is 3723 and mills 45, giving days 0, hours 1, minutes 2 and
     * seconds 3, which format as 01:02:03.45 followed by a space and the platform line separator.
     */
    private String formatElapsedTime(long timeLong) {
        long elapsedSeconds = timeLong / 1000;
        long mills = timeLong % 1000; // also calculate the remainder
    
        long days = (long) Math.floor(elapsedSeconds / 3600 / 24);
        // Hours are the total hours less the whole days, so 90000 s gives days 1 and hours 25 - 24
        // = 1.
        long hours = ((long) Math.floor(elapsedSeconds / 3600)) - (days * 24);
        long minutes = (long) Math.floor((elapsedSeconds % 3600) / 60);
        long seconds = (long) Math.floor(elapsedSeconds % 60);
    
        // The day count appears only for runs lasting a day or more.
        if (days > 0) {
            return String.format("%d Days %02d:%02d:%02d.%d %n", days, hours, minutes, seconds, mills);
        } else {
            return String.format("%02d:%02d:%02d.%d %n", hours, minutes, seconds, mills);
        }
    }
    
    private boolean isDb122orLater(Connection conn, String dbVersion) throws SQLException {
        // db versions 11.x, 12.1 do not support PDB_LOCKDOWN
        if (!NullOrEmpty.nullOrEmpty(dbVersion)) {
            if (dbVersion.startsWith("11.") || dbVersion.startsWith("12.1")) {
                return false;
            } else {
                return true;
            }
        }
        
        int dbRelease = 0;
        int dbRelMjr = 0;
        
        try (CallableStatement callStmt = conn.prepareCall("begin ? := SYS.DBMS_DB_VERSION.VERSION; ? := SYS.DBMS_DB_VERSION.RELEASE; end;");) {
            callStmt.registerOutParameter(1, java.sql.Types.INTEGER);
            callStmt.registerOutParameter(2, java.sql.Types.INTEGER);
            callStmt.execute();

            dbRelease = callStmt.getInt(1);
            dbRelMjr = callStmt.getInt(2);
            installerLog.log().fine("Getting database version Release=" + dbRelease + " pointRelease=" + dbRelMjr);
        }
        return checkValidDBPdbLockDown(dbRelease, dbRelMjr);
    }
    
    /**
     * True for release 12 with point release 2 or more, and for any release above 12. For example,
     * (12,2) and (19,0) give true, while (12,1) and (11,2) give false.
     */
    private boolean checkValidDBPdbLockDown(int dbRelease, int dbRelMjr) {
        if (dbRelease >= 12) {
            if (dbRelease == 12) {
                if (dbRelMjr >= 2) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        } else {
            return false;
        }
    }
    
    private boolean isProcessCommonScript(Map<String, String> params, boolean includeCommonScript) {   
        // Common scripts run only when they are requested and local.proxy.user is not true; a
        // missing flag counts as false.
        boolean localProxyUser = Boolean.valueOf(params.get("local.proxy.user"));
        if (!includeCommonScript || localProxyUser) {
            return false;
        } else {
            return true;
        }
    }
    
    /**
     * Reads the version from the first row of ords_metadata.ords_version; an empty table raises
     * InstallerException with ERROR_ORDS_VERSION.
     */
    private String getSchemaVersion(Connection conn) throws Exception {
        String schemaVer = null;

        try (Statement stmt = conn.createStatement();) {
            String qryVerSql = "select version from ords_metadata.ords_version";
            try (ResultSet rs = stmt.executeQuery(qryVerSql);) {
                if (rs.next()) {
                    schemaVer = rs.getString(1);
                } else {
                    throw new InstallerException(InstallerMessages.getString("ERROR_ORDS_VERSION"));
    }
            }
        }
        return schemaVer;
    }

    
    /**
     * Status messages go to the plugin log at info level, while writeLog targets the output
     * stream.
     */
    private void log(String msg) {
        installerLog.log().info(msg);
    }
    
    /**
     * Positions 0 and 1 are overwritten in place, so the first script's argument list must be
     * mutable and hold at least two entries. A null or empty script list leaves everything
     * unchanged.
     */
    private void setVersionNumber(Scripts upgradeScripts, String version) {
        // only the first script's arguments are updated
        if (upgradeScripts.getScripts() != null && upgradeScripts.getScripts().size() >= 1) {
            Scripts.ScriptInfo script = upgradeScripts.getScripts().get(0);
            List<String> args = script.getArgs();
            args.set(0, "UPGRADING");
            args.set(1, version);
        	}
        }
    }
