/*
 * Writes shell scripts of command lines that reinstall or upgrade database pools. For an upgrade,
 * upgradeScript passes the pool names to generate. generate reads global/settings.xml and each
 * pool's pool.xml under the configured folder, merges them, and pulls out each pool's service name
 * or SID. generateScript then tries a local bequeath connection, queries the database's details
 * and the service names it serves, and sorts pools into a bequeath group and a db-only group.
 * createScript writes the chosen file with a banner, one section per non-empty group and one
 * command per pool. generateCommandsForLog instead appends a single install or db-only command to
 * a stream the caller owns, built from recorded install parameters. All text is written as UTF-8,
 * and every banner line starts with "#" so the shell ignores it.
 */
package oracle.dbtools.installer.cli.install;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.InstallerMessages;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.BaseCLI;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.conn.BequeathConnect;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Instances come from builder(...), which supplies a console when none is given and an empty
 * option map when none is set. The upgrade path reads the "config" entry of cmdOptions in generate
 * and createScript, so that entry must name the configuration folder.
 */
public class GenerateScript extends BaseCLI {

    /**
     * Pool name for which every generated command leaves out the --db-pool clause. It is compared
     * with case-sensitive equals, so "Default" still gets the clause.
     */
    private static final String DEFAULT = "default";
    /**
     * Subfolder of the working directory that scriptFolderPrompt offers as the default location
     * for the script.
     */
    private static final String DEFAULT_SCRIPT_FOLDER_NAME = "scripts";
    
    /**
     * Prefix of the cdb_services lookup. getAvailableServiceNames appends a parenthesized list of
     * bind markers, one per distinct service name, so three names give "in (?,?,?)". The upper()
     * on the column pairs with the upper-cased bind values, so the match ignores case.
     */
    private static final String SELECT_SERVICE_NAMES = "select pdb, network_name from sys.cdb_services where upper(network_name) in ";
    /**
     * JDBC positional placeholder. It is used for the IN list above and for each of the eleven
     * output assignments in GET_DB_INFO, where position alone ties a value to its
     * registerOutParameter index.
     */
    private static final String BIND_VAR = "?"; 
    private static final String COMMA = ",";
        
    /**
     * Prefix of every option flag in the generated commands, e.g. "--" followed by "config" gives
     * "--config".
     */
    private static final String DOUBLE_DASH = "--";
    /**
     * Shell comment marker that starts every banner line, so the script's headers are skipped when
     * it runs.
     */
    private static final String COMMENT = "#";
    private static final String COMMENT_HEADER_DASHES = COMMENT + " ------------------------------------------------------------";
    private static final String NEW_LINE = "\n";
    private static final String SPACE = " ";
    /**
     * Charset name passed to String.getBytes on every write. This is why the write helpers declare
     * UnsupportedEncodingException or IOException.
     */
    private static final String UTF_8 = "UTF-8";

    /**
     * Pieces of the emitted command lines: the program name for every line, and "config" plus
     * "set" for the settings commands built by configSetCmd.
     */
    private static final String ORDS_CLI = "ords";
    private static final String CONFIG_COMMAND = "config";
    private static final String SET_SUBCOMMAND = "set";
    
    /**
     * Keys under which getDatabaseInfo stores the block's outputs. generateScript later reads back
     * only the product, full version, host name and IP address.
     */
    private static final String CON_NAME = "container.name";
    private static final String DATABASE_FULL_VERSION = "database.full_version";
    private static final String DATABASE_NAME = "database.name";
    private static final String DATABASE_PRODUCT = "database.product";
    private static final String DATABASE_VERSION = "database.version";
    private static final String IS_ROOT = "cdbroot.indicator";
    private static final String SERVER_HOST = "server.hostname";
    private static final String SERVER_IP_ADDR = "server.ip_adress";
    
    /**
     * Option names written by featuresOption, each followed by a true or false value.
     */
    private static final String FEATURE_SDW = "feature-sdw";
    private static final String FEATURE_DB_API = "feature-db-api";
    private static final String FEATURE_RESTENABLE_SQL = "feature-rest-enabled-sql";
    

    /**
     * Anonymous block run by getDatabaseInfo, with eleven output binds in a fixed order: container
     * id, container name, root flag, session user, major version, SYSDBA flag, database name,
     * server host, IP address, product and full version. The registerOutParameter indexes 1 to 11
     * must follow that order exactly. The container and SYSDBA checks are compiled only on version
     * 12 and up because of the $IF directive; otherwise the declared defaults of 0, empty text and
     * 'false' come back. The IP address is looked up only when the session user is SYS.
     */
    private static final String GET_DB_INFO = "declare \n"
            + "   c_select_prod constant varchar2(50) := 'select product, ';  \n"
            + "   c_from_prod_comp_ver   constant varchar2(255) := ' from sys.product_component_version where product like ''Oracle Database%'' '; \n"
            + "   c_fetch_row constant varchar2(50) := 'fetch first 1 rows only'; \n"
            + "   c_row_num constant varchar2(50) := 'and rownum = 1'; \n"
            // Issue dynamic SQL to not define product_component_version table or
            // column version_full - these
            // will not exist in pre-18c database and cause a compile error
            + "   c_select_ver_query constant varchar2(255)  := case when SYS.DBMS_DB_VERSION.VERSION >= 18 then  \n"
            + "                                                   c_select_prod || 'version_full' || c_from_prod_comp_ver || c_fetch_row  \n"
            + "                                                 else  \n"
            + "                                                   c_select_prod || 'version' || c_from_prod_comp_ver || c_row_num \n"
            + "                                                 end;  \n"
            + "   c_select_ip_addr constant varchar2(255) := 'select sys.utl_inaddr.get_host_address from dual'; \n"
            + "   l_db_product varchar2(100);  \n" + "   l_full_db_ver varchar2(50);   \n"
            + "   l_con_id      pls_integer   := 0; \n" + "   l_con_name    varchar2(255) := ''; \n"
            + "   l_is_root     varchar2(10)  := 'false'; \n" + "   l_is_sysdba   varchar2(10)  := 'false'; \n"
            + "   l_ip_address  varchar2(255) := ''; \n" + "   l_sess_user   varchar2(255) := ''; \n"
            + "   l_count       number := 0; \n" + "begin \n"
            + "  l_sess_user := sys_context('USERENV','SESSION_USER'); \n"
            + "  $IF SYS.DBMS_DB_VERSION.VERSION >= 12 $THEN \n"
            + "    l_con_id   := sys_context('USERENV','CON_ID'); \n"
            + "    l_con_name := sys_context('USERENV','CON_NAME'); \n"
            + "    select count(*) into l_count from sys.session_privs where privilege = 'SYSDBA';\n"
            + "    if (l_count > 0) then \n" + "      l_is_sysdba := 'true';\n" + "    end if;\n"
            + "    if l_con_name = 'CDB$ROOT' then \n" + "      l_is_root := 'true'; \n" + "    end if; \n"
            + "  $END \n" + "  if l_sess_user = 'SYS' then \n"
            + "     execute immediate c_select_ip_addr into l_ip_address; \n" + "  end if; \n"
            + "  execute immediate c_select_ver_query into l_db_product, l_full_db_ver;  \n"
            + "  " + BIND_VAR + " := l_con_id; \n" + "  " + BIND_VAR + " := l_con_name; \n" + "  " + BIND_VAR
            + " := l_is_root;  \n" + "  " + BIND_VAR + " := l_sess_user; \n" + "  " + BIND_VAR
            + " := sys.dbms_db_version.version; \n" + "  " + BIND_VAR + " := l_is_sysdba;  \n"
            + "  /* Use for bequeath */  " + BIND_VAR + " := sys_context('USERENV','DB_NAME'); \n" + "  "
            + BIND_VAR + " := sys_context('USERENV','SERVER_HOST'); \n" + "  " + BIND_VAR
            + " := l_ip_address; \n" + "  " + BIND_VAR + " := l_db_product; \n" + "  " + BIND_VAR
            + " := l_full_db_ver; \n" + "end; \n";
    
    /**
     * Options supplied through the builder. Its "config" entry names the folder that generate
     * reads pool settings from, and createScript passes it to --config in every emitted command.
     */
    private final Map<String, String> cmdOptions;
    /**
     * Console handed to promptFolder when scriptFolderPrompt asks where to write the script.
     */
    private final CommandConsole console;
    private final InstallType installType;
    private final Log log;

    /**
     * @param console
     * @param log
     * @param cmdOptions
     * @param installType
     */
    public GenerateScript(final CommandConsole console, final Log log,
                          final Map<String, String> cmdOptions, final InstallType installType) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.installType = installType;
    }

    /**
     * Chooses the command from the recorded "installer" value. "install" and "cdb.install" get a
     * full install command plus any standalone config set commands. "upgrade" and "cdb.upgrade"
     * get a db-only sub-header and a db-only install command for the recorded "config" folder and
     * "db-pool". Any other value, a missing key, or a null or empty map writes nothing. The stream
     * is neither flushed nor closed here; the caller owns it.
     */
    public void generateCommandsForLog(BufferedOutputStream bos, Map<String, String> installParams) throws Exception {
        if(installParams == null || installParams.isEmpty()) {
            return;
        }
        
        String installer = installParams.get("installer");

        // The container install variant shares the plain install output. Passing true lets
        // installCmd append standalone settings when the install is not db-only.
        if ("install".equals(installer) || "cdb.install".equals(installer)) {
            installCmd(bos, installParams, true);
            return;
        }
        if ("upgrade".equals(installer) || "cdb.upgrade".equals(installer)) {
            String configFolder = installParams.get("config");
            String dbPool = installParams.get("db-pool");
            // false because nothing section-like comes before this block in the caller's stream,
            // so no separating blank line is added ahead of the dashes.
            subHeaderInstallDbOnly(bos, false);
            installCmdDbOnlyOption(bos, configFolder, dbPool);
            return;
        }
    }

    /** 
     * For the existing database pools, determine if they utilize a bequeath connection.  Pools that do get an
     * `ords install --bequeath-connect --db-only` command in the upgrade script, the others get a
     * 'generic' `ords install db-only ...` command.  
     * 
     * @param dbPoolMap
     * @return an empty map
     * @throws Exception 
     */
    public Map<String,String> upgradeScript(final Map<String,String> dbPoolMap) throws Exception  {
        // Without pools nothing is generated and no folder is prompted for. A message is logged at
        // info level, and the caller gets an empty map, the same result as after a successful run.
        if(dbPoolMap == null || dbPoolMap.isEmpty()) {
            log.info(InstallCommandLineMessages.get("ERR_GENERATE_NO_POOLS"));
            return Maps.empty();
        }

        InstallUtils.lookValues(log, dbPoolMap, "upgradeScript, dbPoolMap");
        // May prompt for a folder, open a database connection and write a file. InstallerException
        // and IOException from those steps reach the caller; connection failures do not, because
        // generateScript logs them and falls back.
        generate(dbPoolMap);
        return Maps.empty();
    }

    
    /**
     * Shorthand for a script holding only the db-only section. With no bequeath pools,
     * createScript skips the bequeath sub-header, so the database product and version are unused
     * and passed as null.
     */
    private void createDbOnlyScript(final Set<String> dbPools) throws IOException {
        createScript(null, dbPools, null, null);
    }

    
    /**
     * Prompts for the target folder and names the file with a timestamp. It then writes the
     * banner, the bequeath section and the db-only section, each section only when its set is
     * non-empty. If both sets are empty or null, the file holds just the banner. The
     * try-with-resources closes and so flushes the stream before the completion message reports
     * the absolute path.
     */
    private void createScript(final Set<String> bequeathPools, final Set<String> dbOnlyPools, final String dbName, final String dbVersion) throws IOException {

        // The same "config" value that generate used to locate pool settings becomes the --config
        // argument of every command, so the script points back at the folder that was read.
        final String configFolder = cmdOptions.get("config");
        final String folder = scriptFolderPrompt();
        final File file = scriptFile(folder);
        
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {

            log.info(InstallCommandLineMessages.get("MSG_GENERATING_UPGRADE_SCRIPT"));
            scriptHeader(bos);
            
            // A blank line goes before the db-only header only when a bequeath section precedes
            // it. The main banner already ends with a blank line, so a db-only-only script gets no
            // doubled gap.
            boolean includeExtraNewLine = false;
            if(bequeathPools != null && !bequeathPools.isEmpty()) {
                scriptBequeathSubHeader(bos, dbName, dbVersion);
                
                for (final String poolName : bequeathPools) {
                    // skip this; just a sanity check
                    if("generate.script".equals(poolName)) continue;
                    
                    // Pool order follows the set's iteration order, so command order in the file
                    // is not guaranteed to match the configuration.
                    installCmdBequeathOption(bos, configFolder, poolName);
                } 

                includeExtraNewLine = true;
            } 
                
            if(dbOnlyPools != null && !dbOnlyPools.isEmpty()) {
                subHeaderInstallDbOnly(bos, includeExtraNewLine);
                for (final String poolName : dbOnlyPools) {
                    // skip this; just a sanity check
                    if("generate.script".equals(poolName)) continue;
                    // Each db-only line carries literal placeholders for the admin user and
                    // password file rather than real credentials.
                    installCmdDbOnlyOption(bos, configFolder, poolName);
                }                
            }
        
        }
        log.info(NEW_LINE + InstallCommandLineMessages.format("MSG_GENERATE_UPGRADE_COMPLETED", file.getAbsolutePath()));
    }

    /**
     * Generate the upgrade script in the designated folder.  Read the settings of each pool and, if any pool
     * has a service name or sid, make a bequeath connection to decide which pools can use a bequeath-based
     * command; otherwise an install db-only command is generated for every pool.   
     * @param dbPoolMap
     * @throws InstallerException
     * @throws IOException
     */
    private void generate(final Map<String,String> dbPoolMap) throws InstallerException, IOException {

        // The folder named by the "config" option is the root under which global and per-pool
        // settings files are resolved.
        final String configLoc = cmdOptions.get("config");
        final Path configPath = Paths.get(configLoc);
        if(configPath == null) throw new InstallerException("Error the config path does not exist.");
        
        final ImmutableMap.Builder<String, String> serviceNamesMap = Immutables.maps().builder();
        final ImmutableMap.Builder<String, Map<String,String>> pools = Immutables.maps().builder();
        
        // Global settings are read once, outside the loop, and merged into each pool's settings in
        // turn.
        final ConfigurationMap globalMap = globalSpecificSettings(configPath);
        for (final String poolName : dbPoolMap.keySet()) {

            final ConfigurationMap poolMap = poolSpecificSettings(configPath, poolName);
            final Configuration combinedConf = mergeSettings(globalMap, poolMap);
            
            // getConnectionInfo derives connection keys from the merged settings. Every pool,
            // including one with no service name, is recorded in pools so that generateScript can
            // place each one in a group.
            final Map<String, String> connInfo = InteractiveConnectionDetails.getConnectionInfo(combinedConf);
            pools.add(poolName, connInfo);  // catalogue all the DB pools.
            
            // get the service name or sid to be used in the select stmt
            final String serviceName = connInfo.containsKey("db.servicename")  ? connInfo.get("db.servicename") : 
                                       connInfo.containsKey("db.sid")          ? connInfo.get("db.sid") :
                                       connInfo.containsKey("tns.servicename") ? connInfo.get("tns.servicename") : 
                                       connInfo.containsKey("tns.sid")         ? connInfo.get("tns.sid") :
                                       connInfo.containsKey("customUrl.servicename") ? connInfo.get("customUrl.servicename") : 
                                       connInfo.containsKey("customUrl.sid")   ? connInfo.get("customUrl.sid") : 
                                       null; 
                                       
            // Pools whose name is null or empty are left out of serviceNamesMap, so generateScript
            // later finds no name for them and puts them in the db-only group.
            if(!NullOrEmpty.nullOrEmpty(serviceName)) {
                // true when sid or service name exists
                serviceNamesMap.add(poolName, serviceName);
            }
        }

        final Map<String, String> poolServiceNamesMap = serviceNamesMap.build();
        final Map<String, Map<String,String>> poolsConnInfoMap = pools.build();
        InstallUtils.lookValues(log, poolServiceNamesMap, "generate poolServiceNamesMap:");

        // Distinct names across pools; two pools that share one service name count once.
        Set<String> serviceNames = new HashSet<>(poolServiceNamesMap.values());
        serviceNames.remove(null); 

        // With no name to look up, no connection is attempted, and every pool in the original map
        // gets a db-only command.
        if(!serviceNames.isEmpty()) {
            generateScript(poolServiceNamesMap, poolsConnInfoMap);
        } else {
            // none of the pools have an associated service name
            createDbOnlyScript(dbPoolMap.keySet());
        }                
    }
    

    /**
     * Splits pools into bequeath and db-only sets. A pool goes to bequeath only when its
     * upper-cased service name is among those the connected database reports and its configured
     * host matches the server's host name or IP address. Every other pool goes to db-only,
     * including pools with no name. If the connection is null or fails, or either lookup throws,
     * availServiceNamesMap stays null and all pools get db-only commands.
     */
    private void generateScript(final Map<String, String> poolServiceNamesMap, final Map<String,Map<String,String>> poolsConnInfoMap) 
    throws InstallerException, IOException {

        ImmutableSet.Builder<String> bequeathPools = Immutables.sets().builder();
        ImmutableSet.Builder<String> dbOnlyPools = Immutables.sets().builder();

        Map<String, String> availServiceNamesMap = null;
        Map<String, String> dbInfoMap = null;
        
        // The connection is closed by try-with-resources before any file is written, so the
        // database is not held open while the user answers the folder prompt.
        try (Connection conn = BequeathConnect.builder(log).build().getBequeathConnection()) {

            if (conn != null) {
                // Both lookups share one connection. An InstallerException from getDatabaseInfo,
                // such as a root-container login that is not SYS with SYSDBA, skips the
                // service-name query. The outer handler below catches it, so generation falls back
                // to db-only commands instead of failing.
                try {
                    dbInfoMap = getDatabaseInfo(conn);
                    InstallUtils.lookValues(log, dbInfoMap, "generateScript dbInfoMap:");
                    availServiceNamesMap = getAvailableServiceNames(conn, poolServiceNamesMap);
                } catch (InstallerException e) {
                    throw e;
                }
            } else {
                log.fine(SetupMessages.format("ERR_BEQUEATH_CONN_FAILED", "The connection is null"));
            }
        } catch (final Exception e) {
            // Every failure here, including the rethrown InstallerException, is logged only at
            // fine level; the method goes on to write a db-only script.
            log.fine("Cannot do a bequeath connection. Reason: " + e.getLocalizedMessage());
        }

        // determine if the pool is associated with a pdb. 
        if(availServiceNamesMap != null && !availServiceNamesMap.isEmpty()) { 
            // if true then a bequeath connection can be used
            InstallUtils.lookValues(log, availServiceNamesMap, "generateScript availServiceNamesMap:");

            // dbInfoMap is non-null whenever this branch runs, because availServiceNamesMap is
            // assigned only after getDatabaseInfo has returned. The individual values read from it
            // may still be null.
            final String dbProduct = dbInfoMap.get(DATABASE_PRODUCT);
            final String dbFullVer = dbInfoMap.get(DATABASE_FULL_VERSION);
            final String dbHostName = dbInfoMap.get(SERVER_HOST);
            final String dbIpAddress  = dbInfoMap.get(SERVER_IP_ADDR);
            
            // loop thru the database pools and find pools that use a bequeath connection
            for (final String poolName : poolsConnInfoMap.keySet()) {
                // A pool that is present in the connection map but absent from the service-name
                // map gets null here and lands in the db-only group.
                String srvcName = poolServiceNamesMap.get(poolName);
                if(srvcName != null) {
                    srvcName = srvcName.toUpperCase(); // the available service names are keyed in uppercase
                    
                    // Matching is by network name only; the pdb value stored against each name is
                    // never read.
                    if (availServiceNamesMap.containsKey(srvcName)) {
                        
                        // validate hostname in connection string matches server name
                        final Map<String, String> connParams = poolsConnInfoMap.get(poolName);
                        // Only the host extracted from the pool's connection parameters is
                        // compared; its port and service name play no part in the decision.
                        final Map<String, String> connDetails = InteractiveConnectionDetails.extractHostPortServicename(connParams);
                        final String hostName = connDetails.get("db.hostname");
                        
                        // A pool whose host does not match this server stays in the db-only group
                        // even when its service name is served locally. For example, a remote host
                        // that registers the same service name is not treated as local.
                        if(verifyhostname(dbHostName, dbIpAddress, hostName)) {
                            bequeathPools.add(poolName);
                        } else {
                            dbOnlyPools.add(poolName);                            
                        }
                                                
                    } else {
                        dbOnlyPools.add(poolName);
                    }
                } else {
                    dbOnlyPools.add(poolName);
                }
            }          
            
            // The product and full version label the bequeath section's header. The db-only header
            // does not use them.
            createScript(bequeathPools.build(), dbOnlyPools.build(), dbProduct, dbFullVer);
            
        } else {
            // none of the pools use a bequeath connection  
            createDbOnlyScript(poolsConnInfoMap.keySet());
        }
        
    }
    
    /**
     * @param dbHostName - the hostname of the database cluster
     * @param dbIpAddress - the ip address of the database cluster
     * @param hostName - this will be the host name, ip address or scan name
     * @return true if the host name matches the reported db host or ip address
     */
    private boolean verifyhostname(final String dbHostName, final String dbIpAddress, final String hostName) {
        // Delegates unchanged. Argument order is database host, database IP address, then the
        // configured host, which may be a host name, IP address or scan name.
        return InteractiveConnectionDetails.verifyhostname(dbHostName, dbIpAddress, hostName);
    }
    

    /**
     * Returns a map from upper-cased network_name to its pdb for each service name the connected
     * database serves. For example, names {"sales","hr"} give "in (?,?)" bound to "SALES" and
     * "HR". The caller only invokes this with at least one non-null name, so the IN list is never
     * empty. On an SQLException the message is logged and any rows already collected are still
     * returned; an empty result makes generateScript write only db-only commands.
     */
    private Map<String, String> getAvailableServiceNames(Connection conn, Map<String, String> poolServiceNamesMap) {
        
        ImmutableMap.Builder<String, String> serviceNamesMap = Immutables.maps().builder();
        Set<String> serviceNames = new HashSet<>(poolServiceNamesMap.values()); // remove any duplicates
        serviceNames.remove(null); 
        
        // One "?" per distinct name, joined by commas, e.g. two names give "?,?".
        final String bindsCommaDelimited = String.join(COMMA, Collections.nCopies(serviceNames.size(), BIND_VAR));
        final String sql = SELECT_SERVICE_NAMES + "(" + bindsCommaDelimited + ")";
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {

            int i = 1;
            for (final String servicename : serviceNames) {
                // JDBC parameter indexes start at 1. The set's iteration order decides which name
                // fills which marker, which does not matter for an IN list.
                stmt.setString(i++, servicename.toUpperCase());
            }
            
            try (ResultSet rs = stmt.executeQuery();) {
    
                while (rs.next()) {
                    final String srvcName = rs.getString("network_name");
                    // Rows with a null network_name are skipped; the pdb column of a kept row may
                    // still be null.
                    if(srvcName != null) {
                        final String pdb = rs.getString("pdb");
                        serviceNamesMap.add(srvcName.toUpperCase(), pdb);
                    } 
               }
            }
        } catch (final SQLException e) {
            log.info("Error occurred trying to get service names from table cdb_services.");
        }
        return serviceNamesMap.build();
    }        


    /**
     * Query database for various properties: <br><br>
     * 
     * Database Full Version <br>
     * Database Product <br>
     * Container Id <br>
     * Container Name <br>
     * CDB Root Indicator <br>
     * Session User <br>
     * @param conn connection
     * @return Map with any values retrieved 
     * 
     */
    private Map<String, String> getDatabaseInfo(final Connection conn) throws Exception {

        final ImmutableMap.Builder<String, String> dbInfoMap = Immutables.maps().builder();
        // The statement is closed by try-with-resources whether execution succeeds or throws.
        try (CallableStatement callStmt = conn.prepareCall(GET_DB_INFO)) {
    
            callStmt.registerOutParameter(1, Types.INTEGER);  // conId
            callStmt.registerOutParameter(2, Types.VARCHAR);  // conName
            callStmt.registerOutParameter(3, Types.VARCHAR);  // isCDBRoot
            callStmt.registerOutParameter(4, Types.VARCHAR);  // sessionUser
            callStmt.registerOutParameter(5, Types.INTEGER);  // dbVersion
            callStmt.registerOutParameter(6, Types.VARCHAR);  // isSysDba
            callStmt.registerOutParameter(7, Types.VARCHAR);  // db name
            callStmt.registerOutParameter(8, Types.VARCHAR);  // db host
            callStmt.registerOutParameter(9, Types.VARCHAR);  // ip address
            callStmt.registerOutParameter(10, Types.VARCHAR); // dbProduct
            callStmt.registerOutParameter(11, Types.VARCHAR); // dbFullVer
            
            // The whole block runs in one round trip. The out values are readable only after
            // execute, which is why every getter follows it.
            callStmt.execute();
            
            final int con_id = callStmt.getInt(1);
            final String conName = callStmt.getString(2);
            final String isRootStr = callStmt.getString(3);
            final String sessUser = callStmt.getString(4);
            final int dbVersion = callStmt.getInt(5);
            // Boolean.parseBoolean maps anything other than "true" (ignoring case) to false, so
            // the block's 'false' default on pre-12 databases gives false.
            final boolean isSysDba = Boolean.parseBoolean(callStmt.getString(6));
            final String databaseName = callStmt.getString(7);        
            final String hostName = callStmt.getString(8); 
            final String ipAddress = callStmt.getString(9); 
            final String dbProduct = callStmt.getString(10);
            final String dbFullVersion = callStmt.getString(11);
    
            // The root check applies only from version 12, where containers exist. When connected
            // to the root container, any login other than user SYS with SYSDBA among its session
            // privileges aborts with the INFO_CDB_SYS_LOGIN message. SYS with SYSDBA in root
            // passes, SYSTEM in root fails, and a pluggable or non-container database passes.
            if (dbVersion >= 12) {
                final boolean isRoot = Boolean.parseBoolean(isRootStr);
                if (isRoot) {
                    if (!("SYS".equalsIgnoreCase(sessUser.toUpperCase()) && isSysDba)) {
                        String msg = SetupMessages.getString("INFO_CDB_SYS_LOGIN") + NEW_LINE;
                        throw new InstallerException(msg);
                    }
                    log.fine("Connected to Root: SYS AS SYSDBA");
                }
            } 
            // DATABASE_VERSION and "db.release.year" hold the same major version number; for
            // example, dbVersion 19 stores "19" under both keys.
            dbInfoMap.add(CON_NAME, conName)
                     .add(DATABASE_NAME, databaseName)
                     .add(DATABASE_PRODUCT, dbProduct)
                     .add(DATABASE_FULL_VERSION, dbFullVersion)
                     .add(IS_ROOT, isRootStr)
                     .add("container.sessionUser", sessUser)
                     .add(DATABASE_VERSION, String.valueOf(dbVersion))
                     .add("db.release.year", String.valueOf(dbVersion))
                     .add(SERVER_HOST, hostName)
                     .add(SERVER_IP_ADDR, ipAddress);
    
            log.fine("verifyDbInfo(), " + "isRootStr=" + isRootStr + " conId=" + con_id +  " conName=" + conName + " sessUser=" + sessUser + 
                              " hostname=" + hostName + " ipAddress=" + ipAddress + " dbVersion=" + dbVersion + " dbProduct=" + dbProduct + " dbFullVersion=" + dbFullVersion );            
        } catch (SQLException se) {
            // SQL failures are wrapped as InstallerException. In the upgrade path,
            // generateScript's outer handler catches them and the script falls back to db-only
            // commands.
            throw new InstallerException(se);
        } 
        return dbInfoMap.build();
    }

    

    /**
     * Both settings sets are flattened to plain maps and combined with Maps.merge, which decides
     * which value wins on a shared key. The result is wrapped as a Configuration for
     * getConnectionInfo.
     */
    private Configuration mergeSettings(final ConfigurationMap globalMap, final ConfigurationMap poolMap) {
        final Map<String, String> globalSettings = globalMap.toMap();
        final Map<String, String> poolSettings = poolMap.toMap();

        final Map<String, String> mergeSettingsMap = Maps.merge(globalSettings, poolSettings);
        final Configuration combinedConf = ConfigurationMap.from(mergeSettingsMap);
        return combinedConf;
    }

    private ConfigurationMap globalSpecificSettings(final Path configPath) throws IOException {
        
        // The path is <config>/global/settings.xml; for example, config "/opt/cfg" reads
        // "/opt/cfg/global/settings.xml".
        final Path globalFile = configPath.resolve("global").resolve("settings.xml");
        final ConfigurationMap globalMap = ConfigurationMap.read(globalFile);
        return globalMap;
    }

    private ConfigurationMap poolSpecificSettings(final Path configPath, final String poolName) throws IOException {
        
        // The path is <config>/databases/<poolName>/pool.xml; for example, pool "sales" under
        // "/opt/cfg" reads "/opt/cfg/databases/sales/pool.xml".
        final Path poolFile = configPath.resolve("databases").resolve(poolName).resolve("pool.xml");
        final ConfigurationMap poolMap = ConfigurationMap.read(poolFile);
        return poolMap;
    }
    
    /**
     * <h1>Create the `ords install` command for bequeath db-only install</h1>
     * <pre>
     * "ords"  SPACE "--" "config"  SPACE  \<configFolder\> SPACE "install" SPACE [ "--" "db-pool" \<poolName\>] SPACE "--" "bequeath-connect" SPACE "--" "db-only" NEW_LINE
     * </pre>
     * [ ] denotes optional clause based whether \<poolName\> is not "default"<br>
     * Example:<br>
     * <pre>
     * ords --config /path/to/config install --db-pool pool1 --bequeath-connect --db-only
     * </pre>
     * 
     */
    private void installCmdBequeathOption(final BufferedOutputStream bos, final String configFolder, final String dbPool) throws IOException {
    
        final StringBuilder sb = new StringBuilder(100);
    
        sb.append(ORDS_CLI).append(SPACE).append(DOUBLE_DASH).append("config").append(SPACE).append(configFolder).append(SPACE)
        .append("install").append(SPACE);
        
        // The default pool is addressed without --db-pool, so its line reads "ords --config
        // <folder> install --bequeath-connect --db-only".
        if(!DEFAULT.equals(dbPool)) {
            sb.append(DOUBLE_DASH).append("db-pool").append(SPACE).append(dbPool).append(SPACE);
        }
                
        sb.append(DOUBLE_DASH).append("bequeath-connect") .append(SPACE)
          .append(DOUBLE_DASH).append("db-only") .append(NEW_LINE);
        
        String install = sb.toString();
        // Written straight to the caller's stream; flushing happens when createScript's
        // try-with-resources closes it.
        bos.write(install.getBytes(UTF_8));
    }


    
    
    /**
     * <h1>Create the `ords install` command for db-only install</h1>
     * <pre>
     * "ords"  SPACE "--" "config"  SPACE  \<configFolder\> SPACE "install" SPACE [ "--" "db-pool" \<poolName\>] SPACE "--" "admin-user" SPACE "&lt;username&gt;" SPACE "--" "db-only" SPACE "--" "password-stdin" SPACE "&lt;" SPACE "&lt; file&gt;" NEW_LINE
     * </pre>
     * [ ] denotes optional clause based whether \<poolName\> is not "default"<br>
     * Example:<br>
     * <pre>
     * ords --config /path/to/config install --db-pool pool1 --admin-user &lt;username&gt; --db-only --password-stdin &lt; &lt; file&gt;
     * </pre>
     * 
     */
    private void installCmdDbOnlyOption(final BufferedOutputStream bos, final String configFolder, final String dbPool)
    throws UnsupportedEncodingException, IOException {

        final StringBuilder sb = new StringBuilder(100);

        sb.append(ORDS_CLI).append(SPACE).append(DOUBLE_DASH).append("config").append(SPACE).append(configFolder).append(SPACE)
        .append("install").append(SPACE);
        
        // Same rule as the bequeath command: only a pool not named "default" gets an explicit
        // --db-pool clause.
        if(!DEFAULT.equals(dbPool)) {
            sb.append(DOUBLE_DASH).append("db-pool").append(SPACE).append(dbPool).append(SPACE);
        }
        
        // The angle-bracket pieces are written as literal text for the reader to fill in. The bare
        // "<" is the shell redirection that feeds the named password file to standard input for
        // --password-stdin.
        sb.append(DOUBLE_DASH).append("admin-user") .append(SPACE).append("<username>") .append(SPACE)
          .append(DOUBLE_DASH).append("db-only")    .append(SPACE)  
          .append(DOUBLE_DASH).append("password-stdin")    .append(SPACE).append("<")        .append(SPACE).append("< file>").append(NEW_LINE);

        String cmd = sb.toString();
        bos.write(cmd.getBytes(UTF_8));
    }
    
    
    /**
     * <h1>Create the `ords install` command</h1>
     * <pre>
     * "ords"  SPACE "--" "config"  SPACE  \<configFolder\> SPACE "install" SPACE [ "--" "db-pool" \<poolName\>] SPACE "--" "admin-user" SPACE "&lt;username&gt;" SPACE \&lt;dbConn\&gt; SPACE [ \&lt;additionalFeatures\&gt; ] [ "--" "db-only" ] "--" "password-stdin" SPACE "&lt;" SPACE "&lt; file&gt;" NEW_LINE
     * </pre>
     * \&lt;dbConn\&gt; is one of "--" "db-hostname" SPACE \<host\> SPACE "--" "db-port" SPACE \<port\> [ SPACE ("--" "db-servicename" SPACE \<serviceName\> | "--" "db-sid" SPACE \<sid\>)] | "--" "db-tns-dir" SPACE \<tnsDir\> SPACE "--" "db-tns-alias" SPACE \<tnsAlias\> | "--" "db-custom-url" SPACE \<customUrl\>
     * <br>
     * \&lt;additionalFeatures\&gt; is only included when not a db-only install.<br>
     * When not a db-only install and standalone settings are requested, `ords config set` commands for the
     * standalone settings follow the install command.<br>
     * [ ] denotes optional clause<br>
     * Example:<br>
     * <pre>
     * ords --config /path/to/config install --admin-user &lt;username&gt; --db-hostname db.example --db-port 1522 --db-servicename serv1  --feature-sdw true  --password-stdin &lt; &lt; file&gt;
     * </pre>
     * 
     */
    private void installCmd(final BufferedOutputStream bos, final Map<String, String> installParams, boolean includeStandalone) throws IOException {

        InstallUtils.lookValues(log, installParams, "installCmd, installParams");

        // connectionInfo supplies db.connectionType together with the keys for that type. The type
        // picks both the sub-header text and which connection builder below is used.
        final Map<String, String> connInfo = InteractiveConnectionDetails.connectionInfo(installParams);
        final String dbConnType = connInfo.get("db.connectionType");

        subHeaderInstallCmd(bos, dbConnType);

        final String configFolder = installParams.get("config");
        final String dbPool = installParams.get("db-pool");

        // A type other than basic, tns or customurl leaves the connection part empty, so the
        // command runs straight from <username> to the next option, with an extra space.
        String connOption = "basic".equals(dbConnType) ? basicConnOption(connInfo) : 
                            "tns".equals(dbConnType) ? tnsConnOption(connInfo) : 
                            "customurl".equals(dbConnType) ? customUrlConnOption(connInfo) : "";

        // Only the key's presence counts: a "db-only" entry with any value, even "false", produces
        // a db-only command without feature flags or standalone settings.
        final boolean dbOnly = installParams.containsKey("db-only");
        String additionalFeatures = null;
        String standaloneSettings = null;
        
        if(!dbOnly) { 
            additionalFeatures = featuresOption(installParams);
            // Standalone commands are built only when the caller asks for them;
            // generateCommandsForLog always passes true.
            standaloneSettings = (includeStandalone ? standaloneOptions(installParams) : null);
        } 
        
        final StringBuilder sb = new StringBuilder(100);

        sb.append(ORDS_CLI) .append(SPACE)   
          .append(DOUBLE_DASH).append("config") .append(SPACE).append(configFolder).append(SPACE)
          .append("install")                .append(SPACE);
        
        if(!DEFAULT.equals(dbPool)) {
            sb.append(DOUBLE_DASH).append("db-pool")    .append(SPACE).append(dbPool)       .append(SPACE);            
        }
        
        sb.append(DOUBLE_DASH).append("admin-user").append(SPACE).append("<username>")   .append(SPACE);

        // Each connection builder already ends its text with a space, and another is appended
        // here, so a doubled space follows the connection options, as in the example above.
        sb.append(connOption)
          .append(SPACE);
        
        if(additionalFeatures != null) {
            sb.append(additionalFeatures)
              .append(SPACE);
        }

        if(dbOnly) {
            sb.append(DOUBLE_DASH).append("db-only")
              .append(SPACE);
        }
            
        sb.append(DOUBLE_DASH).append("password-stdin") .append(SPACE)
          .append("<")                                          .append(SPACE)
          .append("< file>")                                    .append(NEW_LINE);

        // The standalone config set lines follow the install line, each ending in its own newline,
        // so they run after the install in the script.
        if(standaloneSettings != null && includeStandalone) {
            sb.append(standaloneSettings);
        }
            
        final String cmd = sb.toString();
        bos.write(cmd.getBytes(UTF_8));
    }
        
    
    /**
     * <h1>Create the hostname option for a basic db connection portion of the install command</h1>
     * 
     * <pre>
     *  "--" "db-hostname" SPACE \<host\> SPACE "--" "db-port" SPACE \<port\> 
     *  { SPACE ( "--" "db-servicename" SPACE serviceName | "--" "db-sid"  SPACE sid ) }
     * </pre>
     * 
     *
     * @param connInfo database connection info
     * 
     * @return database connection string
     */
    private String basicConnOption(final Map<String, String> connInfo) throws IOException {

        // Values are taken as stored; nothing is quoted, so a path or name containing spaces is
        // written unquoted.
        final String host = connInfo.get("db.hostname");
        final String port = connInfo.get("db.port");
        final String serviceName = connInfo.get("db.servicename");
        final String sid = connInfo.get("db.sid");

        final StringBuilder sb = new StringBuilder(100);

        sb.append(DOUBLE_DASH).append("db-hostname")    .append(SPACE).append(host)   .append(SPACE)            
          .append(DOUBLE_DASH).append("db-port")        .append(SPACE).append(port)   .append(SPACE);            
        // A service name wins when both are set. With neither set, only host and port are written;
        // for example, host "db1" and port "1521" give "--db-hostname db1 --db-port 1521 ".
        if(serviceName != null) {
            // use service name
            sb.append(DOUBLE_DASH).append("db-servicename").append(SPACE).append(serviceName).append(SPACE);
        } else if(sid != null) {
            // use sid 
            sb.append(DOUBLE_DASH).append("db-sid") .append(SPACE).append(sid).append(SPACE);
        }

        return sb.toString();
    }    
        
    
    /**
     * <h1>Create the tns option for the tns db connection portion of the install command</h1>
     * 
     * <pre>
     * "--" "db-tns-dir" SPACE tnsDir SPACE "--" "db-tns-alias" SPACE tnsAlias
     * </pre>
     */
    private String tnsConnOption(final Map<String, String> connInfo) throws IOException {

        // Keys set by connectionInfo for a tns connection: the alias name and the directory
        // holding the names file.
        final String tnsAlias = connInfo.get("db.tnsAliasName");
        final String tnsDir = connInfo.get("db.tnsDirectory");

        final StringBuilder sb = new StringBuilder(50);
        
        sb.append(DOUBLE_DASH).append("db-tns-dir")    .append(SPACE).append(tnsDir)  .append(SPACE)
          .append(DOUBLE_DASH).append("db-tns-alias")  .append(SPACE).append(tnsAlias).append(SPACE);

        return sb.toString();
    }    
    
    /**
     * <h1>Create the custom URL option for the db connection portion of the install command</h1>
     * 
     * <pre>
     * "--" "db-custom-url" SPACE customUrl
     * </pre>
     */
    private String customUrlConnOption(final Map<String, String> connInfo) {

        // The whole URL is written as one argument under the db.customURL key.
        final String customUrl = connInfo.get("db.customURL");

        final StringBuilder sb = new StringBuilder(50);
        
        sb.append(DOUBLE_DASH).append("db-custom-url")    .append(SPACE).append(customUrl)  .append(SPACE);
        
        return sb.toString();
    }    

    private void subHeaderInstallCmd(final BufferedOutputStream bos, final String connType) throws IOException {
        // Any other or null type falls back to the generic SUBHDR_GENERATE_INSTALL text. The block
        // opens with a blank line to separate it from earlier output in the caller's stream.
        final String msgId = "basic".equals(connType) ? "SUBHDR_GENERATE_BASIC" : 
                             "tns".equals(connType) ? "SUBHDR_GENERATE_TNS" : 
                             "customurl".equals(connType) ? "SUBHDR_GENERATE_CUSTOMURL" : 
                             "SUBHDR_GENERATE_INSTALL";
        final String subHeader = InstallCommandLineMessages.get(msgId);
        
        final StringBuilder sb = new StringBuilder(100);

        sb.append(NEW_LINE)
            .append(COMMENT_HEADER_DASHES).append(NEW_LINE)
            .append(COMMENT).append(SPACE).append(subHeader).append(NEW_LINE)
            .append(COMMENT_HEADER_DASHES).append(NEW_LINE)
            .append(NEW_LINE);

        final String hdr = sb.toString();
        bos.write(hdr.getBytes(UTF_8));
    }
    
    
    private File scriptFile(final String folder) {
    
        // The name is "ords_upgrade_db_pools_" followed by the local date, hours, minutes and
        // seconds, and five fractional-second digits in the system time zone, with no extension.
        // The folder itself is not created here.
        final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd_HHmmss_SSSSS");
        final LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
        final String logFileName = "ords_upgrade_db_pools_" + dtf.format(localDateTime);
    
        final Path logFldrPath = Paths.get(folder);
        final Path logPath = logFldrPath.resolve(logFileName);
        final File logFile = logPath.toFile();
    
        return logFile;
    }


    private String scriptFolderPrompt() throws IOException {
        // The default is the working directory's "scripts" subfolder as a normalized absolute
        // path; for example, running from "/home/u" offers "/home/u/scripts".
        final String defaultScriptFolder = Paths.get(".", DEFAULT_SCRIPT_FOLDER_NAME).normalize().toAbsolutePath().toString();

        final Map<String, String> scriptFolderMap = promptFolder(console, log, SCRIPT_FOLDER_PROMPT, defaultScriptFolder,
                "script.folder", true);

        // promptFolder returns the chosen folder under the same "script.folder" key passed to it,
        // which is read back here.
        return scriptFolderMap.get("script.folder");
    }
   
    private void scriptBequeathSubHeader(final BufferedOutputStream bos, final String dbProduct, final String dbFullVer) throws IOException {

        // The product and full version come from the bequeath connection's query, so this header
        // describes the database that answered locally.
        final String dbProd = InstallerMessages.format("LOG_HDR1_DBPROD", dbProduct);
        final String dbVer = InstallerMessages.format("LOG_HDR1_VER", dbFullVer);
        final String subHdrDbPoolConfig = InstallCommandLineMessages.get("SUBHDR_GENERATE_BEQUEATH");

        final StringBuilder sb = new StringBuilder(100);

        sb.append(COMMENT_HEADER_DASHES).append(NEW_LINE)
         .append(COMMENT).append(SPACE).append(dbProd).append(NEW_LINE)
         .append(COMMENT).append(SPACE).append(dbVer).append(NEW_LINE)
         
         .append(COMMENT).append(SPACE).append(subHdrDbPoolConfig).append(NEW_LINE)
         .append(COMMENT_HEADER_DASHES).append(NEW_LINE) 
         .append(NEW_LINE);

        final String hdr = sb.toString();
        bos.write(hdr.getBytes(UTF_8));
    }
    
    
    /**
     * Writes the db-only section banner. includeExtraNewLine is true only when a bequeath section
     * was written before it, giving one blank line between the sections.
     */
    private void subHeaderInstallDbOnly(final BufferedOutputStream bos, final boolean includeExtraNewLine) throws IOException {
        final String subHdrDbPoolConfig = InstallCommandLineMessages.get("SUBHDR_GENERATE_DBONLY");

        final StringBuilder sb = new StringBuilder(100);
        
        if(includeExtraNewLine) sb.append(NEW_LINE);
        
        sb.append(COMMENT_HEADER_DASHES).append(NEW_LINE)
         .append(COMMENT).append(SPACE).append(subHdrDbPoolConfig).append(NEW_LINE)
         .append(COMMENT_HEADER_DASHES).append(NEW_LINE) 
         .append(NEW_LINE);

        final String hdr = sb.toString();
        bos.write(hdr.getBytes(UTF_8));
    }

    
    private void scriptHeader(final BufferedOutputStream bos) throws IOException {

        // The banner's date and time use the system time zone, matching the timestamp in the file
        // name.
        final DateTimeFormatter dtf = DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss");
        final LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.now(), ZoneId.systemDefault());
        final String dateStr = InstallerMessages.format("LOG_HDR1_DATE", dtf.format(localDateTime));
        // The release line combines a fixed product name with Version.INSTANCE, so the script
        // records which build generated it.
        final String prodRel = InstallerMessages.format("LOG_HDR1_REL", "Oracle REST Data Services", Version.INSTANCE.getVersion());
        final String type = InstallCommandLineMessages.format("HDR_TYPE_UPGRADE", 
                            InstallCommandLineMessages.get("HDR_GENERATE_SCRIPT"));

        final StringBuilder sb = new StringBuilder(100);

        sb.append(COMMENT_HEADER_DASHES).append(NEW_LINE)
         .append(COMMENT).append(SPACE).append(dateStr).append(NEW_LINE)
         .append(COMMENT).append(SPACE).append(prodRel).append(NEW_LINE)
         .append(COMMENT).append(SPACE).append(type).append(NEW_LINE)
         .append(COMMENT_HEADER_DASHES).append(NEW_LINE) 
         .append(NEW_LINE);

        final String hdr = sb.toString();
        bos.write(hdr.getBytes(UTF_8));
    }
    


    /**
     * <h1>Create the features options for the install command</h1>
     * <pre>
     * "--" "feature-sdw" SPACE \<sdwFeature\> SPACE "--" "feature-db-api" SPACE \<dbAPI\> SPACE "--" "feature-rest-enabled-sql" SPACE \<restEnabledSQLActive\>
     * </pre>
     * When all three features are "true", only "--" "feature-sdw" SPACE "true" is generated.
     */
    private String featuresOption(final Map<String, String> paramsMap) {
        
        // A missing key is treated as "false". For example, parameters with only feature.sdw
        // "true" give "--feature-sdw true --feature-db-api false --feature-rest-enabled-sql false
        // ".
        final String sdwFeature = paramsMap.get("feature.sdw") != null 
                                ? paramsMap.get("feature.sdw") : "false";

        final String dbAPI =      paramsMap.get("database.api.enabled") != null
                                ? paramsMap.get("database.api.enabled") : "false";

        final String restEnabledSQLActive = paramsMap.get("restEnabledSql.active") != null
                                ? paramsMap.get("restEnabledSql.active") : "false";

        final StringBuilder sb = new StringBuilder(50);

        // The comparison is case-sensitive, so "TRUE" does not qualify for the shortcut and is
        // written through unchanged in the full form.
        if ("true".equals(sdwFeature) && "true".equals(dbAPI) && "true".equals(restEnabledSQLActive)) {
            sb.append(DOUBLE_DASH).append(FEATURE_SDW)              .append(SPACE)
              .append("true")                                       .append(SPACE);
            
        } else { 
            sb.append(DOUBLE_DASH).append(FEATURE_SDW)              .append(SPACE)
              .append(sdwFeature)                                   .append(SPACE)

              .append(DOUBLE_DASH).append(FEATURE_DB_API)           .append(SPACE)
              .append(dbAPI)                                        .append(SPACE)

              .append(DOUBLE_DASH).append(FEATURE_RESTENABLE_SQL)   .append(SPACE)
              .append(restEnabledSQLActive)                         .append(SPACE);
        }

        return sb.toString();
    }
    
    
    /**
     * <h1>Create the `ords config set` commands for the various standalone settings</h1>
     * One command per standalone setting present in the parameters, e.g.
     * <pre>
     * ords --config \<configFolder\> config set standalone.https.port \<value\>
     * </pre>
     */
    private String standaloneOptions(final Map<String, String> paramsMap) {
        
        final StringBuilder sb = new StringBuilder(200);
        // The folder comes from the install parameters rather than cmdOptions, so these lines
        // match the install command built from the same map.
        final String configFolder = paramsMap.get("config");
        
        final String httpsProtocol = paramsMap.get("standalone.https.port");
        final String httpProtocol = paramsMap.get("standalone.http.port");

        // HTTPS takes precedence: when an HTTPS port is present, any HTTP port is ignored. A
        // certificate and its key are written only as a pair; otherwise only the HTTPS host is
        // written, if present. For example, an HTTPS port with a certificate but no key writes the
        // port and, if set, the host, and drops the certificate.
        if(httpsProtocol != null) {
            
            sb.append(configSetCmd(configFolder, "standalone.https.port", httpsProtocol));

            final String certPath = paramsMap.get("standalone.https.cert");
            final String certPathKey = paramsMap.get("standalone.https.cert.key");
            if(certPath != null && certPathKey != null) {
                sb.append(configSetCmd(configFolder, "standalone.https.cert", certPath));
                sb.append(configSetCmd(configFolder, "standalone.https.cert.key", certPathKey));
            } else {
                final String standaloneSslHost = paramsMap.get("standalone.https.host");
                if(standaloneSslHost != null) {
                    sb.append(configSetCmd(configFolder, "standalone.https.host", standaloneSslHost));
                }
            }
        } else if(httpProtocol != null) {
            sb.append(configSetCmd(configFolder, "standalone.http.port", httpProtocol));
        }

        // Static path, context path and document root do not depend on the port choice; each is
        // written when present, in this order.
        final String standaloneImagePath = paramsMap.get("standalone.static.path");
        if(standaloneImagePath != null) {
            sb.append(configSetCmd(configFolder, "standalone.static.path", standaloneImagePath));
        }

        final String standaloneContextPath = paramsMap.get("standalone.static.context.path");
        if(standaloneContextPath != null) {
            sb.append(configSetCmd(configFolder, "standalone.static.context.path", standaloneContextPath));
        }

        final String standaloneDocRoot = paramsMap.get("standalone.doc.root");
        if(standaloneDocRoot != null) {
            sb.append(configSetCmd(configFolder, "standalone.doc.root", standaloneDocRoot));
        }

        return sb.toString();
    }
    
        
    /**
     * ords --config CFG_FOLDER config set \<setting\> \<value\> <br>
     * with <br>
     * - config - name of --config subcommand <br>
     * - set - subcommand of config <br>
     * - \<setting\> and \<value\> are - to be given as arguments 
     * 
     */
    private String configSetCmd(final String configFolder, final String setting, final String value) {
        
        // Passing a null pool makes the four-argument form leave out the --db-pool clause, giving
        // a global setting.
        return configSetCmd(configFolder, null, setting, value);
    }

    /**
     * ords --config CFG_FOLDER config --db-pool \<dbPool\> set \<setting\> \<value\> <br>
     * with <br>
     * - config - name of --config subcommand <br>
     * - set - subcommand of config <br>
     * - \<setting\> and \<value\> are - to be given as arguments 
     * 
     */
    private String configSetCmd(final String configFolder, final String dbPool, final String setting, final String value) {
     
        final StringBuilder sb = new StringBuilder(50);

        sb.append(ORDS_CLI)                            .append(SPACE)
         .append(DOUBLE_DASH).append("config") .append(SPACE).append(configFolder).append(SPACE)
         .append(CONFIG_COMMAND)                       .append(SPACE);

         // A null or default pool leaves out the clause. Otherwise it goes between "config" and
         // "set", e.g. "ords --config /cfg config --db-pool sales set key value".
         if(dbPool != null && !DEFAULT.equals(dbPool)) {
             sb.append(DOUBLE_DASH).append("db-pool")    .append(SPACE).append(dbPool)       .append(SPACE);            
         }
         
         sb.append(SET_SUBCOMMAND)                          .append(SPACE);
   
         sb.append(setting) .append(SPACE).append(value).append(NEW_LINE);

         return sb.toString();
    }


    
    
    /**
     * Built once when the class loads, from the message key, and shared by every instance through
     * scriptFolderPrompt.
     */
    private static final Prompt SCRIPT_FOLDER_PROMPT = Prompt.builder()
            .instruction(InstallCommandLineMessages.from("PROMPT_GENERATE_SCRIPT_PATH")).build();


    public static Builder builder(final CommandConsole console, final Log log) throws IOException {
        // A null console is replaced by one built from the process's secrets and system console;
        // the log is passed through as given, even if null.
        final CommandConsole cmdConsole = console != null ? console
                : CommandConsole.using(Secrets.getInstance(), SystemState.getInstance().console());
        return new Builder(cmdConsole, log);
    }

    /**
     * The console and log are fixed when the builder is created; options and install type are
     * optional, and each setter returns this for chaining.
     */
    public static class Builder {
        private Map<String, String> cmdOptions;
        private final CommandConsole console;
        private InstallType installType;
        private final Log log;

        Builder(final CommandConsole console, final Log log) {
            this.console = console;
            this.log = log;
        }

        public GenerateScript build() {
            // A missing option map becomes empty, so the built instance always holds a non-null
            // map, although lookups such as "config" then return null.
            if (cmdOptions == null) {
                cmdOptions = Maps.empty();
            }
            return new GenerateScript(console, log, cmdOptions, installType);
        }

        public Builder cmdOptions(final Map<String, String> cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }

        public Builder installType(final InstallType installType) {
            this.installType = installType;
            return this;
        }
    }

}
