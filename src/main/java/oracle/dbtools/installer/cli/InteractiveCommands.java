package oracle.dbtools.installer.cli;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.install.LocalConfigStructure;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.cli.install.InteractiveAdb;
import oracle.dbtools.installer.cli.install.InteractiveInstall;
import oracle.dbtools.installer.cli.install.InteractiveRepair;
import oracle.dbtools.installer.cli.uninstall.InteractiveUninstall;
import oracle.dbtools.installer.plugin.SDWProvider;
import oracle.dbtools.installer.plugin.StandalonePromptsProvider;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Interactive prompts and values for the installer.
 */
public class InteractiveCommands {

    /** CommandLine console */
    private final CommandConsole console;

    /** install-related options */
    private final Map<String, String> cmdOptions;

    /** installType */
    private final InstallType installType;

    /** logging */
    private final Log log;

    /** SDWProvider **/
    private final SDWProvider sdwProvider;

    /** Standalone ConsolePrompter **/
    private final StandalonePromptsProvider standalonePromptsProvider;

    /**
     * Constructor
     * 
     * @param console
     *            console
     * @param log
     *            log
     * @param sdwProvider
     *            sdwProvider
     * @param standalonePromptsProvider
     *            standalonePromptsProvider
     * @param cmdOptions
     *            cmdOptions
     * @param installType
     *            installType
     */
    public InteractiveCommands(CommandConsole console, Log log, SDWProvider sdwProvider, StandalonePromptsProvider standalonePromptsProvider, Map<String, String> cmdOptions,
            InstallType installType) {
        // cmdOptions is stored by reference, so later changes the caller makes to that map are
        // seen by installerPrompts. Nothing is null-checked here. The public builder only rejects
        // a null console.
        this.console = console;
        this.log = log;
        this.sdwProvider = sdwProvider;
        this.standalonePromptsProvider = standalonePromptsProvider;
        this.cmdOptions = cmdOptions;
        this.installType = installType;
    }

    /**
     * Get prompt values for install/download operation
     * 
     * @return prompt values
     * @throws Exception
     *             exception
     */
    public Map<String, String> installerPrompts() throws Exception {
        Map<String, String> result = Maps.empty();
        try {
            // print info if config does not exist
            configPathMessage(log, cmdOptions);

            // A null installType throws NullPointerException here. Builder.build() does not
            // default it, so installType(...) must be called first. A type with no case returns
            // the empty result map.
            switch (this.installType) {
            case INSTALL:
                // Only the INSTALL flow receives sdwProvider and standalonePromptsProvider. The
                // other flows are built from the console and log alone.
                InteractiveInstall interactiveInstall = InteractiveInstall.builder(this.console, this.log, this.sdwProvider,this.standalonePromptsProvider).cmdOptions(this.cmdOptions)
                        .installType(this.installType).build();
                result = interactiveInstall.installPrompts();
                break;
            case INSTALL_ADB:
                InteractiveAdb interactiveAdb = InteractiveAdb.builder(this.console, this.log).cmdOptions(this.cmdOptions).installType(this.installType).build();
                result = interactiveAdb.adbPrompts();
                break;
            case INSTALL_REPAIR:
                InteractiveRepair interactiveRepair = InteractiveRepair.builder(this.console, this.log).cmdOptions(this.cmdOptions)
                        .installType(this.installType).build();
                result = interactiveRepair.repairPrompts();
                break;
            case UNINSTALL:
                InteractiveUninstall interactiveUninstall = InteractiveUninstall.builder(this.console, this.log).cmdOptions(this.cmdOptions)
                        .installType(this.installType).build();
                result = interactiveUninstall.uninstallPrompts();
                break;
            default:
                break;
            }

        } catch (Exception e) {
            throw e;
        }

        return result;
    }

    /**
     * prints path of the config folder
     * 
     * @param log
     *            logging
     * @param cmdOptions
     *            cmdOptions
     */
    private void configPathMessage(Log log, Map<String, String> cmdOptions) {
        String configFolder = cmdOptions.get(InstallOptions.CONFIG);
        // normalize() runs before toAbsolutePath(), so a relative path is resolved against the
        // working directory. For example, "conf/../cfg" becomes "cfg" and then "<working
        // dir>/cfg". The absolute form is what gets checked and logged.
        Path configPath = Paths.get(configFolder).normalize().toAbsolutePath();
        boolean configured = LocalConfigStructure.isConfigured(configPath);
        // An unconfigured folder only produces an info message. It does not stop the prompts,
        // which go on to collect values for a new configuration.
        if (!configured) {
            log.info(InstallCommandLineMessages.format("INFO_CONFIG_NOT_EXIST", configPath.toString()));
        }
    }

    /**
     * Constructs and returns a Builder object
     * 
     * @param console
     *            console
     * @param log
     *            logging
     * @param sdwProvider
     *            sdwProvider
     * @param standalonePromptsProvider
     *            standalonePromptsProvider
     * @return Builder object
     * @throws IOException
     *             on error
     */
    public static Builder builder(CommandConsole console, Log log, SDWProvider sdwProvider, StandalonePromptsProvider standalonePromptsProvider) throws IOException {
        // A missing console fails early with an IOException, because every prompt flow reads from
        // it. log and the two providers are not checked.
        if (console == null) {
            throw new IOException(InstallCommandLineMessages.get("ERR_CONSOLE_MISSING"));
        }
        return new Builder(console, log, sdwProvider, standalonePromptsProvider);
    }

    /**
     * A Builder class for building a InteractiveCommands object.
     * 
     * @see InteractiveCommands#builder(CommandConsole, Log, SDWProvider, StandalonePromptsProvider)
     */
    public static class Builder {
        /** CommandLine console */
        private final CommandConsole console;
        /** logging */
        private final Log log;
        /** SDWProvider **/
        private final SDWProvider sdwProvider;
        /** StandalonePromptsProvider */
        private final StandalonePromptsProvider standalonePromptsProvider;

        /** install-related options */
        private Map<String, String> cmdOptions;
        /** installType */
        private InstallType installType;

        /**
         * Constructor.
         * 
         * @param console
         *            command line console
         * @param log
         *            logging
         * @param sdwProvider
         *            sdwProvider
         * @param standalonePromptsProvider
         *            standalonePromptsProvider
         */
        Builder(CommandConsole console, Log log, SDWProvider sdwProvider, StandalonePromptsProvider standalonePromptsProvider) {
            // Only the console is guaranteed non-null at this point. The builder entry point
            // enforces that before calling this constructor.
            this.console = console;
            this.log = log;
            this.standalonePromptsProvider = standalonePromptsProvider;
            this.sdwProvider = sdwProvider;
        }

        /**
         * Build InteractiveCommands object.
         * 
         * @return InteractiveCommands object
         */
        public InteractiveCommands build() {
            // A missing options map is replaced with an empty one, so InteractiveCommands never
            // holds null. An empty map still has no config entry, however, and installerPrompts
            // then fails in configPathMessage.
            if (this.cmdOptions == null) {
                this.cmdOptions = Maps.empty();
            }
            // installType is passed through unchecked and may still be null here.
            return new InteractiveCommands(console, log, this.sdwProvider, this.standalonePromptsProvider, cmdOptions, this.installType);
        }

        /**
         * Add install-related options. These options are used in prompt message generation.
         * 
         * @param cmdOptions
         *            option values
         * @return Builder object
         */
        public Builder cmdOptions(Map<String, String> cmdOptions) {
            // The map is kept as given, not copied, and a later call replaces it. Passing null
            // here is allowed because build() substitutes an empty map.
            this.cmdOptions = cmdOptions;
            return this;
        }

        /**
         * Add install type.
         * 
         * @param installType
         *            install type
         * @return Builder object
         */
        public Builder installType(InstallType installType) {
            // A later call overwrites an earlier one. The value chooses which prompt flow
            // installerPrompts runs.
            this.installType = installType;
            return this;
        }
    }
}
