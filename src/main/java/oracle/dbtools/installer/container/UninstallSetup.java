/*
 * Works out the parameters for uninstalling from the database containers. uninstallParameters
 * picks a bequeath or an admin connection path. The getParameters override hands the connection to
 * retrieveContainersToUninstall. That method reads database info, rejects releases below 11,
 * gathers CDB or non-CDB containers with their versions, and passes them to verifyUninstall.
 * verifyUninstall returns the install parameters plus the container list and an installer mode of
 * cdb.uninstall, uninstall or skip, or throws. It may print schema lists and prompt the user, or
 * throw when schemas remain without force.
 */
package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;

/**
 * Class used to lists choices from the Container Database.
 */
public class UninstallSetup extends CdbPdbInfo {
   
    /**
     * Target for every message and prompt this class prints.
     */
    private final CommandConsole console;
    private final Log log;
    /**
     * Only a prompt answer equal to this value lets the uninstall continue.
     */
    private static final String CHOICE_CONTINUE = "1";
    private static final String NEW_LINE = "\n";

    /**
     * Private, so instances come only through Builder.
     */
    private UninstallSetup(CommandConsole console, Log log) {
        this.console = console;
        this.log = log;
    }
        
    /**
     * Get the uninstall parameters for the database containers.
     * 
     * @param installParams
     * @return parameters for the database containers
     * @throws Exception
     */
    public Map<String, String> uninstallParameters(Map<String, String> installParams) throws Exception {
        // A missing or non-"true" value parses as false and takes the admin path, which gets a
        // null third argument.
        boolean bequeathConnect = Boolean.parseBoolean(installParams.get("bequeath-connect"));
        if (bequeathConnect) {
            return autoInstallGetParameters(console,log,installParams);
        }
        return adminGetParameters(console, installParams, null);
    }
    
    
    @Override
    protected Map<String, String> getParameters(Connection conn, Map<String, String> installParams) throws Exception {
        return retrieveContainersToUninstall(conn,installParams);
    }
   
    private Map<String, String> retrieveContainersToUninstall(Connection conn,Map<String, String> installParams) throws Exception {
        Map<String, String> dbInfo = getDbinfo(conn,installParams);      
        int  dbVersion = getDBVersion(dbInfo);
        // Releases below 11 are rejected before any container is queried.
        if ( dbVersion < 11) {
            throw new InstallerException(SetupMessages.getString("ERR_INVALID_DB_RELEASE"));
        }
        boolean isCDB = Boolean.valueOf(dbInfo.get("key.isCDB"));
        boolean isRoot = Boolean.valueOf(dbInfo.get("key.isRoot"));
        String sessionUser = dbInfo.get("container.sessionUser");
        // The "uninstall" argument selects containers for this operation on a CDB; a non-CDB gets
        // its info from getNonCdbInfo.
        Map<String, Map<String, String>>  containerInfoMap = isCDB? getContainersToProcess(conn, installParams,"uninstall") : getNonCdbInfo();
        if (!NullOrEmpty.nullOrEmpty(containerInfoMap)) {
            Map<String, Map<String, String>> containers = null;
            try {
                // The two PDB open options are copied from the install parameters and may be null.
                Map<String, String> pdbOptions = Immutables.maps().builder().add("pdb.open.asneeded", installParams.get("pdb.open.asneeded"))
                        .add("pdb.open.readwrite", installParams.get("pdb.open.readwrite")).build();
                containers = containersORDSVersion(conn, containerInfoMap, pdbOptions, sessionUser);
            } catch(SQLException se) {
                // After the loop errCode is 4045 if any link in the getNextException chain has it;
                // otherwise it holds the code of the last link.
                int errCode = 0;
                SQLException sqlEx = se;
                while (sqlEx != null) {
                    errCode = sqlEx.getErrorCode();
                    if (errCode == 4045) {
                        break;
                    }
                    sqlEx=sqlEx.getNextException();
                }
                // Only a chain containing 4045 is tolerated and logged, leaving containers empty;
                // any other SQL error is rethrown unchanged.
                if ( errCode == 4045) {
                    log.fine(se.getLocalizedMessage());
                    // An empty map makes verifyUninstall find no container, so it returns
                    // installer=skip.
                    containers = Collections.emptyMap();
                } else {
                    throw se;
                }
            }
            
            Map<String, String> uninstallParams = verifyUninstall(conn, installParams, containers,isRoot);            
            return uninstallParams;
        }
        // With a null or empty container list nothing is uninstalled: the install parameters come
        // back with installer set to skip.
        log.severe(InstallCommandLineMessages.getString("ERR_CON_LIST_EMPTY_UNINSTALL"));
        return Immutables.maps().builder().add(installParams).add("installer", "skip").build();
    }

    /**
     * Get the uninstall message for the given container.
     * 
     * @param key
     * @param name
     * @param schemaVer
     * @return
     */
    private String getContainerUninstallMsg(String key, String name, String schemaVer) {
       // Delegates to the inherited getContainerMsg with the same key, name and version.
       return getContainerMsg(key, name, schemaVer);
    }
    
    /*
     * Check if provided CDB has ORDS installed or not
     * 
     * @param pdbName
     * @return true if it contains ords else false
     */
    private boolean isOrdsInstalledRootContainer(Connection conn,String pdbName) throws Exception {
        // Switches the session to CDB$ROOT and counts the users ORDS_METADATA and ORDS_PUBLIC_USER
        // there. It returns true when either exists. The finally block switches back to the
        // enquoted pdbName even if the query fails; an error in that switch back propagates to the
        // caller.
        int totalUsers = 0;
        // switch the container to cdb$root
        try (Statement alterStmt = ((OracleConnection) conn).createStatement(); Statement userStmt = conn.createStatement();) {
            alterStmt.executeUpdate("alter session set container = CDB$ROOT"); 
            // create query to get the common ORDS users
             try (ResultSet rs = userStmt.executeQuery("select count(*) from all_users where username in ('ORDS_METADATA','ORDS_PUBLIC_USER')");
                ) {
                 if (rs.next()) {
                     totalUsers = rs.getInt(1);
                 } else {
                     // Note: This will never get executed
                     throw new InstallerException("Error cannot get the total count of ords users.");
                 }
             }
        } finally {
            try (Statement revertContainer = ((OracleConnection) conn).createStatement()) {
                revertContainer.executeUpdate("alter session set container = "+ InstallUtils.enquote(pdbName)); 
            }

        }
        return (totalUsers > 0);
    }
    
    /**
     * Request and option from the user to actually continue with the uninstall process
     * @return true if the user wants to continue otherwise false
     * @throws Exception
     */
    private boolean requestToContinue() throws Exception {
       // The yes option is added before the no option.
       Prompt continuePrompt = Prompt.builder()
               .headingInstruction(InstallCommandLineMessages.from("PROMPT_CON_UNINSTALL")).addOption(InstallCommandLineMessages.from("PROMPT_CON_UNINSTALL_YES"))
               .addOption(InstallCommandLineMessages.from("PROMPT_CON_UNINSTALL_NO")).build();
       // Any answer other than "1", including "2", makes this method return false.
       String choice = continuePrompt.prompt(console, "2");
       if (CHOICE_CONTINUE.equals(choice)) {
           return true;
       }
       return false;
    } 
    
    /**
     * Verify if its valid to actually continue with the current uninstall process or not.
     * @param conn
     * @param installParams
     * @param containers
     * @param isRoot
     * @return
     * @throws Exception
     */
    private Map<String, String> verifyUninstall(Connection conn, Map<String, String> installParams,
            Map<String, Map<String, String>> containers, boolean isRoot)
            throws Exception {
        // errMsg gathers container error messages. uninstallMsg lists root-level containers with
        // their modes. conInfo holds pipe-separated container entries, and listSchemasInfo the
        // per-container schema listings.
        StringBuilder errMsg = new StringBuilder();
        StringBuilder uninstallMsg = new StringBuilder();
        StringBuilder conInfo = new StringBuilder();
        StringBuilder listSchemasInfo = new StringBuilder();
        List<String> appContainers = new ArrayList<>();
        boolean forceOptionExist = Boolean.parseBoolean(installParams.get("force"));
        boolean isLocalProxyUser = Boolean.parseBoolean(installParams.get("local.proxy.user"));
        String dbType = null;
        String name = null;
        String dbProduct = null;
        String dbVersion = null;
        int totalSchemas = 0;
        // The result starts from every install parameter; keys added later extend it.
        ImmutableMap.Builder<String, String> conMap =Immutables.maps().builder().add(installParams);

        // dbType and name are overwritten on each pass, so after the loop they hold the last
        // container's values.
        for (String containerName : containers.keySet()) {
             Map<String, String> values = containers.get(containerName);
             String mode = values.get("container.mode");
             String restricted = values.get("container.restricted");
             String version = values.get("container.schema.version");
             String conErrorMsg = values.get("container.error.msg");
             dbType = values.get("container.db.type");
             name = containerName;
             if (!NullOrEmpty.nullOrEmpty(conErrorMsg)) {
                 errMsg.append(conErrorMsg).append(NEW_LINE);  
             }
             // Application containers are only collected for checkAppContainers; they never enter
             // conInfo or the schema totals.
             if (isApplicationContainer(values)) {
                  appContainers.add(containerName);
             } else {
                 // Entries are joined with "|", so two regular containers give "entryA|entryB".
                 if (conInfo.length() > 0) {
                     conInfo.append("|");
                 }
                 conInfo.append(formatContainerInfo(containerName,"uninstall",version));
                 if (isRoot) {
                     uninstallMsg.append(getContainerUninstallMsg("CON_UNINSTALL",containerName,version)).append(" ").append(getContainerModeMsg(mode, restricted)).append(NEW_LINE);      
                 }
                 // With force set, schema counts are neither listed nor totalled, so no prompt or
                 // error follows.
                 if ( !forceOptionExist) {
                     try {
                         // For example, counts of 3 and 2 across two containers give totalSchemas
                         // 5.
                         int total = Integer.parseInt( values.get("container.count.schemas") );
                         if (total > 0) {
                             String schemaInfo = buildSchemalist(values);
                             if (!NullOrEmpty.nullOrEmpty(schemaInfo)) {
                                 listSchemasInfo.append(schemaInfo);
                             }
                             totalSchemas += total;
                         }
                     } catch(NumberFormatException e) {
                         // a missing or non-numeric schema count is ignored
                       }
                 }
             }
             // initialize DB product and db version if its not been set yet
             if (dbProduct == null && values.get("container.db.product") != null) {
                 // The first container that reports a product or version supplies it.
                 dbProduct = values.get("container.db.product");
             }
             if (dbVersion == null && values.get("container.db.version") != null) {
                 dbVersion = values.get("container.db.version");
             }
         }
        // Reached only when at least one non-application container was found.
        if (conInfo.length() > 0) {
            log.fine("conInfo :" + conInfo.toString());
            boolean uninstall = true;
            if (isRoot) {
                // A local proxy user gets the alternate common-objects message.
                String msgKey = isLocalProxyUser ? "CDB_UNINSTALL_COMMON_OBJS2" : "CDB_UNINSTALL_COMMON_OBJS";
                this.console.println(SetupMessages.from(msgKey, uninstallMsg.toString()));;
            }
            checkAppContainers(appContainers,"uninstall");
            // Schemas remain and force is absent: interactive mode asks the user. Otherwise the
            // error carries the count, for example "5".
            if (!forceOptionExist && totalSchemas > 0) {
                // Printed only when some listing text exists, preceded by a newline.
                if (listSchemasInfo.length()> 1) {
                    // start the list on a new line
                    listSchemasInfo.insert(0, NEW_LINE);
                    Translatable info = Translatables.notTranslatable(listSchemasInfo.toString());
                    this.console.println(info);
                }
                if (InstallUtils.isInteractiveMode(installParams)) {
                    uninstall = requestToContinue();
                } else {
                    // throw error, as there are schemas to uninstall
                    if (!forceOptionExist && totalSchemas > 0) {
                        String totalStr = String.valueOf(totalSchemas);
                        throw new InstallerException(InstallCommandLineMessages.format("ERR_UNINSTALL_FORCE_REQUIRED", totalStr));
                     }
                }
            }
            if ( uninstall ) {
                // The container list goes out as the pipe-joined conInfo.
                conMap.add("containers.info", conInfo.toString());
                // schema.version is always sent empty for an uninstall.
                conMap.add("schema.version", ""); 
                conMap.add("db.product", dbProduct);
                conMap.add("db.version", dbVersion);
                // Connected to the root, a CDB-wide uninstall is requested. Otherwise db.name is
                // the last container seen.
                if (isRoot) {
                    conMap.add("installer", "cdb.uninstall");
                } else {        
                    conMap.add("installer", "uninstall");
                    conMap.add("db.name",name);
                    // For a PDB, ORDS users found in the root set cdb.install and
                    // use.oraclescript.param. A failed check is only logged, leaving both unset.
                    if (dbType.equals("PDB")) {
                        try {
                            if (isOrdsInstalledRootContainer(conn,name)) {
                                conMap.add("cdb.install","true");
                                conMap.add("use.oraclescript.param","true");
                            }
                        } catch(Exception e) {
                            log.fine(SetupMessages.format("ERR_CHECK_ORDS_CDBROOT", e.getLocalizedMessage()));  
                        }
                    }
                }
            } else {
                // The user declined, so nothing is uninstalled.
                conMap.add("installer", "skip");
            }
        } else {
            // With no regular containers, application containers are still checked and the
            // installer is skipped.
            checkAppContainers(appContainers,"uninstall");
            conMap.add("installer", "skip");
        }
        return conMap.build();
    }

    /**
     * Format the schema list for the given container
     * @param values
     * @return formatted version
     */
    private String buildSchemalist(Map<String, String> values) {
        // Builds a container header, then a schema-count line. The singular or plural key depends
        // on how many names are listed. Each name follows on its own line, indented two spaces. An
        // empty or missing list yields "".
        StringBuilder sb = new StringBuilder();
        String listSchemas = values.get("container.list.schemas");
        if ( !NullOrEmpty.nullOrEmpty(listSchemas) ) {
            // Escaped because split takes a regular expression and a bare "|" would match between
            // every character.
            String conDelimiter = "\\|";
            String [] containerLst = listSchemas.split(conDelimiter);
            if (containerLst != null && containerLst.length > 0) {
                String conName = values.get("key.conName");
                String conHeader = InstallCommandLineMessages.format("CONTAINER_HDR", conName);  
                String schemaMsgKey = (containerLst.length == 1) ? "CONTAINER_ORDS_SCHEMA" : "CONTAINER_ORDS_SCHEMAS";
                String schemaTotalInfo = InstallCommandLineMessages.format(schemaMsgKey, values.get("container.count.schemas"));
                sb.append(conHeader).append(NEW_LINE);
                sb.append(schemaTotalInfo).append(NEW_LINE);
                for (String name : containerLst) {
                    sb.append("  ").append(name).append(NEW_LINE);
                }
                int total = Integer.parseInt( values.get("container.count.schemas") );
                // A count above 10 adds "  ..." after the listed names. For example, count 12 with
                // ten names listed gives ten name lines and then the ellipsis.
                if ( total > 10) {
                    sb.append("  ").append("...").append(NEW_LINE);
                }
            }
        } 
        return sb.toString();
    }
    
    /**
     * Returns a Builder holding the given console and log.
     */
    public static Builder builder(CommandConsole console, Log log) throws IOException {
        return new Builder(console, log);
    }

    /** Builder for UninstallSetup. */
    public static class Builder {
        private final CommandConsole console;
        private final Log log;

        Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public UninstallSetup build() {
            return new UninstallSetup(console, log);
        }
    }
    
}
