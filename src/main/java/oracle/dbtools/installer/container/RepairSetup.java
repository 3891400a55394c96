/*
 * Decides whether a repair (validate) run can go ahead across a CDB root, its PDBs, or a non-CDB,
 * and returns the install parameters with an "installer" decision added. repairParameters picks
 * the bequeath or admin path of the base class from the "bequeath-connect" flag. getParameters
 * overrides the base hook and delegates to retrieveRepairParameters, which checks the release,
 * gathers containers and their schema versions, and passes them to verifyValidate. That method
 * sorts each container into validate or error and produces "skip", "validate" or "cdb.validate"
 * plus a packed container list.
 */
package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.i18n.Translatable;
import oracle.dbtools.plugin.api.logging.Log;

public class RepairSetup extends CdbPdbInfo {

    private final CommandConsole console;
    private static final String CHOICE_CONTINUE = "1";
    private final Log log;

    private RepairSetup(final CommandConsole console, Log log) {
        this.console = console;
        this.log = log;
    }

    public Map<String, String> repairParameters(final Map<String, String> installParams)
            throws Exception {
        // parseBoolean treats a missing key as false, so the admin path is the default.
        boolean bequeathConnect = Boolean.parseBoolean(installParams.get("bequeath-connect"));
        if (bequeathConnect) {
            return autoInstallGetParameters(console, log, installParams);
        } else {
            return adminGetParameters(console, installParams, null);
        }
        
    }

    @Override
    protected Map<String, String> getParameters(Connection conn, final Map<String, String> installParams)
            throws Exception {
        return retrieveRepairParameters(conn, installParams);
    }
    
    protected final Map<String, String> retrieveRepairParameters(Connection conn, final Map<String, String> installParams) throws Exception {
        Map<String, String> dbInfo = getDbinfo(conn);
        int dbVersion = getDBVersion(dbInfo);

        // Releases below 11 are rejected before any container is examined.
        if (dbVersion < 11) {
            throw new InstallerException(SetupMessages.getString("ERR_INVALID_DB_RELEASE"));
        }

        boolean isCDB = Boolean.parseBoolean(dbInfo.get("key.isCDB"));
        boolean isRoot = Boolean.parseBoolean(dbInfo.get("key.isRoot"));
        String sessionUser = dbInfo.get("container.sessionUser");
        
        // For a CDB the base class chooses containers for the "validate" action; a non-CDB is
        // described by getNonCdbInfo.
        Map<String, Map<String, String>> containerInfoMap = (isCDB) ? 
                getContainersToProcess(conn, installParams, "validate") : getNonCdbInfo();
        if (!NullOrEmpty.nullOrEmpty(containerInfoMap)) {

            // Both PDB open options are passed on as given and may be null when absent.
            Map<String, String> pdbOptions =
                    Immutables.<String, String> maps().builder()
                            .add("pdb.open.asneeded", installParams.get("pdb.open.asneeded"))
                            .add("pdb.open.readwrite", installParams.get("pdb.open.readwrite")).build();
            
            Map<String, Map<String, String>> containers = containersORDSVersion(conn, containerInfoMap, pdbOptions, sessionUser);
            Map<String, String> repairParams = verifyValidate(conn, installParams, containers, isRoot);
            
            return repairParams;
            
        }
        log.severe(InstallCommandLineMessages.getString("ERR_CON_LIST_EMPTY_REPAIR"));
        // An empty container list is not thrown: it is logged as severe and the run is marked
        // "skip".
        return Immutables.<String, String> maps().builder().add(installParams).add("installer", "skip").build();
        
    }
    /**
     * Display the message that asks the user if they want to continue with repair on valid containers only
     * 
     * @return true if we need to continue
     * @throws Exception
     */
    private boolean requestToContinue() throws Exception {
        final Prompt continuePrompt =
                Prompt.builder()
                        .headingInstruction(InstallCommandLineMessages.from("PROMPT_CON_REPAIR"))
                        .addOption(InstallCommandLineMessages.from("PROMPT_CON_REPAIR_YES")).addOption(InstallCommandLineMessages.from("PROMPT_CON_REPAIR_NO"))
                        .build();
        String choice = continuePrompt.prompt(console);
        // Only "1", the first (yes) option, continues; any other answer, null included, declines.
        if (CHOICE_CONTINUE.equals(choice)) {
            return true;
        }
        return false;
    }
    

    /**
     * Verify that we can process repair. Cannot process if one of the containers has different version than what this installer can process
     * 
     * @param conn the connection
     * @param installParams the install parameters
     * @param containers List of containers with its version and related data
     * @param isRoot true if this is root installation
     * @return a map with status to either process or skip
     * @throws Exception 
     */
    private Map<String, String> verifyValidate(Connection conn, final Map<String, String> installParams, Map<String, Map<String, String>> containers,
            final boolean isRoot) throws Exception {
        
        // errMsg gathers per-container problems, validateMsg gathers the lines shown for root, and
        // conInfo gathers "|"-separated container entries.
        StringBuilder errMsg = new StringBuilder();
        StringBuilder validateMsg = new StringBuilder();
        StringBuilder conInfo = new StringBuilder();
        List<String> appContainers = new ArrayList<String>();
        
        boolean isLocalProxyUser = Boolean.parseBoolean(installParams.get("local.proxy.user"));
        String productVersion = installParams.get("product.version");
       
        // These keep the values of the last container in the loop and are read after it for the
        // single-PDB case.
        String name = null;
        String dbType = null;
        String schemaVersion = null;
        String installStatus = null;
        String msg = null;
        String dbProduct = null;
        String dbVersion = null;
        ImmutableMap.Builder<String, String> conMap = Immutables.<String, String> maps().builder().add(installParams);

        // The first matching branch wins. An error message beats everything, then application
        // containers, then root with COMMON_USER or NONE (ignored), then matching version
        // (validate), then install, upgrade or invalid version (errors). A container matching none
        // of these is neither validated nor reported.
        for (String containerName: containers.keySet()) {
            Map<String, String> values = containers.get(containerName);
            String mode = values.get("container.mode");
            String restricted = values.get("container.restricted");
            String conErrorMsg = values.get("container.error.msg");
            // The root gets its own message key, which is used when a mode is present.
            String conKey =  (containerName.equals("CDB$ROOT")) ? "CON_ROOT_MSG" : "CON_PDB_MSG";
            name = containerName;
            dbType = values.get("container.db.type");
            schemaVersion = values.get("container.schema.version");
            installStatus = values.get("container.install.type");
            log.fine("verifyValidate(), conName="+containerName+" schemaVersion="+schemaVersion+" installStatus="+installStatus + " isRoot="+isRoot);
            if (!NullOrEmpty.nullOrEmpty(conErrorMsg)) {
                errMsg.append(conErrorMsg).append("\n");
            } else if (isApplicationContainer(values)) {
                appContainers.add(containerName);
            } else if ("CDB$ROOT".equals(containerName) && ("COMMON_USER".equals(installStatus) || "NONE".equals(installStatus))) {
                // Ignore validate
            } else if(sameVersionJuilianDay(productVersion, schemaVersion)) {
                // The "|" separator is what getValidContainers later splits on.
                if (conInfo.length() > 0) {
                    conInfo.append("|");
                }
                conInfo.append(formatContainerInfo(containerName, "validate", schemaVersion));
                if (isRoot) {
                    validateMsg.append(getContainerMsg("CON_VALIDATE", containerName, schemaVersion)).append(" ").append(getContainerModeMsg(mode, restricted)).append("\n");
                }
            
            } else if (isInstall(schemaVersion, installStatus)) {
                msg = SetupMessages.getString("CON_ORDS_NOT_EXIST");
                // The container name is added to the message only when the container has a mode.
                if (!NullOrEmpty.nullOrEmpty(mode)) {
                    msg = SetupMessages.format(conKey, containerName, msg);
                } 
                errMsg.append(msg).append("\n");
                
            } else if (isUpgrade(schemaVersion, productVersion)) {
                msg = SetupMessages.format("CON_VERSION_INVALID", productVersion, schemaVersion);
                if (!NullOrEmpty.nullOrEmpty(mode)) {
                    msg = SetupMessages.format(conKey, containerName, msg);
                } 
                errMsg.append(msg).append("\n");
            } else if (isInvalidProductVersion(schemaVersion, productVersion)) {
                msg = SetupMessages.format("CON_VERSION_INVALID", productVersion, schemaVersion);
                if (!NullOrEmpty.nullOrEmpty(mode)) {
                    msg = SetupMessages.format(conKey, containerName, msg);
                } 
                errMsg.append(msg).append("\n");
            }
            // The first non-null product and version across all containers are kept for the
            // result.
            if (dbProduct == null && values.get("container.db.product") != null) {
                dbProduct = values.get("container.db.product");
            }
            
            if (dbVersion == null && values.get("container.db.version") != null) {
                dbVersion = values.get("container.db.version");
            }
        }
        // A single error skips the whole repair, even when other containers are valid. For root,
        // the log lists the valid PDBs before the errors.
        if (errMsg.length() > 0) {
            conMap.add("installer", "skip");
            if (isRoot) {
                String verMsg = (conInfo.length() > 0) ? verifyPdbSchemaVersionMsg(conInfo.toString()) : null;
                String errPdb = SetupMessages.format("ERR_REPAIR_CDB", errMsg.toString());
                String fullMsg = (verMsg != null) ? verMsg+errPdb : errPdb;
                log.info(fullMsg);
            } else {
                log.info(SetupMessages.format("ERR_REPAIR", errMsg.toString()));
            }
            return conMap.build();
        }
        
        
        if (conInfo.length() > 0) {
            log.fine("conInfo :"+conInfo.toString());
            // This check runs only when not at root, the last container is a PDB, and its status
            // is "commonUser.commonSchema". If the check itself throws, that is logged at fine
            // level and validation goes on.
            if (!isRoot && dbType.equals("PDB") && "commonUser.commonSchema".equals(installStatus)) {
                try {
                    if (!allowToProcessORDSInPDB(conn, name, productVersion, "validate")) {
                        conMap.add("installer", "skip");
                        log.info(SetupMessages.format("ERR_ROOT_CONTAINS_ORDS_VALIDATE", name));
                        return conMap.build();
                    }
                } catch (Exception e) {
                    log.fine(SetupMessages.format("ERR_CHECK_ORDS_CDBROOT", e.getLocalizedMessage()));
                }
            }

            Translatable validateDesc = (isRoot) ?
                    SetupMessages.from("CDB_VALIDATE_COMMON_OBJS", validateMsg.toString()) :
                    SetupMessages.from("VALIDATE_MSG");
            
            if (isRoot) {
                // A local proxy user gets the alternate wording of the root message.
                String msgKey = (isLocalProxyUser) ? "CDB_VALIDATE_COMMON_OBJS2" : "CDB_VALIDATE_COMMON_OBJS";
                console.println(SetupMessages.from(msgKey, validateMsg.toString()));
            } else {
                console.println(SetupMessages.from("VALIDATE_MSG"));
            }
            
            // The application container check runs here and in the no-validation branch below, so
            // it happens either way.
            checkAppContainers(appContainers, "validate");
            
            boolean validate = true;
            // Only an interactive root run asks for confirmation; in every other case validate
            // stays true.
            if (isRoot && InstallUtils.isInteractiveMode(installParams)) {
                // for ROOT, need to ask user if they want to continue (will proceed for those that are valid)
                validate = requestToContinue();
            }
            if (validate) {
                // The "|"-joined entries become "containers.info"; product and version may be null
                // if no container reported them.
                conMap.add("containers.info", conInfo.toString());
                conMap.add("db.product", dbProduct);
                conMap.add("db.version", dbVersion);
                if (isRoot) {
                    conMap.add("installer", "cdb.validate");
                    // Root runs clear the schema version. The non-root branch uses the last
                    // container's version and name.
                    conMap.add("schema.version", "");
                } else {
                    conMap.add("installer", "validate");
                    conMap.add("schema.version", schemaVersion);
                    conMap.add("db.name", name);
                }
            } else {
                conMap.add("installer", "skip");
            }
        } else {
            checkAppContainers(appContainers, "validate");
            // With nothing to validate the run is skipped, though application containers are still
            // checked.
            conMap.add("installer", "skip");
        }
        
        return conMap.build();
    }
   
    /**
     * Returns null when the list is null or has no non-root container, so the caller then logs
     * only the error text.
     */
    private String verifyPdbSchemaVersionMsg(String containersStr) {
        if (containersStr != null) {
            String conNames = getValidContainers(containersStr);
            if (conNames != null) {
                String msg = SetupMessages.format("INFO_REPAIR_CHECK_SCHEMA_VER", conNames);
                return msg;
            }
        }
        return null;
    }
    
    /**
     * Entries are split on "|" and then "^", and the first field of each is the name; CDB$ROOT is
     * dropped in any letter case. For example, "CDB$ROOT^a|PDB1^b|PDB2^c" gives "PDB1, PDB2". Both
     * separators are escaped because split takes a regular expression.
     */
    private String getValidContainers(String containersStr) {
        log.fine("containersStr: "+containersStr);
        StringBuilder conNames = new StringBuilder();
        if (!NullOrEmpty.nullOrEmpty(containersStr)) {

            final String conSeparator = "\\^";
            final String conDelimiter = "\\|";
            
            String[] containerLst = containersStr.split(conDelimiter);

            for (String container : containerLst) {
                String[] info = container.split(conSeparator);
                String name = info[0];
                if (!"CDB$ROOT".equalsIgnoreCase(name)) {
                    if (conNames.length() == 0) {
                        conNames.append(name);
                    } else {
                        conNames.append(", ").append(name);
                    }
                }
            }
        }
        // Returns null rather than an empty string when no name remains.
        if (conNames.length() > 0) {
            return conNames.toString();
        }
        return null;
    }
    
    public static Builder builder(final CommandConsole console, Log log) throws IOException {
        return new Builder(console, log);
    }

    /**
     * Holds only the console and log, which is all a RepairSetup needs at construction.
     */
    public static class Builder {
        private final CommandConsole console;
        private final Log log;

        Builder(final CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public RepairSetup build() {
            return new RepairSetup(console, log);
        }
    }

}
