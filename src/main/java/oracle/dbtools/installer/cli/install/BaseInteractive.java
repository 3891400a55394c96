/*
 * Shared helpers for interactive install commands that turn command-line options into the setting
 * maps the installers consume. The config and log folder helpers pass the user's paths to
 * getFolder from BaseCLI and return immutable copies of the result. getSchemaParameters adds
 * product details, schema defaults and PDB options to the connection settings. It then gives the
 * combined map to the setup class that matches the install type, and that class produces the final
 * parameters.
 */
package oracle.dbtools.installer.cli.install;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Passwords;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.BaseCLI;
import oracle.dbtools.installer.container.AdbSetup;
import oracle.dbtools.installer.container.InstallUpgradeSetup;
import oracle.dbtools.installer.container.RepairSetup;
import oracle.dbtools.installer.container.UninstallSetup;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public abstract class BaseInteractive extends BaseCLI {

    /**
     * Passes createFolder through to getFolder under the key "config". The result is copied into
     * an immutable map, so callers cannot change it.
     */
    protected Map<String, String> configLocationOption(Log log, Map<String, String> cmdOptions, boolean createFolder) throws IOException {
        String configLoc = cmdOptions.get("config");
        Map<String, String> configMap = getFolder(log, configLoc, "config", createFolder);
        return Immutables.<String, String>maps().builder().add(configMap).build();
    }

    /**
     * An option that is present on the command line wins even when its value is empty. For
     * example, {db-port=""} returns "" rather than the configured port. The configuration is
     * consulted only when the key is absent, and null is returned when there is no configuration.
     */
    protected String getConnectionDefaultValue(Map<String, String> cmdOptions, Configuration conf, String optionKey, String settingKey) {
        String defaultValue = null;
        if (cmdOptions.containsKey(optionKey))
            defaultValue = cmdOptions.get(optionKey);
        else {
            if (conf != null) {
                defaultValue = conf.get(settingKey);
            }
        }
        return defaultValue;
    }

    /**
     * Settings from dbConnMap come first, followed by product details from Version, the fixed
     * metadata schema name, a password entry prefixed with "@", and install.mode set to
     * interactive.
     */
    protected Map<String, String> getSchemaParameters(CommandConsole console, Log log, Map<String, String> cmdOptions, InstallType installType, Map<String, String> dbConnMap)
            throws Exception {
        ImmutableMap.Builder<String, String> connMap = Immutables.<String, String>maps().builder().add(dbConnMap)
                .add("product.name", Version.INSTANCE.getProductName())
                .add("product.abbreviation", Version.INSTANCE.getProductAbbreviation())
                .add("product.version", Version.INSTANCE.getVersion())
                .add("schema.name", "ORDS_METADATA")
                .add("ords.schema.password", "@" + Passwords.goingOut("<<GENERATE>>"))
                .add("exclude.user.public", "false".toUpperCase())
                .add("install.mode", "install.interactive");

        //set pdb options;
        Map<String, String> pdbMap = pdbOptions(cmdOptions);
        // PDB options are added before any build call, so every setup class below receives them.
        connMap.add(pdbMap);

        Map<String, String> paramMap = null;
        // Each case builds the accumulated map at that point and delegates to its setup class. The
        // ADB case also passes false to adbParameters. Install types without a case get an empty
        // map.
        switch (installType) {
        case INSTALL:
            InstallUpgradeSetup setup = InstallUpgradeSetup.builder(console, log).build();
            paramMap = setup.autoInstallSchemaParameters(connMap.build());
            break;

        case INSTALL_ADB:
            AdbSetup adbSetup = AdbSetup.builder(console, log).build();
            paramMap = adbSetup.adbParameters(connMap.build(), false);
            break;
            
        case INSTALL_REPAIR:
            RepairSetup repairSetup = RepairSetup.builder(console, log).build();
            paramMap = repairSetup.repairParameters(connMap.build());
            break;
            
        case UNINSTALL:
            UninstallSetup uninstallSetup = UninstallSetup.builder(console, log).build();
            paramMap = uninstallSetup.uninstallParameters(connMap.build());
            break;
            
        default:
            paramMap = Maps.empty();
        }

        return paramMap;
    }
    

    /**
     * Returns an empty map when no log folder is given. Otherwise getFolder is called with
     * createFolder set to true, and the result is stored under "log.folder".
     */
    protected Map<String, String> logFolderOption(Log log, Map<String, String> cmdOptions) throws IOException {
        String logFolder = cmdOptions.get("log-folder");
        if (NullOrEmpty.nullOrEmpty(logFolder)) {
            return Maps.empty();
        }
        Map<String, String> logFolderMap = getFolder(log, logFolder, "log.folder", true);
        return Immutables.<String, String>maps().builder().add(logFolderMap).build();
    }



}
