/*
 * Collects the settings an uninstall needs through console prompts and returns them as one
 * immutable map. uninstallPrompts asks in a fixed order: configuration location, database pool,
 * connection details, administrator credentials, schema parameters and then a log folder, and each
 * step's answers feed later ones. A configuration is loaded only when the configuration folder
 * exists and the user picked a pool instead of choosing to enter a connection. When loaded, it
 * supplies the connection details without prompting. Instances come from builder, which rejects a
 * null console and puts an empty map in place of null options.
 */
package oracle.dbtools.installer.cli.uninstall;

import java.io.IOException;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.InstallCommandLineMessages;
import oracle.dbtools.installer.cli.install.BaseInteractive;
import oracle.dbtools.installer.cli.install.InteractiveConnectionDetails;
import oracle.dbtools.installer.cli.install.InteractiveDatabasePools;
import oracle.dbtools.installer.cli.install.InteractiveUserDetails;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;

public class InteractiveUninstall extends BaseInteractive {
    private final CommandConsole console;
    private final Log log;
    /**
     * Never null when built through Builder, which supplies an empty map instead.
     */
    private final Map<String,String> cmdOptions;
    /**
     * Passed unchanged to every prompt helper; it stays null unless the builder set it.
     */
    private final InstallType installType;

    public InteractiveUninstall(CommandConsole console, Log log, Map<String,String> cmdOptions,
                                InstallType installType) {
        this.console = console;
        this.log = log;
        this.cmdOptions = cmdOptions;
        this.installType = installType;
    }

    /**
     * Order matters: the pool prompt needs the config location, and the connection and user
     * prompts need the configuration chosen from it. The result holds the config location, pool,
     * schema and log folder answers. The administrator connection and user answers are not
     * included.
     */
    public Map<String, String> uninstallPrompts() throws Exception {
        // Show the main title
        showTitle();
        ImmutableMap.Builder<String,String> uninstallMap = Immutables.maps().builder();

        // Stays null when the user chose to specify the connection or the folder status is
        // anything other than folder.exists.
        Configuration conf = null;

        // Prompt for config location
        Map<String,String> configLocMap = configLocationOption(log, cmdOptions, false);

        // Prompt for database pool name
        Map<String,String> dbPoolMap = InteractiveDatabasePools.builder(console,log)
                .cmdOptions(cmdOptions)
                .installType(installType)
                .build()
                .promptDbPool(configLocMap.get("config"), true, false);
        // The pool prompt signals the choice to type connection details by including this key; its
        // value is not read.
        boolean specifyConnOnly = dbPoolMap.containsKey("specify.connection");
        if (specifyConnOnly) {
            log.fine("Chose to specify the connection only");
        } else if ("folder.exists".equals(configLocMap.get("folder.status"))) {
            String configLoc = configLocMap.get("config");
            String dbPool = dbPoolMap.get("db-pool");
            conf = getConfiguration(this.log, configLoc, dbPool);
        }
        uninstallMap.add(configLocMap).add(dbPoolMap);

        // Prompt for connection string
        Map<String,String> adminConnInfoMap = null;
        // In the else branch conf is always null, so the connection prompt runs without a
        // configuration.
        if (!specifyConnOnly && conf != null) {
            adminConnInfoMap = InteractiveConnectionDetails.getConnectionInfo(conf);
        } else {
            adminConnInfoMap = InteractiveConnectionDetails.builder(console, log)
                    .cmdOptions(cmdOptions)
                    .configuration(conf)
                    .installType(installType)
                    .build()
                    .connectionDetails();
        }

        // Prompt for username/password
        InteractiveUserDetails userInfo = InteractiveUserDetails.builder(console,log)
                .cmdOptions(cmdOptions)
                .configuration(conf)
                .installType(installType)
                .build();
        Map<String,String> adminUserMap = userInfo.promptAdminUser(adminConnInfoMap, false);
        // Connection info and admin credentials are merged only so the schema step can see both.
        Map<String,String> adminInfoMap = Immutables.maps().builder().add(adminConnInfoMap).add(adminUserMap).build();

        // Prompt for schema name and advanced password options
        Map<String,String> schemaParams = getSchemaParameters(this.console, this.log, this.cmdOptions, this.installType, adminInfoMap);
        uninstallMap.add(schemaParams);
        // A skip answer ends the flow early, so no log folder is asked for and the result has no
        // log folder entries.
        if ("skip".equals(schemaParams.get("installer"))) {
            return uninstallMap.build();
        }

        // Prompt for log folder location
        Map<String,String> logFolderMap = logFolderOption(log, cmdOptions);
        return uninstallMap.add(logFolderMap).build();
    }

    private void showTitle() throws IOException {
        console.println(InstallCommandLineMessages.from("PROMPT_UNINSTALL_TITLE", Version.INSTANCE.getProductName()));
    }

    /**
     * Fails with IOException before any prompt when console is null; a null log is not checked.
     */
    public static Builder builder(CommandConsole console, Log log) throws IOException {
        if (console == null) {
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console,log);
    }

    public static class Builder {
        private final CommandConsole console;
        private final Log log;
        private Map<String,String> cmdOptions;
        private InstallType installType;

        Builder(CommandConsole console, Log log) {
            this.console = console;
            this.log = log;
        }

        public InteractiveUninstall build() {
            if (cmdOptions == null) {
                cmdOptions = Maps.empty();
            }
            return new InteractiveUninstall(console, log, cmdOptions, installType);
        }

        public Builder cmdOptions(Map<String,String> cmdOptions) {
            this.cmdOptions = cmdOptions;
            return this;
        }
        public Builder installType(InstallType installType) {
            this.installType = installType;
            return this;
        }
    };

}
