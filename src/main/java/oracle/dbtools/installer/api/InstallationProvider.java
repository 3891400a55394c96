package oracle.dbtools.installer.api;

import java.util.Map;
import java.util.Set;

import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;

/**
 * A part of the program that takes part in the installer commands: it declares its command line
 * options, checks them, and gathers its settings by prompting or from the options alone. Every
 * {@code @Provides} implementation is found by the installer commands, keyed by its class name.
 */
public interface InstallationProvider {

    /**
     * Prompts for this provider's settings.
     *
     * @param installType the kind of work
     * @param cmdOptions  the options given on the command line, by name
     * @return the settings chosen, by name
     * @throws Exception if prompting fails
     */
    Map<String, String> prompts(InstallType installType, Map<String, String> cmdOptions) throws Exception;

    /**
     * Prompts for this provider's settings, knowing every configuration setting of the program.
     *
     * @param installType the kind of work
     * @param cmdOptions  the options given on the command line, by name
     * @param settings    the configuration settings of the program, by name
     * @return the settings chosen, by name
     * @throws Exception if prompting fails
     */
    Map<String, String> prompts(InstallType installType, Map<String, String> cmdOptions,
            Map<String, ConfigurationSetting> settings) throws Exception;

    /**
     * Works out this provider's settings from the command line options alone, without prompting.
     *
     * @param installType the kind of work
     * @param cmdOptions  the options given on the command line, by name
     * @return the settings, by name
     * @throws Exception if an option is missing or wrong
     */
    Map<String, String> nonInteractive(InstallType installType, Map<String, String> cmdOptions) throws Exception;

    /**
     * Adds this provider's options to the command line definition of the command.
     *
     * @param installType the kind of work
     * @param definition  the definition of the command being built
     */
    void getCommandLineOptions(InstallType installType, CommandLineInterface.Definition definition);

    /**
     * @return the names of every option this provider reads
     */
    Set<String> getOptions();

    /**
     * @param cmdLineOptions the options given on the command line, by name
     * @return true when this provider accepts the options
     * @throws Exception if an option is wrong
     */
    boolean validOptions(Map<String, String> cmdLineOptions) throws Exception;
}
