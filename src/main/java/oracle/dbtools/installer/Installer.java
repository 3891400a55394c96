package oracle.dbtools.installer;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.installer.config.SetupMessages;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Entry point for installing ORDS into the database.
 *
 */
public class Installer
{

    /**
     * Installer values in this set go to InstallerCDB, but only if NONCDB_PROCESSING did not match
     * first and the change-password rule did not already route the request to InstallerPDB.
     */
    private final static Set<String> CDB_PROCESSING = Immutables.sets().<String> builder()
            // @formatter:off                            
            .add(Iterables.iterable(
                    "cdb.install",
                    "cdb.upgrade",
                    "cdb.uninstall",
                    "cdb.validate",
                    "cdb.migrate"
                    ))
            .build();
            // @formatter:on

    private final static Set<String> NONCDB_PROCESSING = Immutables.sets().<String> builder()
            // @formatter:off 
            .add(Iterables.iterable("install",
                    "upgrade",
                    "uninstall",
                    "validate",
                    "configure.gateway",
                    "remove.gateway",
                    "adb"
                    ))
            .build();
            // @formatter:on

    Installer(Log log, Map<String, String> params) throws Exception
    {

        // Constructing an Installer runs the whole operation. Any failure reaches the caller as an
        // exception from the constructor or from Builder.build().
        installerProcess(log, params);

    }

    /**
     * Process the installer parameters.
     * 
     * @param log
     * @param params
     * @throws InstallerException
     */
    private void installerProcess(Log log, Map<String, String> params) throws Exception
    {
        // A null or empty map is rejected before any other check.
        if (NullOrEmpty.nullOrEmpty(params)) {
            throw new InstallerException(InstallerMessages.getString("ERRORMISSINGPARAMS"));
        }

        // Determine the process type
        String installer = params.get("installer");

        // Skip disabling the pdb lockdown if pdb.disable.lockdown
        // is true or if the installer is in adb mode
        boolean skipDisableLockdown = skipPdbDisableLockDown(params);

        try {
            // A missing or empty installer value does nothing and raises no error, even when
            // change.password is true.
            if (!NullOrEmpty.nullOrEmpty(installer)) {
                // The non-CDB test comes first. So any installer value, including a cdb.* one,
                // goes to InstallerPDB when change.password is true and cdb.root is not.
                if (NONCDB_PROCESSING.contains(installer) || checkChangePasswords(params)) {
                    InstallerPDB.builder(log, installer, skipDisableLockdown).logFolder(params.get("log.folder")).build().processNonCDB(params);
                } else if (CDB_PROCESSING.contains(installer) || checkCDBChangePasswords(params)) {
                    InstallerCDB.builder(log, installer, skipDisableLockdown).logFolder(params.get("log.folder")).build().processCDB(params);
                } else if ("none".equals(installer)) {

                    // "none" only logs the schema version. "skip" and any unrecognised value fall
                    // through with no action and no error.
                    log.info(SetupMessages.format("SCHEMA_VERSION", params.get("product.name"), params.get("product.version")));
                } else if ("skip".equals(installer)) {
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Check if the flag cdb.root is set and if the change.password flag is set.
     * 
     * @param params
     * @return if cdb.root and change.password is true
     */
    private boolean checkCDBChangePasswords(Map<String, String> params)
    {
        // Boolean.valueOf is true only for "true" in any case. A missing key counts as false.
        return (Boolean.valueOf(params.get("cdb.root")) && Boolean.valueOf(params.get("change.password")));
    }

    /**
     * Check if the cdb.root flag is false and if the change.password flag is true.
     * 
     * @param params
     * @return true if cdb.root is false and change.password is true
     */
    private boolean checkChangePasswords(Map<String, String> params)
    {
        // A missing cdb.root counts as false, so change.password alone selects the non-CDB path.
        return (!Boolean.valueOf(params.get("cdb.root")) && Boolean.valueOf(params.get("change.password")));
    }

    /**
     * Check if we skip disabling the pdb lockdown:
     * if the pdb.disable.lockdown flag is true or if the installer is
     * in adb mode.
     * @param params
     * @return true of false
     */
    private boolean skipPdbDisableLockDown(Map<String, String> params)
    {
        // The "adb" match is exact and case-sensitive. This also decides the skip value that
        // InstallerCDB receives.
        boolean skipDisableLockdown = Boolean.valueOf(params.get("pdb.disable.lockdown"))
                || "adb".equals(params.get("installer"));
        return skipDisableLockdown;
    }

    /**
     * The Builder class for constructing an Installer.
     */
    public static class Builder
    {
        private final Log log;
        private final Map<String, String> params;

        /**
         * Create a Builder object with the Map of the supplied parameters and the log object.
         * 
         */
        Builder(Log log, Map<String, String> params)
        {
            this.log = log;
            this.params = params;
        }

        /**
         * Initialize the Builder.
         * @return  The Installer based on the configured builder
         * @throws Exception
         */
        public Installer build() throws Exception
        {
            // Building runs the installer immediately. Each call to build() repeats the whole
            // operation.
            return new Installer(log, params);
        }

    }

    /**
     * Get a new builder for the Installer.
     * @param log
     * @param params
     * @return
     * @throws IOException
     */
    public static Builder builder(Log log, Map<String, String> params) throws IOException
    {
        return new Builder(log, params);

    }
}
