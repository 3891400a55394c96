/*
 * Works out which installer action to run for an Oracle database (install, upgrade, CDB migration,
 * PL/SQL gateway configuration, skip or none) and returns it, with the caller's parameters, as one
 * immutable map. The public entry points either take the automatic path, when a host and a service
 * name or SID are known, or the administrator path; the overridden getParameters sends a
 * connection into privUserInstallOrUpgrade. That method picks the migrate, CDB or non-CDB route.
 * Each route reads per-container state through the inherited containersORDSVersion, classifies it,
 * and hands the containers to verifyInstall, verifyUpgrade or verifyMigrateCDB, which build
 * pipe-separated work lists, print summaries and may prompt for confirmation. isCDBMigrateRequired
 * writes entries into the caller's parameter map, so that map must be mutable.
 */
package oracle.dbtools.installer.container;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.cmdline.Prompt;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.install.InteractiveConnectionDetails;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Relies on inherited CdbPdbInfo helpers for database, container, version and formatting lookups.
 * Its only state is the console and log, both fixed at construction.
 */
public class InstallUpgradeSetup extends CdbPdbInfo {

    /**
     * Target for the container summaries, error lists and confirmation prompts printed by the
     * verify methods.
     */
    private final CommandConsole console;
    private final Log log;

    /**
     * The answer from Prompt.prompt that means continue; any other answer, including null, is
     * taken as declining in requestToContinue.
     */
    private final static String CHOICE_CONTINUE = "1";

    /**
     * Private, so instances come only from Builder.build.
     */
    private InstallUpgradeSetup(CommandConsole console, Log log) {
        this.console = console;
        this.log = log;
    }

    /**
     * Routes on the bequeath-connect flag: with it set, connection details must allow the
     * automatic path or the call fails; without it, the administrator path is used.
     */
    public Map<String, String> installUpgradeParameters(Map<String, String> installParams) throws Exception {
      InstallUtils.lookValues(log, installParams, "installUpgradeParameters installParams:");
      // Boolean.parseBoolean yields true only for "true" in any case, so a missing or other value
      // takes the administrator path at the else branch.
      boolean bequeathConnect = Boolean.parseBoolean(installParams.get("bequeath-connect")) ;
        if ( bequeathConnect ) {
            if ( doAutoInstall(installParams) ) {
                return autoInstallGetParameters(console, log, installParams);
            } else { 
                // A bequeath connection without a host plus a service name or SID cannot be
                // completed automatically, so it is rejected instead of falling back to the
                // administrator path.
                throw new InstallerException(InstallCommandLineMessages.get("ERR_BEQUEATH_CONN_INVALID"));
            }   
        } else {
            // Passes null and false for the last two arguments; autoInstallSchemaParameters passes
            // true as the last one, which is the only difference between the two administrator
            // calls.
            return adminGetParameters(console, installParams, null, false, false);
        } 
    }
    
    /**
     * Same automatic-path test as installUpgradeParameters, but when the connection details are
     * incomplete it falls back to the administrator path instead of throwing.
     */
    public Map<String, String> autoInstallSchemaParameters(Map<String, String> installParams) throws Exception {
        InstallUtils.lookValues(log, installParams, "autoInstallSchemaParameters installParams:");
        if ( doAutoInstall(installParams) ) {
            return autoInstallGetParameters(console, log, installParams);
        } else {
            return adminGetParameters(console, installParams, null, false, true);
        }
    }
    
    /**
     * Connection-based hook from CdbPdbInfo; all the decision logic lives in
     * privUserInstallOrUpgrade.
     */
    @Override
    protected Map<String, String> getParameters(Connection conn, Map<String, String> installParams ) throws Exception {
        return privUserInstallOrUpgrade(conn, installParams);
    }
    
    /**
     * Chooses one route and returns its map unchanged. The order is fixed: a root needing
     * migration first, then any CDB, then a non-CDB database. Databases with a major version below
     * 11 fail before any container is queried.
     */
    public Map<String, String> privUserInstallOrUpgrade(Connection conn, Map<String, String> installParams) throws Exception {
        
        Map<String, String> schemaInfoMap = null;

        Map<String,String> dbInfo = getDbinfo(conn, installParams);
        // For example, a major version of 10 throws ERR_INVALID_DB_RELEASE at once, while 11 and
        // higher continue.
        int dbVersion = getDBVersion(dbInfo);

        if ( dbVersion < 11 ) {
           throw new InstallerException(SetupMessages.getString("ERR_INVALID_DB_RELEASE"));
        }
        
        // Missing or non-"true" values in dbInfo parse as false, so such a database takes the
        // non-CDB route.
        boolean isCDB = Boolean.parseBoolean(dbInfo.get("key.isCDB"));
        boolean isRoot = Boolean.parseBoolean(dbInfo.get("key.isRoot"));

        /*
         * Root container whose existing installation needs to be migrated.
         */
        if (isRoot && isCDBMigrateRequired(conn, installParams)) {
            // isCDBMigrateRequired runs only when isRoot is true because of the && short-circuit;
            // since it writes cdb.common.schema (and sometimes installer) into installParams,
            // non-root connections never get those entries from here.
            schemaInfoMap = processCDBMigrate(conn, installParams, dbInfo);
        }
        /*
         * CDB - check the containers for ORDS
         */
        else if (isCDB ) {
            // Reached for a CDB when the session is not in the root or the root needs no
            // migration.
            schemaInfoMap = getCdbPdbProcessingType(conn, installParams, dbInfo);
        } else {
            /*
             * If container is NOT CDB, then check its 
             * status for ORDS, and identify if install/upgrade is required.
             */
            schemaInfoMap = getNonCdbProcessingType(conn, installParams, dbInfo);
        }
        return schemaInfoMap;
    }

    /**
     * True only when a host and at least one of service name or SID come out of the parameters.
     * For example, host set and only a SID gives true; no host gives false whatever else is set.
     */
    private boolean doAutoInstall(Map<String,String> installParams) {
        InstallUtils.lookValues(log, installParams, "autoInstallSchemaParameters installParams:");
        Map<String,String> connParams = InteractiveConnectionDetails.extractHostPortServicename(installParams);
        String host = connParams.get("db.hostname");
        String serviceName = connParams.get("db.servicename");
        String sid = connParams.get("db.sid");
        if ( host != null && ( serviceName != null || sid != null ) ) {
            return true;
        } 
        return false;
    }

    /*
     * Determines for a CDB whether the containers need an install, an upgrade,
     * or only a PL/SQL gateway configuration.
     */
    private Map<String, String> getCdbPdbProcessingType(Connection conn, Map<String, String> installParams,
                                                        Map<String, String> dbInfo) throws Exception {
        // schemaInfoMap collects users.type and, at the root, cdb.db.domain; schemaParams holds
        // the route's decision and is added after those entries at the end.
        Map<String, String> schemaParams = null;
        ImmutableMap.Builder<String,String> schemaInfoMap = Immutables.<String,String>maps().builder();

        // Asks the inherited helper for the containers to consider under the cdb.upgrade purpose;
        // a null or empty result leads to the skip branch at the end of this method.
        Map<String, Map<String, String>> containerInfoMap = getContainersToProcess(conn, installParams, "cdb.upgrade"); 

        if ( !NullOrEmpty.nullOrEmpty(containerInfoMap) ) {
            boolean isRoot = Boolean.parseBoolean(dbInfo.get("key.isRoot"));
            String sessionUser = dbInfo.get("container.sessionUser"); 
            // Only the two PDB open options are passed on, so containersORDSVersion sees whether
            // it may open PDBs and in which mode, and nothing else from installParams.
            Map<String,String> pdbOptions = Immutables.<String,String>maps().builder()
		                       .add("pdb.open.asneeded", installParams.get("pdb.open.asneeded"))
		                       .add("pdb.open.readwrite", installParams.get("pdb.open.readwrite"))
                                     .build(); 

            String runtimeUser = getRuntimeUser(installParams);
            // Returns one value map per container, keyed by container name, carrying install type,
            // schema version, APEX, gateway and error details.
            Map<String, Map<String, String>> containers = containersORDSVersion(conn, containerInfoMap, pdbOptions, sessionUser, runtimeUser);
            String usePdbName = installParams.get("use.pdbname");
            log.fine("usePdbName=" + usePdbName + " isRoot=" + isRoot);
            // The reference container for the decision is CDB$ROOT when connected to the root with
            // no use.pdbname; otherwise it is the first entry in the map's iteration order. For
            // example, use.pdbname=PDB1 at the root uses the first entry rather than the root.
            Map<String, String> conValues = ( NullOrEmpty.nullOrEmpty(usePdbName) && isRoot )
                                            ? containers.get("CDB$ROOT")
                                            : containers.entrySet().iterator().next().getValue();
            String ordsStatus = conValues.get("container.install.type");
            String schemaVersion = conValues.get("container.schema.version");
            String productVersion = installParams.get("product.version");
            String dbDomain = conValues.get("cdb.db.domain"); 
            log.fine("getCdbPdbProcessingType(), isRoot= " + isRoot + " ordsStatus=" + ordsStatus + " schemaVersion=" + schemaVersion + " productVersion=" + productVersion + " dbDomain=" + dbDomain);
            // users.type comes from the reference container and is recorded whichever branch below
            // is taken.
            schemaInfoMap.add("users.type", ordsStatus);
            if ( isRoot ) {
                schemaInfoMap.add("cdb.db.domain", dbDomain); 
            }
            // Branch order matters: a root with COMMON_USER status and any run with
            // local.proxy.user=true go to verifyUpgrade before isInstall is checked, so those
            // never reach verifyInstall from here.
            if( isRoot && "COMMON_USER".equals(ordsStatus) ) {
                schemaParams = verifyUpgrade(conn, installParams, containers, isRoot);
            } else if ( "true".equals(installParams.get("local.proxy.user"))) {
                schemaParams = verifyUpgrade(conn, installParams, containers, isRoot);
            } else if (isInstall(schemaVersion, ordsStatus)) { // install using specified status
                schemaParams = verifyInstall(conn, installParams, containers, isRoot);
            } else if (isUpgrade(schemaVersion, productVersion)) {
                schemaParams = verifyUpgrade(conn, installParams, containers, isRoot);
            } else if ( isInvalidProductVersion (schemaVersion, productVersion) ) {
                // A schema version that is neither installable nor upgradable but conflicts with
                // the product version stops the run with both versions in the message.
                throw new InstallerException(SetupMessages.format("ERR_MISMATCH_VERSIONS",productVersion, schemaVersion));
            } else {

                // A container error is raised only once no install or upgrade applies; on the
                // install and upgrade branches the verify methods collect such errors themselves.
                if ( !NullOrEmpty.nullOrEmpty(conValues.get("container.error.msg")) ) {
                    throw new InstallerException(conValues.get("container.error.msg") );
                }
              
                // setup to process found or not found gateway configurations
                ImmutableMap.Builder<String,String> schemaMap = Immutables.<String,String>maps().builder()
		                  .add("schema.version",schemaVersion)
                                  .add("db.name", conValues.get("key.conName"))
                                  .add("db.version", conValues.get("container.db.version"))
                                  .add("db.product", conValues.get("container.db.product"))
                                  .add("apex.release", conValues.get("container.apex.release"))
                                  .add("user.name.apex.publicuser", conValues.get("container.apex.user.public") );
                
                // Check the PL/SQL Gateway parameters and add them to the schemaParams, when they are validated. 
                Map<String,String> gatewayConfigureMap = checkGatewayConfigureType(installParams, conValues, true);
                // When a gateway change is needed the gateway entries are added before
                // installParams; in the other cases installParams comes first. The disabled case
                // for APEX_PUBLIC_USER merges both maps with Maps.merge into one map before adding
                // it.
                if ( gatewayConfigureMap != null && !gatewayConfigureMap.isEmpty() ) {
                    if (!"none".equals(gatewayConfigureMap.get("installer")) ) {
                        schemaMap.add(gatewayConfigureMap).add(installParams);
                    } else {
                        if ( "disabled".equals(gatewayConfigureMap.get("plsql.gateway.mode")) && 
                             "APEX_PUBLIC_USER".equals(installParams.get("gateway.user")) ) {
                            Map<String, String> updateInstallParams = Maps.merge(installParams, gatewayConfigureMap);
                            schemaMap.add(updateInstallParams);
                        } else {
                            schemaMap.add(installParams).add(gatewayConfigureMap);          
                        }
                    }
                } else {
                    // Without a gateway result nothing is to be done, so installer is set to none
                    // next to the caller's parameters.
                    schemaMap.add("installer", "none").add(installParams);
                }
                schemaParams = schemaMap.build();
            }
        } else {
            // No containers to process is logged as severe but not thrown; the caller receives its
            // parameters with installer=skip.
            log.severe(InstallCommandLineMessages.getString("ERR_CON_LIST_EMPTY_INSTALL"));
            schemaParams = Immutables.<String,String>maps().builder()
                              .add(installParams)
                              .add("installer", "skip").build();
        }
        // The result is users.type (and the root's domain) followed by the decision map built
        // above.
        return schemaInfoMap.add(schemaParams).build();
    }

    /**
     * Determines from the root installation whether a CDB migration is required.
     */
    private boolean isCDBMigrateRequired(Connection conn, Map<String, String> installParams) throws Exception {
        // A full version starting with "12.1.0.1." (for example 12.1.0.1.0, but not 12.1.0.2.0)
        // forces a common schema and never migrates.
        String dbVersion = getFullDBVersion(conn);
        //12.1.0.1 installation of common user schema
        if(dbVersion.startsWith("12.1.0.1.")) {
            //common schema need to be read as true at the time of interactive install
            installParams.put("cdb.common.schema", "true");
            return false;
        }
        // Only a root status of commonUser.commonSchema returns true; NONE, COMMON_USER and
        // unrecognised values return false, and UNKNOWN throws.
        String rootInstall = getRootInstallInfo(conn, installParams);
        if (rootInstall.equals("NONE")) { // not installed 
            return false;
        }
        else if (rootInstall.equals("COMMON_USER")) {
            return false;
        }
        else if (rootInstall.equals("commonUser.commonSchema")) { //reject wrong schema
            // Versions here are read from installParams, not from container values, before the
            // mismatch check.
            String schemaVersion = installParams.get("schema.version");
            String productVersion = installParams.get("product.version");
            if (isInvalidProductVersion(schemaVersion, productVersion)) {
                // installer=skip is written into the caller's map before throwing, so a caller
                // that catches the exception still sees the skip decision.
                installParams.put("installer", "skip");
                throw new InstallerException(SetupMessages.format("ERR_MISMATCH_VERSIONS",productVersion, schemaVersion));
            }
            // In silent mode the migration is only logged; the interactive confirmation happens
            // later in verifyMigrateCDB.
            boolean isSilentMode = InstallUtils.isSilentMode(installParams);
            if (isSilentMode) {
                log.info(SetupMessages.getString("INFO_MIGRATE_COMMON_SCHEMA2"));
            }
            installParams.put("cdb.common.schema", "false");
            return true;
        }
        else if ( rootInstall.equals("UNKNOWN")){
            installParams.put("installer", "skip");
            throw new InstallerException(SetupMessages.getString("ERR_ROOT_INSTALL"));
        }
        else {
            return false;
        }
    }

    /**
     * Container needs an install or upgrade, or it can exist as an inconsistent state.
     * 
     * Determine if install or upgrade.
     */      
   private Map<String, String> getNonCdbProcessingType(Connection conn, Map<String, String> installParams, Map<String, String> dbInfo) throws Exception{
       // Same install, upgrade, mismatch and no-change ladder as the CDB route, without the
       // COMMON_USER and local proxy user branches, and always with isRoot false.
       Map<String, String> schemaParams = null;
       ImmutableMap.Builder<String,String> schemaInfoMap = Immutables.<String,String>maps().builder();
       // getNonCdbInfo supplies the container list used in place of getContainersToProcess for a
       // non-CDB database.
       Map<String, Map<String, String>> nonCDBInfo = getNonCdbInfo();
       String sessionUser = dbInfo.get("container.sessionUser"); 
       Map<String, String> pdbOptions = Immutables.<String,String>maps().builder()
                                               .add("pdb.open.asneeded", installParams.get("pdb.open.asneeded"))
                                               .add("pdb.open.readwrite", installParams.get("pdb.open.readwrite"))
                                               .build();
       String runtimeUser = getRuntimeUser(installParams);
       Map<String, Map<String, String>> nonCDBMap = containersORDSVersion(conn, nonCDBInfo, pdbOptions, sessionUser, runtimeUser);
       // Only the first entry of the returned map is used for the decision.
       Map<String, String> conValues = nonCDBMap.entrySet().iterator().next().getValue();
       String ordsStatus = conValues.get("container.install.type");
       String schemaVersion = conValues.get("container.schema.version");
       String productVersion = installParams.get("product.version");

       if (isInstall(schemaVersion, ordsStatus)) { // install using specified status
           // isRoot is false, so verifyInstall uses the non-root path: no cdb.root entry and
           // installer=install instead of cdb.install.
           schemaParams = verifyInstall(conn, installParams, nonCDBMap, false);
       } else if (isUpgrade(schemaVersion, productVersion)) {
           schemaParams = verifyUpgrade(conn, installParams, nonCDBMap, false);
       } else if ( isInvalidProductVersion (schemaVersion, productVersion) ) {
           throw new InstallerException(SetupMessages.format("ERR_MISMATCH_VERSIONS",
                                                             productVersion, schemaVersion));
       } else {
           // As in the CDB route, a container error is raised only when no install or upgrade
           // applies.
           if ( !NullOrEmpty.nullOrEmpty(conValues.get("container.error.msg")) ) {
               throw new InstallerException(conValues.get("container.error.msg") );
           }
           
           log.fine("getNonCdbProcessingType - Processing Type - No install/upgrade.");
           // setup to process found or not found gateway configurations
           ImmutableMap.Builder<String,String> schemaMap = Immutables.<String,String>maps().builder()
                                                                .add("schema.version",schemaVersion)
                                                                .add("db.name", conValues.get("key.conName"))
                                                                .add("db.version", conValues.get("container.db.version"))
                                                                .add("db.product", conValues.get("container.db.product"))
                                                                .add("apex.release", conValues.get("container.apex.release"))
                                                                .add("user.name.apex.publicuser", conValues.get("container.apex.user.public") );

           // Unlike the CDB route, there is no separate branch for an installer other than none;
           // the helper's installer entry is carried in through the added gateway map.
           Map<String,String> gatewayConfigureTypeMap = checkGatewayConfigureType(installParams, conValues, true);
           
           if (gatewayConfigureTypeMap != null && !gatewayConfigureTypeMap.isEmpty() ) {
               if ( "disabled".equals(gatewayConfigureTypeMap.get("plsql.gateway.mode")) && 
                    "APEX_PUBLIC_USER".equals(installParams.get("gateway.user")) ) {
                            Map<String, String> updateInstallParams = Maps.merge(installParams, gatewayConfigureTypeMap);
                   schemaMap.add(updateInstallParams);
               } else {
                   schemaMap.add(installParams).add(gatewayConfigureTypeMap);                
               }
           } else { 
               // No gateway result means nothing to change, so installer=none is recorded.
               schemaMap.add(installParams).add("installer","none");
           }
           schemaParams = schemaMap.build();
       }
       return schemaInfoMap.add(schemaParams).build();
   }

    /**
     * Checks the PL/SQL Gateway parameters against the container values to determine
     * whether the gateway user needs to be configured or removed.
     */
    private Map<String, String> checkGatewayConfigureType(Map<String, String> installParams, Map<String, String> conValues, boolean includeInstallType) {

        ImmutableMap.Builder<String,String> gatewayMap = Immutables.<String,String>maps().builder();

        // Values for the container
        String proxiedGatewayUser = conValues.get("container.gateway.user");
        String dbRuntimeUser = conValues.get("container.runtime.user");

        // Values from parameters
        String gatewayUser = installParams.get("gateway.user");
        String gatewayUserMode = installParams.get("plsql.gateway.mode");
        String runtimeUser = installParams.get("runtime.user");
        String databaseUser = installParams.get("db.username");

        log.fine("checkGatewayConfigureType(), gatewayUser=" + gatewayUser + " gatewayUserMode=" + gatewayUserMode + 
                 " proxiedGatewayUser=" + proxiedGatewayUser + " dbRuntimeUser=" + dbRuntimeUser + " runtimeUser=" + runtimeUser + " databaseUser=" + databaseUser);

        // Stays null unless a branch decides on a change; null becomes none at the end.
        String installType = null;
        if ( !NullOrEmpty.nullOrEmpty(gatewayUserMode) ) { // plsql.gateway.mode

            // Lower-casing lets "Proxied" and "PROXIED" match; a value matching no case leaves
            // installType null, giving installer=none.
            switch (gatewayUserMode.toLowerCase()) {

                case "proxied":

                    if ( !NullOrEmpty.nullOrEmpty(gatewayUser) ) {

                        // The comparison is case-sensitive, so a requested user equal to the
                        // container's proxied user means no change. For example, requested
                        // "APEX_PUBLIC_USER" and container "APEX_PUBLIC_USER" gives none, while
                        // "apex_public_user" goes on to the upper-cased APEX check.
                        if ( !gatewayUser.equals(proxiedGatewayUser) ) {

                            // APEX_PUBLIC_USER can only be configured when the container has APEX
                            // and its public user; otherwise the mode is switched to disabled with
                            // a warning.
                            if ( "APEX_PUBLIC_USER".equals(gatewayUser.toUpperCase()) ) {

                                String apexRelease = conValues.get("container.apex.release");

                                if ( !NullOrEmpty.nullOrEmpty(apexRelease) ) {

                                    String apexPublicUser = conValues.get("container.apex.user.public");

                                    if ( !NullOrEmpty.nullOrEmpty(apexPublicUser) ) {
                                        // APEX and its public user exist, so the proxied gateway
                                        // can be configured.
                                        installType = "configure.gateway";                                        
                                    } else {
                                        // The container has APEX but no public user, so the result
                                        // forces the disabled mode instead of failing.
                                        gatewayMap.add("plsql.gateway.mode", "disabled");
                                        log.warning(InstallCommandLineMessages.format("APEX_PUBLIC_USER_MISSING_NO_CONFIGURE", gatewayUser) );
                                    }
                                } else {
                                    /*
                                     * APEX is not installed in the container, so the gateway is disabled.
                                     */
                                    gatewayMap.add("plsql.gateway.mode", "disabled");
                                    String conName =  !NullOrEmpty.nullOrEmpty(conValues) ? conValues.get("key.conName") : "";    
                                    log.warning(InstallCommandLineMessages.format("APEX_MISSING_NO_CONFIGURE", gatewayUser, conName));
                                }
                            } else {
                                // Any user other than APEX_PUBLIC_USER is configured without
                                // checking APEX.
                                installType = "configure.gateway";
                            }
                        }
                    } else {
                        // Proxied mode without a gateway user cannot be configured, so the run
                        // stops.
                        throw new InstallerException(InstallCommandLineMessages.format("ERR_GATEWAY_USER_MISSING", "proxied"));
                    }
                    break;

                case "direct":

                    if (!NullOrEmpty.nullOrEmpty(gatewayUser) ) {
                        // Direct mode needs no proxied user, so an existing one in the container
                        // is scheduled for removal; with none there is nothing to do.
                        if (!NullOrEmpty.nullOrEmpty(proxiedGatewayUser)) {
                            installType = "remove.gateway";
                        }
                    } else {
                        throw new InstallerException(InstallCommandLineMessages.format("ERR_GATEWAY_USER_MISSING", "direct"));
                    }
                    break;

                case "disabled":
                    // Disabled mode removes an existing proxied user; with none recorded there is
                    // nothing to do.
                    if (!NullOrEmpty.nullOrEmpty(proxiedGatewayUser)) {
                        installType = "remove.gateway";
                    }
                    break;
            }
        /*
         *  plsql.gateway.mode was not set; gateway.configure.apex = true configures the APEX public user as proxied user.
         */
        } else {
            // Must be exactly "true"; other values, including "TRUE", leave the result at none.
            String configureApex = installParams.get("gateway.configure.apex");

            if ( "true".equals(configureApex) ) {

                // Nothing changes when APEX_PUBLIC_USER is already the proxied user and the
                // container's runtime user equals the requested runtime.user; only the proxied
                // mode is recorded.
                if ( "APEX_PUBLIC_USER".equals(proxiedGatewayUser) && !NullOrEmpty.nullOrEmpty(dbRuntimeUser) && dbRuntimeUser.equals(runtimeUser)) {
                    log.fine("The database proxied user APEX_PUBLIC_USER and the runtime user already exist.  No changes.");

                    if (NullOrEmpty.nullOrEmpty(gatewayUserMode)) {
                        gatewayMap.add("plsql.gateway.mode", "proxied");
                    }
                } else {

                    /*
                     * Configure APEX_PUBLIC_USER as the proxied gateway user when APEX is installed.
                     */
                    String apexRelease = conValues.get("container.apex.release");

                    if ( !NullOrEmpty.nullOrEmpty(apexRelease) ) {

                        String apexPublicUser = conValues.get("container.apex.user.public");

                        // Only when the container reports exactly APEX_PUBLIC_USER as its public
                        // user is that user chosen as the proxied user; otherwise the result stays
                        // at none.
                        if ("APEX_PUBLIC_USER".equals(apexPublicUser)) {
                            gatewayMap.add("gateway.user", "APEX_PUBLIC_USER");
                            gatewayMap.add("plsql.gateway.mode", "proxied");
                            installType = "configure.gateway";
                        }
                    }
                }
            } 
        }
	
        // Normalises "no change" so callers can test installer against "none".
        if ( installType == null ) {
            installType = "none";
        }
        // Every call in this class passes true, so the installer entry is always present in the
        // returned map.
        if (includeInstallType) {
            gatewayMap.add("installer", installType);
        }
        /*
         * Record actual db value for proxied user.
         */
        gatewayMap.add("proxied.gateway.user", proxiedGatewayUser);
        // proxied.gateway.user is added last in every case; the verify methods read it as the user
        // to remove for remove.gateway.
        return gatewayMap.build();
    }
    
    /**
     * Migration needs SYS in the root; the container list is built with pdb.open.asneeded forced
     * to true so closed PDBs can be read. Only the caller's values null, empty, "false" and "true"
     * are handled when building that temporary map.
     */
    private Map<String, String> processCDBMigrate(Connection conn, Map<String, String> installParams,
                                                  Map<String, String> dbInfo) throws Exception {
        boolean isRoot = Boolean.parseBoolean(dbInfo.get("key.isRoot"));
        String sessionUser = dbInfo.get("container.sessionUser"); 
        // Reached only from privUserInstallOrUpgrade when isRoot is true, so in practice the
        // session user decides between proceeding and the exception at the end.
        if ( sessionUser.equals("SYS") && isRoot ) {
            log.fine("Processing for CDB/PDB Migration. Login as SYS and container is Root");
            ImmutableMap.Builder<String,String> tmpConInfoMap = Immutables.<String,String>maps().builder();
            String origPdbOpenAsNeeded = installParams.get("pdb.open.asneeded");
            if ( NullOrEmpty.nullOrEmpty(origPdbOpenAsNeeded) ) {
                tmpConInfoMap.add(installParams).add("pdb.open.asneeded", "true");
            } else if ( "false".equals(origPdbOpenAsNeeded) ) {
                // Copies every key except pdb.open.asneeded so that the forced "true" value is the
                // only entry for that key.
                for (String key : installParams.keySet()) {
                    if ("pdb.open.asneeded".equals(key)) {
                        continue;
                    }
                    String value = installParams.get(key);
                    tmpConInfoMap.add(key, value);
                }
                tmpConInfoMap.add("pdb.open.asneeded", "true");
            } else if ( "true".equals(origPdbOpenAsNeeded) ) {
                tmpConInfoMap.add(installParams);
            }
            Map<String, Map<String, String>> containerInfoMap = 
                getContainersToProcess(conn, tmpConInfoMap.build(), "cdb.migrate"); 

            Map<String, String> schemaParams = null;
            ImmutableMap.Builder<String,String> schemaInfoMap = Immutables.<String,String>maps().builder();
            if ( !NullOrEmpty.nullOrEmpty(containerInfoMap) ) {
                String runtimeUser = getRuntimeUser(installParams);
                // The ORDS version query also opens PDBs as needed, independent of the caller's
                // options.
                Map<String,String> pdbOptions = Immutables.<String,String>maps().builder()
                    .add("pdb.open.asneeded", "true").build();
                Map<String, Map<String, String>> containers = 
                    containersORDSVersion(conn, containerInfoMap, pdbOptions, sessionUser, runtimeUser);

                // An empty result after a non-empty container list means nothing can be migrated,
                // which is an error rather than a skip.
                if (NullOrEmpty.nullOrEmpty(containers)) {
                    throw new InstallerException(SetupMessages.format(SetupMessages.getString("ERR_MIGRATE_CONTAINER_LIST_EMPTY")));
                }
                
                // The decision is based on the root's values: a root without ORDS cannot be
                // migrated, and a version conflict stops the run before any container is
                // processed.
                Map<String, String> conValues = containers.get("CDB$ROOT");
                String ordsStatus = conValues.get("container.install.type");
                String schemaVersion = conValues.get("container.schema.version");
                String productVersion = installParams.get("product.version");
                if (isInstall(schemaVersion, ordsStatus)) {
                    throw new InstallerException(SetupMessages.format(SetupMessages.getString("ERR_CANNOT_MIGRATE_CDB_MISSING")));                    
                } else if (isInvalidProductVersion (schemaVersion, productVersion)) {
                    throw new InstallerException(SetupMessages.format("ERR_MISMATCH_VERSIONS",
                                                                      productVersion, schemaVersion));
                } else {
                    // isRoot is true here, so verifyMigrateCDB prints the summary and may prompt.
                    schemaParams = verifyMigrateCDB(conn, installParams, containers, isRoot);
                }
            } else {
                // As in the CDB route, an empty container list is logged and turned into
                // installer=skip without an exception.
                log.severe(SetupMessages.getString("ERR_CONTAINER_LIST_EMPTY"));
                schemaParams = Immutables.<String,String>maps().builder()
                                    .add(installParams)
                                    .add("installer", "skip").build();
            }
            return schemaInfoMap.add(schemaParams).build();
        } else {
            throw new InstallerException("CDB/PDB Migration requires user to login as SYS AS SYSDBA");
        }
    }
    
    /**
     * Collects the containers to install and the PL/SQL gateway configurations to apply.
     * Containers with errors or an existing ORDS installation stop the install.
     */
    private Map<String, String> verifyInstall(Connection conn, Map<String, String> installParams,
                                              Map<String, Map<String, String>> containers, boolean isRoot) throws Exception {
        ImmutableMap.Builder<String,String> conMap = Immutables.<String,String>maps().builder().add(installParams);
        boolean isCommonSchema = false;
        if ( isRoot) { 
            conMap.add("cdb.root", "true");
            String dbVersion = getFullDBVersion(conn);
            //12.1.0.1 uses a common schema
            if (dbVersion.startsWith("12.1.0.1.")) {
                conMap.add("cdb.common.schema", "true");
                isCommonSchema=true;
            }
        }
        
        // With a local proxy user the root container gets no install message line, and the summary
        // uses CDB_INSTALL_LOCAL_USERS.
        boolean isLocalProxyUser = "true".equals(installParams.get("local.proxy.user"));
	
        StringBuilder errMsg = new StringBuilder();
        StringBuilder installMsg = new StringBuilder();
        StringBuilder conInfo = new StringBuilder();
        StringBuilder conTbs = new StringBuilder();
        StringBuilder gatewayInfo = new StringBuilder();
        StringBuilder gatewayApexInfo = new StringBuilder();
        StringBuilder gatewayProxiedInfo = new StringBuilder();
        List<String> appContainers = new ArrayList<String>();
        String dbType = null;
        String dbName = null;
        String apexRelease = null;
        String apexPubUser = null;
        String dbProduct = null;
        String dbVersion = null;
        String installStatus = null;

        // The map's iteration order sets the order of entries in containers.info, gateway.info and
        // the printed summary.
        for (String containerName : containers.keySet()) {
            Map<String, String> values = containers.get(containerName);
            String conId = values.get("container.id");
            String version = values.get("container.schema.version");
            String mode = values.get("container.mode");
            String restricted = values.get("container.restricted");
            String conErrorMsg = values.get("container.error.msg");
            dbType = values.get("container.db.type");
            // dbName is cleared for each container and set only for a non-root install, so after
            // the loop it holds the last container's name or null.
            dbName = null;
            installStatus = values.get("container.install.type");
            String permDefTbs = values.get("perm.tablespace.default");
            String tempDefTbs = values.get("temp.tablespace.default");
            String sysAuxTbs = values.get("container.def.perm.tbs");

            log.fine("verifyInstall, containerName = " + containerName + " conId: " + conId + " version = " + version + 
                     " mode = " + mode + " restricted = " + restricted + " installStatus = " + 
                     installStatus + " conErrorMsg = " + conErrorMsg + " dbType = " + dbType + 
                     " apexRelease=" + values.get("container.apex.release") + 
                     " apexPubUser=" + values.get("container.apex.user.public") + 
                     " proxiedUser=" + values.get("container.gateway.user"));  
            // A container with an error is not classified, but it still passes through the gateway
            // check below, which sits outside this if-else.
            if (!NullOrEmpty.nullOrEmpty(conErrorMsg)) {
                errMsg.append(conErrorMsg).append("\n");
            } else {
                // Application containers are set aside and reported through checkAppContainers
                // instead of being installed.
                if (isApplicationContainer(values)) {
                    appContainers.add(containerName);
                } else if (isInstall(version, installStatus)) {
                    // Entries are joined with "|" only between them; two installable containers
                    // give two formatted entries separated by one pipe.
                    if (conInfo.length() > 0) {
                        conInfo.append("|");
                    }
                    conInfo.append(formatContainerInfo(containerName, "install", version));

                    if (conTbs.length() > 0 ) conTbs.append("|");
                    conTbs.append(formatTablespaceInfo(containerName, conId, permDefTbs, tempDefTbs, sysAuxTbs));

                    if (isRoot) {
                        // With a local proxy user, CDB$ROOT still gets its install entry in
                        // conInfo, but no summary line is written for it.
                        if (isLocalProxyUser && "CDB$ROOT".equals(containerName)) {
                            //continue for local proxy user, not to add msg
                        } else {
                            installMsg.append(getContainerInstallMsg(containerName, 
                                                                     installParams.get("product.version"),
                                                                     !isCommonSchema)).append(" ")
                                                             .append(getContainerModeMsg(mode, restricted)).append("\n");
                        }
                    }
                    else {
                        // Outside the root the summary is just the container name, which is also
                        // kept as dbName for the PDB check and the db.name entry.
                        installMsg.append(containerName);
                        dbName = containerName;
                    }
                } else if (isOrdsInstalled(version, installStatus)) {
                    // An existing ORDS installation in any container adds an error line, which
                    // turns the whole run into a skip.
                    errMsg.append(SetupMessages.format("CON_PDB_MSG", containerName,
                                                       SetupMessages.format("CON_ORDS_EXISTS", version)))
                        .append("\n");
                }
            }
            
            //for configure gateway use, supplement to installMsg and adding to gatewayInfo
            if( !"CDB$ROOT".equals(containerName) ) {
                // The gateway check runs for every container except CDB$ROOT, including those with
                // errors and application containers.
                Map<String,String> gatewayConfigureMap = checkGatewayConfigureType(installParams, values, true);
                if ( gatewayConfigureMap != null && !gatewayConfigureMap.isEmpty() ) {
                    if (!"none".equals(gatewayConfigureMap.get("installer")) ) {
                        String gwConfigType = gatewayConfigureMap.get("installer");
                        String gwUser = null;
                        String gwMode = null;
                        //checking source: gatewayConfigureMap or install parameters
                        if ("configure.gateway".equals(gwConfigType)) {
                            // For configure.gateway the user is the one chosen by the check (set
                            // only on the APEX path) or else the requested gateway.user; for
                            // remove.gateway it is the container's current proxied user.
                            gwUser = ( gatewayConfigureMap.get("gateway.user") != null ) ?    
                                          gatewayConfigureMap.get("gateway.user") :
                                          installParams.get("gateway.user");
                        } else {
                            gwUser = gatewayConfigureMap.get("proxied.gateway.user");
                        }
                        // The mode likewise prefers the check's value and is lower-cased before
                        // going into gateway.info.
                        gwMode = ( gatewayConfigureMap.get("plsql.gateway.mode") != null ) ? 
                                        gatewayConfigureMap.get("plsql.gateway.mode") :
                                        installParams.get("plsql.gateway.mode");  
                        if (gwMode != null) gwMode = gwMode.toLowerCase();
		    	    
                        if ( gatewayInfo.length() > 0 ) {
                            gatewayInfo.append("|");
                        }		    	    
                        gatewayInfo.append(formatContainerInfo(containerName, gwConfigType, gwUser, gwMode));
			            
		    	    // At the root each gateway change gets its own summary line, using the
		    	    // configure or remove message key.
		    	    if (isRoot) {
		    		String msgKey =  "configure.gateway".equals(gwConfigType) ?
		    				                 "CON_CONFIGURE" : "CON_REMOVE_CONFIGURED_USER";
                        installMsg.append(getContainerConfigureMsg(containerName, gwUser,
                                                                   installParams.get("product.version"),
                                                                   msgKey)).append(" ")
                                                          .append(getContainerModeMsg(mode, restricted)).append("\n");
                    } else {
                        installMsg.append(containerName);
                        // conMap already holds installParams, so proxied is added only when the
                        // caller gave no plsql.gateway.mode and the check chose APEX_PUBLIC_USER.
                        if ( "proxied".equals(gatewayConfigureMap.get("plsql.gateway.mode")) &&
                             "APEX_PUBLIC_USER".equals(gatewayConfigureMap.get("gateway.user"))
                             && !conMap.containsKey("plsql.gateway.mode") ) { 
                            conMap.add("plsql.gateway.mode", "proxied");
                        }
                    }
    				} else if ( "disabled".equals(gatewayConfigureMap.get("plsql.gateway.mode")) && 
    				             "APEX_PUBLIC_USER".equals(installParams.get("gateway.user")) ) {
    					// When APEX_PUBLIC_USER was requested but the check disabled the gateway,
    					// the mode is removed first so the builder holds a single disabled value.
    					conMap.remove("plsql.gateway.mode");
                conMap.add("plsql.gateway.mode", "disabled");
    				} else { 
                // Otherwise the container's existing proxied user, when there is one, is recorded
                // for later processing.
                String proxiedUser = values.get("container.gateway.user");
    					if(proxiedUser != null) {
    						conMap.add("proxied.gateway.user", proxiedUser);
                        }
                }
            }
            }
                        
            // Product and version come from the first container that reports them.
            if ( dbProduct == null && values.get("container.db.product") != null ) {
                dbProduct = values.get("container.db.product");
            }
            if ( dbVersion == null && values.get("container.db.version") != null ) {
                dbVersion = values.get("container.db.version");
            }
            // APEX release and public user are taken together from the first container that has
            // both, so they always describe the same container.
            if ( apexRelease == null && !NullOrEmpty.nullOrEmpty(values.get("container.apex.release")) &&
                 apexPubUser == null && !NullOrEmpty.nullOrEmpty(values.get("container.apex.user.public") )) {
                apexRelease = values.get("container.apex.release");
                apexPubUser = values.get("container.apex.user.public");
            }
        }
	
        // Errors lead to a skip, printed through the console, with no exception; verifyUpgrade
        // throws instead.
        if (errMsg.length() > 0) {
            conMap.add("installer", "skip");
            console.println(SetupMessages.from("ERR_CDB_INSTALL_PDB_EXISTS", errMsg.toString()));
        } else { 
            if ( conInfo.length() > 0 || gatewayInfo.length() >0 || gatewayApexInfo.length() > 0 || gatewayProxiedInfo.length() > 0){
            	log.fine("conInfo :" + conInfo.toString() + "\n" +
            			     "conTbs :" + conTbs.toString() + "\n" +
            			     "gatewayInfo :" + gatewayInfo.toString() + "\n" +
            			     "gatewayApexInfo :" + gatewayApexInfo.toString() + "\n" +
            			     "gatewayProxiedInfo :" + gatewayProxiedInfo.toString() + "\n");

                // For a non-root PDB, allowToProcessORDSInPDB may forbid the install and return
                // installer=skip early; a failure of that check is logged at fine level and
                // treated as allowed.
                if (!isRoot && dbType.equals("PDB")) {
                    try {
                        if (!allowToProcessORDSInPDB(conn, dbName, installParams.get("product.version"),
                                                     "install")) {
                            conMap.add("installer",
                                       "skip");
                            log.info(SetupMessages.format("ERR_ROOT_CONTAINS_ORDS", installMsg.toString()));
                            return conMap.build();
                        }
                    } catch (Exception e) {
                        log.fine(SetupMessages.format("ERR_CHECK_ORDS_CDBROOT",
                                                      e.getLocalizedMessage()));
                    }
                }
                boolean install = true;
                // At the root the summary is printed and application containers are reported; only
                // an interactive run is asked to confirm, so a silent run proceeds with
                // install=true.
                if (isRoot && (conInfo.length() > 0 || gatewayInfo.length() > 0)) {
                    String msgKey = null;
                    if ( isLocalProxyUser ) {
                        msgKey = "CDB_INSTALL_LOCAL_USERS";
                    } else {
                        msgKey = isCommonSchema ? "CDB_INSTALL_COMMON_OBJS": "CDB_INSTALL_COMMON_USERS";
                    }
                    this.console.println(SetupMessages.from(msgKey, installMsg.toString()));
                    checkAppContainers(appContainers, "install");
                    if (InstallUtils.isInteractiveMode(installParams)) {
                        install = requestToContinue("cdb.install");
                    }
                }
                    
                if (install) {
                    // rest.services.ords.add defaults to true only when the caller has not set it.
                    if (!installParams.containsKey("rest.services.ords.add")) {
                        conMap.add("rest.services.ords.add", "true");
                    }
                    if ( isRoot ) {
                        conMap.add("installer", "cdb.install");                        
                    } else {
                        conMap.add("installer", "install");   
                        conMap.add("db.name", dbName);
                    }

                    // Tablespace choices are gathered by TablespaceSetup for the containers listed
                    // in conInfo.
                    Map<String, String> tablespaceMap = TablespaceSetup.builder(this.console, log)
                        .containersInfo(conInfo.toString())
                        .containers(containers).build().retrieveTablespaceParameters(conn, installParams);
                    conMap.add(tablespaceMap);
                    conMap.add("containers.info", conInfo.toString());
                    // An install starts with no schema version, so an empty value is recorded.
                    conMap.add("schema.version", "");
                    conMap.add("db.product", dbProduct);
                    conMap.add("db.version", dbVersion);
                    conMap.add("users.type", installStatus);
                    conMap.add("apex.release", apexRelease);
                    conMap.add("user.name.apex.publicuser", apexPubUser);
		                conMap.add("gateway.info", gatewayInfo.toString());
		                conMap.add("containers.info.tablespaces", conTbs.toString());
                } else {
                    conMap.add("installer", "skip");
                }
            } else {
		            // Nothing to install but application containers present is treated as an error
		            // after they are reported; with neither, the run is skipped.
		            if (appContainers.size() > 0) {
                    checkAppContainers(appContainers, "install");
                    throw new InstallerException(SetupMessages.get("APP_CON_DOC_INSTALL_UPGRADE"));
                } else {
                    conMap.add("installer", "skip");
                }
            }
        }

        return conMap.build();
    }
    
    /**
     * Collects the containers to install or upgrade and the PL/SQL gateway configurations to apply.
     */
    private final Map<String, String> verifyUpgrade(Connection conn, Map<String, String> installParams,
                                              Map<String, Map<String, String>> containers, boolean isRoot) throws Exception {
        
        StringBuilder errMsg = new StringBuilder();
        StringBuilder upgradeMsg = new StringBuilder();
        StringBuilder conInfo = new StringBuilder();
        StringBuilder gatewayInfo = new StringBuilder();
        List<String> appContainers = new ArrayList<String>();

        ImmutableMap.Builder<String,String> conMap = Immutables.<String,String>maps().builder().add(installParams);
        if( isRoot ) {
            conMap.add("cdb.root", "true");
        }
        
        String productVersion = installParams.get("product.version");
        String schemaVersion = null;
        String installStatus = null;
        String dbType = null;
        String dbName = null;
        String apexRelease = null;
        String apexPubUser = null;
        String dbProduct = null;
        String dbVersion = null;
        // The counts choose the prompt. For example, two PDBs needing install and nothing else
        // gives pdbInstallCount=2, upgradeCount=0 and an install prompt; one gateway change raises
        // upgradeCount to 1 and switches to the upgrade prompt.
        int pdbInstallCount = 0;
        int upgradeCount = 0;
        for (String containerName : containers.keySet()) {
            Map<String, String> values = containers.get(containerName);
            String mode = values.get("container.mode");
            String restricted = values.get("container.restricted");
            String conErrorMsg = values.get("container.error.msg");
            // Selects the root or PDB prefix for a version-mismatch error line.
            String conKey = containerName.equals("CDB$ROOT") ? "CON_ROOT_MSG" : "CON_PDB_MSG";
            schemaVersion = values.get("container.schema.version");
            installStatus = values.get("container.install.type");
            dbType = values.get("container.db.type");
            // Set for every container, so after the loop dbName, schemaVersion, installStatus and
            // dbType hold the last container's values.
            dbName = containerName;
            log.fine("verifyUpgrade - containerName = " + containerName + " version = " + values.get("container.schema.version") + 
                     " mode = " + mode + " restricted = " + restricted + " installStatus = " + 
                     installStatus + " conErrorMsg = " + conErrorMsg + " dbType = " + dbType + 
                     " apexRelease=" + values.get("container.apex.release") + 
                     " apexPubUser=" + values.get("container.apex.user.public") + 
                     " proxiedUser=" + values.get("container.gateway.user"));
            if (!NullOrEmpty.nullOrEmpty(conErrorMsg)) {
                errMsg.append(conErrorMsg).append("\n");
            } else {
                if (isApplicationContainer(values)) {
                    appContainers.add(containerName);                    
                 } else {  
                    // At the root a COMMON_USER root, or any root with a local proxy user, is left
                    // out of the work list.
                    if ("CDB$ROOT".equals(containerName) && 
                        ("COMMON_USER".equals(installStatus) || "true".equals(installParams.get("local.proxy.user")))) {
                        //continue for COMMON_USER or local proxy user root
		    } else if (isInstall(schemaVersion, installStatus)) {
                        if (conInfo.length() > 0) {
                           conInfo.append("|");
                        }
                        conInfo.append(formatContainerInfo(containerName, 
                                                           "install", 
                                                           schemaVersion));
                        // Only PDBs seen from the root are counted and described; a non-root
                        // install only adds its conInfo entry.
                        if (isRoot && dbType.equals("PDB")) {
                            pdbInstallCount++;                            
                            upgradeMsg.append(getContainerInstallMsg(containerName, productVersion, false))
                                      .append(getContainerModeMsg(mode, restricted)).append("\n");
                        }
                    } else if (isUpgrade(schemaVersion, productVersion)) {
                        if (conInfo.length() > 0) {
                            conInfo.append("|");
                        }
                        conInfo.append(formatContainerInfo(containerName, 
                                                           "upgrade", 
                                                           schemaVersion));
                        // Each schema upgrade counts toward upgradeCount, which affects the prompt
                        // choice and nothing else.
                        upgradeCount++;
                        if (isRoot) {
                            upgradeMsg.append(getContainerUpgradeMsg(containerName, 
                                                                     productVersion, 
                                                                     schemaVersion))
                                      .append(" ").append(getContainerModeMsg(mode, restricted)).append("\n");
                        } else {
                            upgradeMsg.append(containerName);
                        }
                    } else if (isInvalidProductVersion(schemaVersion, productVersion)) {
                        // A conflicting version adds an error line, which later aborts the whole
                        // upgrade.
                        errMsg.append(SetupMessages.format(conKey, containerName, 
                                        SetupMessages.format("ERR_PDB_MISMATCH_VERSION", productVersion, schemaVersion)))
                              .append("\n");
                    }
                }
            }
            
            //for configure gateway use, supplement to upgradeMsg and adding to gatewayInfo
            if( !"CDB$ROOT".equals(containerName) ) {
                Map<String,String> gatewayConfigureMap = checkGatewayConfigureType(installParams, values, true);
                if ( gatewayConfigureMap != null && !gatewayConfigureMap.isEmpty() ) {
                    if (!"none".equals(gatewayConfigureMap.get("installer")) ) { 
                        String gwConfigType = gatewayConfigureMap.get("installer");
                        String gwUser = null; 
                        String gwMode = null; 
                        //checking source: gatewayConfigureMap or install parameters
                        if ("configure.gateway".equals(gwConfigType)) {
                            gwUser = ( gatewayConfigureMap.get("gateway.user") != null ) ?    
                                          gatewayConfigureMap.get("gateway.user") :
                                          installParams.get("gateway.user");
                        } else {
                            gwUser = gatewayConfigureMap.get("proxied.gateway.user");
                        }
                        gwMode = ( gatewayConfigureMap.get("plsql.gateway.mode") != null ) ? 
                                        gatewayConfigureMap.get("plsql.gateway.mode") :
                                        installParams.get("plsql.gateway.mode");  
                        if (gwMode != null) gwMode = gwMode.toLowerCase();
                        if ( gatewayInfo.length() > 0 ) {
                            gatewayInfo.append("|");
                        }
                        gatewayInfo.append(formatContainerInfo(containerName, gwConfigType, gwUser, gwMode));  
                        // Gateway changes also count as upgrades, so a run with only gateway work
                        // gets the upgrade prompt.
                        upgradeCount++;
			  
                        if (isRoot) {
                            String msgKey = "configure.gateway".equals(gwConfigType) ?
					                                "CON_CONFIGURE" : "CON_REMOVE_CONFIGURED_USER";
			                upgradeMsg.append(getContainerConfigureMsg(containerName, gwUser,
									                                   productVersion, msgKey))
			                          .append(" ").append(getContainerModeMsg(mode, restricted)).append("\n");
                        } else {
			                upgradeMsg.append(containerName);
			                // Same rule as verifyInstall: proxied is recorded only when the caller
			                // gave no mode and the check chose APEX_PUBLIC_USER.
			                if ( "proxied".equalsIgnoreCase(gatewayConfigureMap.get("plsql.gateway.mode")) &&
			                     "APEX_PUBLIC_USER".equals(gatewayConfigureMap.get("gateway.user"))
			                     && !conMap.containsKey("plsql.gateway.mode") ) {
			                     conMap.add("plsql.gateway.mode", "proxied");  
                        	}
                        }    
    	    }
    	    else if ( "disabled".equalsIgnoreCase(gatewayConfigureMap.get("plsql.gateway.mode")) &&
      		"APEX_PUBLIC_USER".equals(installParams.get("gateway.user")) ) {
    		    // Removing first keeps one disabled value for plsql.gateway.mode in the builder.
    		    conMap.remove("plsql.gateway.mode");
                    conMap.add("plsql.gateway.mode", "disabled");
    	    } 
    	    else {    String proxiedUser = values.get("container.gateway.user");
    	        	      if(proxiedUser != null) { 
    	        		       conMap.add("proxied.gateway.user", proxiedUser);
    	        	      }
                        //keep the pl/sql gateway mode for later processing
    	        	     String gwMode = gatewayConfigureMap.get("plsql.gateway.mode");
    		    if ( gwMode != null ) conMap.add("plsql.gateway.mode", gwMode);
    	    }
                }
            }
            
            if ( dbProduct == null && values.get("container.db.product") != null ) {
                dbProduct = values.get("container.db.product");
            }
            if ( dbVersion == null && values.get("container.db.version") != null ) {
                dbVersion = values.get("container.db.version");
            }
            if ( apexRelease == null && !NullOrEmpty.nullOrEmpty(values.get("container.apex.release")) &&
                 apexPubUser == null && !NullOrEmpty.nullOrEmpty(values.get("container.apex.user.public") )) {
                apexRelease = values.get("container.apex.release");
                apexPubUser = values.get("container.apex.user.public");
            }
        }
    
        // All collected errors are raised together as one exception message, one line per
        // container.
        if (errMsg.length() > 0) {
            conMap.add("installer", "skip");
            throw new InstallerException(errMsg.toString());
        } else {
            if(conInfo.length() > 0 || gatewayInfo.length() > 0 ) {
                log.fine("verifyUpgrade - conInfo :" + conInfo.toString());
        		

                // Same non-root PDB check as verifyInstall: a refusal returns installer=skip early
                // and a failure of the check is only logged.
                if (!isRoot && dbType.equals("PDB")) {
                    try {
                        if (!allowToProcessORDSInPDB(conn, dbName, installParams.get("product.version"),
                                                     "upgrade")) {
                            conMap.add("installer",
                                              "skip");
                            log.info(SetupMessages.format("ERR_UPGRADE_ROOT_CONTAINS_ORDS",
                                                          upgradeMsg.toString()));
                            return conMap.build();
                        }
				    } catch (Exception e) {
                        log.fine(SetupMessages.format("ERR_CHECK_ORDS_CDBROOT",
                                                      e.getLocalizedMessage()));
				    }
                }
				
                boolean upgrade = true;
                // The root summary is always printed; confirmation is asked only in interactive
                // mode.
                if (isRoot) {
                    this.console.println(SetupMessages.from("CDB_UPGRADE_COMMON_OBJS",
                                                            upgradeMsg.toString()));
					
                    checkAppContainers(appContainers, "upgrade");					
                    if (InstallUtils.isInteractiveMode(installParams)) {
                        String installType = null;
                        if (pdbInstallCount > 0 && upgradeCount == 0) {
                            installType = "cdb.install";
                        } else {
                            installType = "cdb.upgrade";
                        }
                        upgrade = requestToContinue(installType);
                    }
                }

                if (upgrade) {
                    // The root records cdb.upgrade with an empty schema version; a non-root run
                    // records upgrade with the last container's schema version and name.
                    if (isRoot) {
                        conMap.add("installer", "cdb.upgrade");
                        conMap.add("schema.version", "");
                    } else {
                        conMap.add("installer", "upgrade");
                        conMap.add("schema.version", schemaVersion);
                        conMap.add("db.name", dbName);
                    }
                    // Tablespace choices are needed only when some PDB gets a fresh install and
                    // the database defaults were not requested.
                    if(pdbInstallCount > 0 && !TablespaceSetup.useDbDefaultTablespaces(installParams)) {
                        Map<String, String> tabMap = TablespaceSetup.builder(this.console, log)
                                                        .containersInfo(conInfo.toString())
                                                        .containers(containers).build().retrieveTablespaceParameters(conn, installParams);
                        conMap.add(tabMap);
                    }
                    conMap.add("containers.info", conInfo.toString());
                    conMap.add("gateway.info", gatewayInfo.toString());
                    conMap.add("db.product", dbProduct);
                    conMap.add("db.version", dbVersion);
                    conMap.add("users.type", installStatus);
                    conMap.add("apex.release", apexRelease);
                    conMap.add("user.name.apex.publicuser", apexPubUser);
                } else {
                    conMap.add("installer", "skip");
                }
            } else {
                // With no work, application containers are still reported, the verified message is
                // printed, and installer=none is returned.
                if (appContainers.size() > 0) {
                    checkAppContainers(appContainers, "upgrade");
                } 
                this.console.println(SetupMessages.from("VERIFY_SCHEMA_COMPLETED",
                                                    installParams.get("product.version")));
                conMap.add("installer", "none");
            }
        }
        return conMap.build();
    }
    
    /**
     * Classifies each container for migration: a version matching by sameVersionJuilianDay is
     * uninstalled or exported, others are installed or upgraded, and conflicts collect errors.
     * Errors and a declined prompt both throw. Its only caller passes isRoot true, where the
     * installer becomes cdb.migrate.
     */
    private Map<String, String> verifyMigrateCDB(Connection conn, Map<String, String> installParams,
                                                 Map<String, Map<String, String>> containers, boolean isRoot) throws Exception {

        StringBuilder errMsg = new StringBuilder();
        StringBuilder migrateMsg = new StringBuilder();
        StringBuilder conInfo = new StringBuilder();
        StringBuilder conTbs = new StringBuilder();

        String productVersion = installParams.get("product.version");
        String schemaVersion = null;
        String installStatus = null;
        String dbProduct = null;
        String dbVersion = null;

        ImmutableMap.Builder<String,String> conMap = Immutables.<String,String>maps().builder().add(installParams);
        for (String containerName : containers.keySet()) {
            Map<String, String> values = containers.get(containerName);
            String mode = values.get("container.mode");
            String restricted = values.get("container.restricted");
            String conErrorMsg = values.get("container.error.msg");
            String conKey = containerName.equals("CDB$ROOT") ? "CON_ROOT_MSG" : "CON_PDB_MSG";

            // The schema's default and temporary tablespaces go into container.schema.tablespaces
            // for each container on the work list.
            String schemaDefTbs = values.get("container.tablespace.schema.default");
            String schemaTempTbs = values.get("container.tablespace.schema.temporary");

            schemaVersion = values.get("container.schema.version");
            installStatus = values.get("container.install.type");

            if (!NullOrEmpty.nullOrEmpty(conErrorMsg)) {
                errMsg.append(conErrorMsg).append("\n");
            } else if (sameVersionJuilianDay(productVersion, schemaVersion)) {
                if (conInfo.length() > 0) {
                   conInfo.append("|");
                }
                // CDB$ROOT and PDB$SEED get uninstall; every other container gets export.snapshot.
                if ( !containerName.equals("CDB$ROOT") && !containerName.equals("PDB$SEED") ) {
                    conInfo.append(formatContainerInfo(containerName, "export.snapshot", schemaVersion));
                } else {
                    conInfo.append(formatContainerInfo(containerName, "uninstall", schemaVersion)); 
                }
                if (conTbs.length() > 0) {
                    conTbs.append("|");
                }
                // The three-argument formatContainerInfo records the container with its default
                // and temporary schema tablespaces, joined by "|" like conInfo.
                conTbs.append(formatContainerInfo(containerName, schemaDefTbs, schemaTempTbs));
                
                migrateMsg.append(getContainerMsg("CON_MIGRATE_CDB", containerName, 
                                                  productVersion)).append(" ")
                          .append(getContainerModeMsg(mode, restricted)).append("\n");
                // check if ORDS is installed or not.
            } else if (isInstall(schemaVersion, installStatus)) {
                if (conInfo.length() > 0) {
                    conInfo.append("|");
                }
                conInfo.append(formatContainerInfo(containerName, "install", schemaVersion));

                if (conTbs.length() > 0) {
                    conTbs.append("|");
                }
                conTbs.append(formatContainerInfo(containerName, schemaDefTbs, schemaTempTbs));
                
                // The root's line always uses the migration message, even when it needs an install
                // or upgrade.
                if (containerName.equals("CDB$ROOT")) {
                    migrateMsg.append(getContainerMsg("CON_MIGRATE_CDB", containerName, 
                                                      productVersion)).append(" ")
                                                .append(getContainerModeMsg(mode, restricted)).append("\n");
                } else {
                    migrateMsg.append(getContainerInstallMsg(containerName, productVersion, false))
                              .append(getContainerModeMsg(mode, restricted)).append("\n");
                }
                
            } else if (isUpgrade(schemaVersion, productVersion)) {
            
                if (conInfo.length() > 0) {
                    conInfo.append("|");
                }
                conInfo.append(formatContainerInfo(containerName, "upgrade", schemaVersion));

                if (conTbs.length() > 0) {
                    conTbs.append("|");
                }
                conTbs.append(formatContainerInfo(containerName, schemaDefTbs, schemaTempTbs));

                if (containerName.equals("CDB$ROOT")) {
                    migrateMsg.append(getContainerMsg("CON_MIGRATE_CDB", containerName, 
                                                      productVersion)).append(" ")
                                                .append(getContainerModeMsg(mode, restricted)).append("\n");
                } else {
                    migrateMsg.append(getContainerUpgradeMigrateMsg(containerName, productVersion, schemaVersion))
                              .append(" ").append(getContainerModeMsg(mode, restricted)).append("\n");
                }
            } else if (isInvalidProductVersion(schemaVersion, productVersion)) {
                errMsg.append(SetupMessages.format(conKey, containerName, 
                                                   SetupMessages.format("ERR_PDB_MISMATCH_VERSION", productVersion, schemaVersion)))
                    .append("\n");
            }
            if ( dbProduct == null && values.get("container.db.product") != null ) {
                dbProduct = values.get("container.db.product");
            }
            if ( dbVersion == null && values.get("container.db.version") != null ) {
                dbVersion = values.get("container.db.version");
            }
        }
        
        // Errors are wrapped in ERR_CDB_INSTALL_PDB_EXISTS and thrown, so no partial migration is
        // returned.
        if (errMsg.length() > 0) {
            throw new InstallerException(SetupMessages.format("ERR_CDB_INSTALL_PDB_EXISTS", errMsg.toString()));            
        } else {
            if(conInfo.length() > 0) {
                log.fine("conInfo :" + conInfo.toString());
                String msg = null;
                boolean migrate = true;
                
                if(isRoot) {
                    msg = SetupMessages.format("CDB_UPGRADE_COMMON_OBJS", migrateMsg.toString());
                    // The message is already formatted, so it is wrapped as not translatable
                    // before printing.
                    this.console.println(Translatables.notTranslatable(msg));
                    // At the root the confirmation is requested only when the run is
                    // interactive.
                    if (InstallUtils.isInteractiveMode(installParams)) {
                        migrate = requestToContinue("cdb.migrate");
                    }
                }
                
                // Declining the migration throws ERR_MIGRATE_REQUIRED with the product version,
                // rather than returning a skip.
                if(!migrate){
                    throw new InstallerException(SetupMessages.format("ERR_MIGRATE_REQUIRED", installParams.get("product.version")));
                }

                conMap.add("containers.info", conInfo.toString());
                conMap.add("container.schema.tablespaces", conTbs.toString());
                conMap.add("db.product", dbProduct);
                conMap.add("db.version", dbVersion);
                if ( isRoot ) {
                    conMap.add("installer", "cdb.migrate");
                    conMap.add("schema.version", "");
                }
            } else {
                // With nothing to migrate a non-root run is skipped; at the root no installer
                // entry is added here.
                if (!isRoot) {
                    conMap.add("installer", "skip");
                }
            }
            
        }
        return conMap.build();
    }
    
    /**
     * COMMON_USER counts as installed regardless of version; the three schema statuses count only
     * with a non-empty version. For example, localUser.localSchema with an empty version gives
     * false.
     */
    private boolean isOrdsInstalled(String version, String installStatus) {
        return installStatus.equals("COMMON_USER") || !NullOrEmpty.nullOrEmpty(version) && (installStatus.equals("commonUser.commonSchema") ||
                                                                                          installStatus.equals("commonUser.localSchema") ||
                                                                                          installStatus.equals("localUser.localSchema") );
    }

    /**
     * PDBs get CON_PDB_MSG wrapping CON_INSTALL; the root gets CON_ROOT_MSG, and with the
     * common-users option its text becomes CON_CREATE_COMMON_USERS instead. verifyInstall passes
     * true unless the schema is common; the other callers pass false.
     */
    private String getContainerInstallMsg(String name, String prodVer, boolean isCdbCommonUsersOption) {
        String conKeyMsg = "CON_PDB_MSG";
        String msg = SetupMessages.format("CON_INSTALL", prodVer);
        
        if(name.equals("CDB$ROOT")) {
            conKeyMsg = "CON_ROOT_MSG"; 
            if(isCdbCommonUsersOption) {
                msg = SetupMessages.getString("CON_CREATE_COMMON_USERS");
            }
        }
        return SetupMessages.format(conKeyMsg, name, msg); 
    }


    /*
     * Formats the message for configuring or removing the gateway user of a container.
     */
    private String getContainerConfigureMsg(String name, String gatewayUser, String prodVer, String msgKey) {
        // The caller's key (CON_CONFIGURE or CON_REMOVE_CONFIGURED_USER) is formatted with the
        // gateway user and product version, then wrapped in the root or PDB prefix.
        String conKeyMsg = "CON_PDB_MSG";
        String msg = SetupMessages.format(msgKey, gatewayUser, prodVer);
        
        if(name.equals("CDB$ROOT")) {
            conKeyMsg = "CON_ROOT_MSG";
        }
        return SetupMessages.format(conKeyMsg, name, msg); 
    }
    
    /*
     * Formats the message for upgrading the ORDS schema of a container.
     */
    private String getContainerUpgradeMsg(String name, String prodVer, String schemaVer) {
        String conKeyMsg = "CON_PDB_MSG";
        // Arguments are schema version first, then product version, matching CON_UPGRADE's
        // placeholders.
        String msg = SetupMessages.format("CON_UPGRADE", schemaVer, prodVer);

        if(name.equals("CDB$ROOT")) {
            conKeyMsg = "CON_ROOT_MSG";
        }
        return SetupMessages.format(conKeyMsg, name, msg); 
    }

    /**
     * Same shape as getContainerUpgradeMsg but uses the migration text CON_UPG_MIGRATE_CDB, for
     * PDBs upgraded during a CDB migration.
     */
    private String getContainerUpgradeMigrateMsg(String name, String prodVer, String schemaVer) {
        String conKeyMsg = "CON_PDB_MSG";
        String msg = SetupMessages.format("CON_UPG_MIGRATE_CDB", schemaVer, prodVer);
        
        if(name.equals("CDB$ROOT")) {
            conKeyMsg = "CON_ROOT_MSG";
        }
        return SetupMessages.format(conKeyMsg, name, msg); 
    }
    
    /**
     * Request user to confirm to continue CDB install, upgrade, or migrate.
     * 
     * Returns true when the user chooses to continue, otherwise false.
     */
    private boolean requestToContinue(String installType) throws Exception {
        // Every call in this class passes cdb.install, cdb.upgrade or cdb.migrate, so one of the
        // three prompts below is always built.
        Prompt continuePrompt = null;

        if ("cdb.install".equals(installType)) {
            continuePrompt =
                    Prompt.builder().headingInstruction(InstallCommandLineMessages.from("PROMPT_CON_INSTALL"))
	                         .addOption(InstallCommandLineMessages.from("PROMPT_CON_INSTALL_YES"))
	                         .addOption(InstallCommandLineMessages.from("PROMPT_CON_INSTALL_NO")).build();
	    } else if ("cdb.upgrade".equals(installType)) {
            continuePrompt =
                    Prompt.builder().headingInstruction(InstallCommandLineMessages.from("PROMPT_CON_UPGRADE"))
	                         .addOption(InstallCommandLineMessages.from("PROMPT_CON_UPGRADE_YES"))
	                         .addOption(InstallCommandLineMessages.from("PROMPT_CON_UPGRADE_NO")).build();
	    } else if ("cdb.migrate".equals(installType)) {
            continuePrompt =
                    Prompt.builder().headingInstruction(InstallCommandLineMessages.from("PROMPT_CON_MIGRATE"))
	                       .addOption(InstallCommandLineMessages.from("PROMPT_CON_MIGRATE_YES"))
	                       .addOption(InstallCommandLineMessages.from("PROMPT_CON_MIGRATE_NO")).build();
	    }
        // Only the answer equal to CHOICE_CONTINUE continues; any other input declines.
        String choice = continuePrompt.prompt(console);
	    if (CHOICE_CONTINUE.equals(choice)) {
            return true;
	    }
	    return false;
    }
    
    /**
     * The only way to get an instance: returns a Builder holding the console and log for build.
     */
    public static Builder builder(CommandConsole console, Log log) throws IOException {
        return new Builder(console, log);
    }
    
    /**
     * Carries the console and log into the private constructor; it holds no other options.
     */
    public static class Builder {
        private final CommandConsole console;
        private final Log log;
        
        Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }
        
        public InstallUpgradeSetup build() {
            return new InstallUpgradeSetup(this.console, this.log);
        }
    }

}
