/*
 * Supplies install settings either by prompting on the console or from the command-line options
 * alone, and describes and validates the install options. Both modes wrap the system console and
 * the Secrets instance in a CommandConsole. The interactive mode hands it to InteractiveCommands,
 * together with the SDW and standalone prompt providers, while the silent mode hands it to
 * InstallNonInteractive. Each mode returns that collaborator's settings map.
 */
package oracle.dbtools.installer.cli;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.api.InstallationProvider;
import oracle.dbtools.installer.plugin.SDWProvider;
import oracle.dbtools.installer.plugin.StandalonePromptsProvider;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Priority(1000)
public class Install implements InstallationProvider {
    private final Log log;
    private final CommandLineLog commandLineLog;
    private final SystemState system;
    private final SDWProvider sdwProvider;
    private final StandalonePromptsProvider standalonePromptsProvider;

    @Inject
    Install(Log log, CommandLineLog commandLineLog, SystemState system,
            StandalonePromptsProvider standalonePromptsProvider,
            SDWProvider sdwProvider) {
        this.log = log;
        this.commandLineLog = commandLineLog;
        this.system = system;
        this.standalonePromptsProvider = standalonePromptsProvider;
        this.sdwProvider = sdwProvider;

    }

    @Override
    public Map<String, String> prompts(InstallType installType, Map<String, String> cmdOptions) throws Exception {
        // This overload prompts for nothing and returns an empty map; prompting happens only in
        // the overload that also receives settings.
        return Maps.empty();
    }

    @Override
    public Map<String, String> prompts(InstallType installType, Map<String, String> cmdOptions,
            Map<String, ConfigurationSetting> settings) throws Exception {
        CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());

        // The settings map is not passed to the builder; only cmdOptions and installType shape the
        // prompts.
        return InteractiveCommands.builder(console, commandLineLog, sdwProvider, standalonePromptsProvider)
                .cmdOptions(cmdOptions).installType(installType).build().installerPrompts();

    }

    @Override
    public Map<String, String> nonInteractive(InstallType installType, Map<String, String> cmdOptions)
            throws Exception {

        CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());

        // Even without prompting, the silent path is given a console built the same way as the
        // interactive one.
        InstallNonInteractive silentProcess = InstallNonInteractive.builder(console, commandLineLog)
                .cmdOptions(cmdOptions).installType(installType).build();

        return silentProcess.installerNonInteractive();

    }

    @Override
    public void getCommandLineOptions(InstallType installType, CommandLineInterface.Definition definition) {
        // get installer options in command line definition format
        InstallOptions install = InstallOptions.builder(installType).build();
        // Adds the options for this install type into the caller's definition, which is changed in
        // place.
        install.getOptions(definition);

    }

    @Override
    public Set<String> getOptions() {

        // get installer java map options
        return InstallOptions.OPTIONS;
    }

    @Override
    public boolean validOptions(Map<String, String> cmdLineOptions) throws Exception {

        // No options at all count as valid, so ValidateOptions runs only when at least one option
        // was given.
        if (cmdLineOptions.isEmpty()) {
            return true;
        }
        ValidateOptions validateOptions = ValidateOptions.builder(commandLineLog).options(cmdLineOptions).build();
        return validateOptions.isValidOptions();
    }

}
