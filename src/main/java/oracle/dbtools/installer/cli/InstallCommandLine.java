/*
 * Runs the install command and its repair and adb subcommands: a pre-scan of the raw arguments
 * picks an install type, a command-line definition is built for that type, and the parsed request
 * goes to a matching handler. The definition's options come from every discovered
 * InstallationProvider, keyed by class name in installProviders. Each handler collects the
 * specified options, checks them with every provider, then takes an interactive (prompting) or
 * silent path. Those paths combine provider output into one settings map. That map drives the
 * local configuration update, the database Installer, cleanup and, in some interactive paths, a
 * standalone server start.
 */
package oracle.dbtools.installer.cli;

import jakarta.inject.Inject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.stream.Collectors;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineInterface.Definition;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.CommandLineInterface.Request;
import oracle.dbtools.cmdline.CommandLineLog;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.Installer;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.api.InstallationProvider;
import oracle.dbtools.installer.migrate.InstallMigrate;
import oracle.dbtools.installer.plugin.StandaloneProvider;
import oracle.dbtools.installer.utils.InstallUtils;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.conf.ConfigurationSetting;
import oracle.dbtools.plugin.api.di.InstanceLocator;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.types.TypeQualifier;
import oracle.dbtools.plugin.api.types.TypeReflection;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Manages installation of ORDS schemas and REST configuration metadata.
 * 
 */
@Provides
@Command(
	name = InstallCommandLine.INSTALL_COMMAND,
	description = @TranslatableText(
		type = InstallCommandLineMessages.class,
		id = "INSTALL_DESCRIPTION"
	), processArgs = true
)
public class InstallCommandLine implements CommandProvider  {
	/**
	 * Configuration settings keyed by their qualifier name and kept sorted in a TreeMap; when two
	 * settings share a name, the first one found is kept.
	 */
	final Map<String, ConfigurationSetting> settings;
	/**
	 * Providers keyed by the fully qualified class name of each instance, so the Install provider
	 * is found with Install.class.getName(); the handlers' loops follow this map's iteration
	 * order.
	 */
	final Map<String, InstallationProvider> installProviders;
	private final Path defaultConfigFolder;
	private final Level level;
	private final Log log;
	private final CommandLineLog commandLineLog;
	private final LogSink sink;
    private final SystemState system;
    private final StandaloneProvider standaloneProvider;
    /**
     * Read once at construction from the system property "useOracleHome"; when true, interactive
     * install adds useOracleHome=true to its options and never starts the standalone server.
     */
    private final boolean beqUseOracleHome;
    
    @Inject
	InstallCommandLine (
			Log log,
			CommandLineLog commandLineLog,
			LogSink sink,
			Level level,
			SystemState system,	
			ConfigurationContext configurationContext,
			TypeReflections types,
			InstanceLocator instances, final StandaloneProvider standaloneProvider) {
		this.log = log;
		this.commandLineLog = commandLineLog;
		this.sink = sink;
		this.level = level;
        this.system = system;
        this.defaultConfigFolder = configurationContext.folder();
        // Must come after this.system is assigned, because bequeathUseOracleHomeExist reads the
        // property through system.
        this.beqUseOracleHome = bequeathUseOracleHomeExist();
       
        // getInstallProviders logs through this.log, so log has to be assigned before this call.
        this.installProviders = getInstallProviders(types, instances);
		Map<String,ConfigurationSetting> settings = types.singletons().qualifiedInstances(ConfigurationSetting.class)
			.stream()
			.collect(Collectors.toMap(q -> q.qualifier().name(), q -> q.get(), (setting1, setting2) -> setting1, TreeMap::new));
		   		
	    this.settings = settings;
        this.standaloneProvider = standaloneProvider;
	}
	
	@Override
	public int execute(Iterable<String> args) throws Exception {
		// Raw arguments are scanned before parsing so that the definition built below holds only
		// the options of the chosen subcommand; any argument exactly equal to "repair" or "adb"
		// counts.
		ShellCommand shell = ShellCommand.from(system);
		boolean repair = false;
		boolean adb = false;
		for (String arg : args) {
			log.fine("execute - Argument: " + arg);
			if (REPAIR_COMMAND.equals(arg)) {       
				repair = true;
			} else if (ADB_SUBCOMMAND.equals(arg)) {
			    adb = true;
			}
		}
		// Both markers together are rejected before any definition is built.
		if (repair && adb)
		    throw new IllegalArgumentException("Cannot have both arguments " + REPAIR_COMMAND + " and " + ADB_SUBCOMMAND + " for the ords install command.");
		
		// Example: args [install, adb] set only adb, giving INSTALL_ADB; args [install] give plain
		// INSTALL.
		InstallType installType = repair? InstallType.INSTALL_REPAIR : (adb ? InstallType.INSTALL_ADB : InstallType.INSTALL);
		CommandLineInterface installCLI = getInstallCLI(installType);
		// Three handlers are registered; the plain install handler hands off to the next one when
		// a subcommand is present, so repair and adb reach their own handlers.
		CommandLineInterface.Instance cli = installCLI
				.shell(shell)
				.onInvoke(INSTALL_COMMAND)
					.call(this::installUpgrade)
				.onInvoke(INSTALL_COMMAND, REPAIR_COMMAND)
					.call(this::repair)
				.onInvoke(INSTALL_COMMAND, ADB_SUBCOMMAND)
					.call(this::adb);
		
		// Handler exceptions come back inside the ExitStatus and status() rethrows them instead of
		// returning a code.
		ExitStatus status = cli.command(INSTALL_COMMAND)
				.execute(log, system, args);
		
		return status(status);
	}

	/**
	 * The exit code of a command, or the error of its handler rethrown as is.
	 */
	static int status(ExitStatus status) throws Exception {
		// An Exception is rethrown as its own type; any other throwable takes the Error cast.
		if ( status.error().isPresent()) {
			Throwable t = status.error().get();
			if (t instanceof Exception) {
	    		throw (Exception) t;
	    	}
			else {
				throw (Error) t;
			}
		}
		
		return status.status();
	}

	
	/**
	 * Installs ORDS configuration metadata.
	 * 
	 * @param request
	 * @return exit status
	 */
	private ExitStatus installUpgrade(Request request) {
		// Help wins over everything; a repair or adb argument is passed on with request.next();
		// otherwise checkArgsIsEmpty rejects leftover positional arguments.
		request.log().fine("installUpgrade command line: " + request.toString());
		if (request.isHelpOptionPresent()) {
			return request.usage();
		}
		else if (request.args().contains(REPAIR_COMMAND) || request.args().contains(ADB_SUBCOMMAND)) {
			return request.next();
		}
		else {
			request.checkArgsIsEmpty();
		}
		
		try { 
			// Options come from the union of all providers' option names, with "config" defaulted
			// to the default folder.
			Map<String, String> cmdLineOptions = getSpecifiedOptions(request);
			// Any single provider rejecting the options fails the whole command with
			// ERR_INVALID_OPTION.
			if (!validOptions(cmdLineOptions))
				throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION") );
			boolean interactive = isInteractive(request, cmdLineOptions);               
			if (interactive) {
			    // Only the interactive path adds useOracleHome; the silent path passes the
			    // command-line options unchanged.
			    ImmutableMap.Builder<String, String> allOptions = Immutables.maps().builder();
			    allOptions.add(cmdLineOptions);
			    if (this.beqUseOracleHome) {
			        allOptions.add("useOracleHome", "true");
			    }
			    Map<String, String> combinedOptions = allOptions.build();
				interactiveInstall(request, combinedOptions);
			}
			else {
			    silentInstall(request, cmdLineOptions);
			}
			
			return request.ok();
		}
		catch (Exception e)
		{
			// Every exception from either path becomes an error status, which execute later
			// rethrows through status().
			return request.error(e);
		}
	}   

	/**
	 * Only the Install provider is consulted here, and it prompts with the full settings map;
	 * other providers are not called on this path.
	 */
	private ExitStatus interactiveInstall(Request request, Map<String, String> installOptions) throws Exception {
		// Legacy configuration is migrated, when allowed, before any prompting, so the prompts see
		// the migrated folder.
		checkMigrateLegacyConfig(installOptions);
		InstallationProvider installProvider = installProviders.get(Install.class.getName());
		Map<String,String> installProviderSettings = installProvider.prompts(InstallType.INSTALL, installOptions, settings);			
		// Skipping the installer, or any value under "generate.script", ends the command with
		// success before configuration or database work.
		if ("skip".equals(installProviderSettings.get("installer"))
				|| installProviderSettings.containsKey("generate.script")) {
			return request.ok();
		}
		
		// The answers are combined with the command-line options so that later steps see both.
		Map<String,String> installSettings = getInstallDefaultValues(installOptions, installProviderSettings);
		InstallUtils.lookValues(log, installSettings, "Interactive install setting");
		// Both flags default to false when absent, because parseBoolean returns false for null;
		// db-only skips the configuration update, config-only skips the database install and
		// cleanup.
		boolean dbOnly = Boolean.parseBoolean(installSettings.get("db-only"));
		boolean configOnly = Boolean.parseBoolean(installSettings.get("config-only"));
		if (!dbOnly) {
			updateConfiguration(request, installSettings); 
		}
		if (!configOnly) {
		    Installer.builder(request.log(), installSettings).build(); 
		    cleanup(request, installSettings);
		}
		// The server starts only for a full install without the useOracleHome property, and only
		// when standalone.mode is exactly "true".
		if (!dbOnly && !configOnly && !this.beqUseOracleHome) {
    		boolean isStandaloneMode = installSettings.containsKey("standalone.mode") && "true".equals(installSettings.get("standalone.mode"));           
            if (isStandaloneMode) {
    		    startStandalone(installSettings);
            }
		}
		return request.ok();
	}   

	/**
	 * Silent install asks every provider in turn, without prompting, and pools all their outputs.
	 */
	private ExitStatus silentInstall(Request request, Map<String, String> installOptions) throws Exception {
		// Secrets are gathered first, from stdin or the console, and added to the defaults the
		// providers receive.
		Map<String, String> userMap = getUsersSecret(request, InstallType.INSTALL); 
		ImmutableMap.Builder<String, String> allOptions = Immutables.maps().builder().add(userMap);
		allOptions.add(installOptions);
		
		// Migration is checked with the command-line options only, not the secrets.
		checkMigrateLegacyConfig(installOptions);
		
        ImmutableMap.Builder<String, String> allSettings = Immutables.maps().builder();
        Map<String, String> defaultValues = allOptions.build();
		// Providers iterated before Install see the options and secrets; after Install runs,
		// defaultValues becomes the command-line options merged with Install's output, so
		// providers iterated later see that instead.
		for (String key : installProviders.keySet()) {
			InstallationProvider installProvider = installProviders.get(key);
			Map<String,String> installProviderSettings = installProvider.nonInteractive(InstallType.INSTALL, defaultValues);
			allSettings.add(installProviderSettings);
			if (!Install.class.getName().equals(key)) {
				continue;
			}
			
			// A skip or db-only="true" from Install stops the loop, so no remaining provider
			// contributes settings.
			if ("skip".equals(installProviderSettings.get("installer")) 
			      || "true".equals(installProviderSettings.get("db-only"))) {
			    break;
			}
			
			defaultValues = getInstallDefaultValues(installOptions, installProviderSettings);
		}
       
        // The skip check reads the builder before build, so nothing below runs once the installer
        // is skipped.
        if ("skip".equals(allSettings.get("installer"))) {
            return request.ok();
        }
        
	    ImmutableMap<String, String> installSettings = allSettings.build();
        request.log().fine("\n Silent install settings");
        for (String key : installSettings.keySet()) {
            // Values of keys ending in ".password" are masked in the log.
            String value = key.endsWith(".password") ? "******" :  installSettings.get(key);
            request.log().fine("Settings key=" + key + " value=" + value);
        }
        
	    // Same flag handling as the interactive path; neither flag means both configuration and
	    // database work run.
	    boolean dbOnly = Boolean.parseBoolean(installSettings.get("db-only"));
	    boolean configOnly = Boolean.parseBoolean(installSettings.get("config-only"));
	    if (!dbOnly) {
	        updateConfiguration(request, installSettings); 
	    }
	    if (!configOnly) {
	        Installer.builder(request.log(), installSettings).build(); 
	        cleanup(request, installSettings);
	    }
	    
        // Rather than starting a server, the silent path logs how to run serve against the chosen
        // config folder.
        request.log().info(InstallCommandLineMessages.getString("INFO_RUN_STANDALONE_1"));
        String configLoc = installSettings.get("config");
        request.log().info(request.shell("--config", configLoc, "serve"));
        request.log().info(InstallCommandLineMessages.getString("INFO_RUN_STANDALONE_3"));
	    
		return request.ok();
	}   
	
	/**
	 * The target folder is the "config" option, or the default configuration folder when absent;
	 * the legacy path is null when no legacy-config option was given.
	 */
	private void checkMigrateLegacyConfig(Map<String, String> installOptions) throws Exception {
		String configFolder = installOptions.get("config");
		Path configPath = (configFolder != null) ? Paths.get(configFolder): defaultConfigFolder;
		
		String legacyConfig = installOptions.get("legacy-config");
		Path legacyPath = (legacyConfig != null) ? Paths.get(legacyConfig): null;
		
		String legacyContext = installOptions.get("legacy-context");

		// Migration runs only when InstallMigrate allows it for these paths and the legacy
		// context.
		boolean migrate = InstallMigrate.isMigrateConfigAllowed(log, configPath, legacyPath, legacyContext, true, false);
		if (migrate) {
			InstallMigrate
			.builder(log, standaloneProvider)
			.config(configPath)
			.legacyConfig(legacyPath)
			.legacyContext(legacyContext)
			.checkConfigFolder(true)
			.using(settings)
			.build()
			.migrateLegacyConfigurations();
		}
	}

	/**
	 * Writes the configuration from the combined install settings through LocalConfigSetup; the
	 * request argument is not used here.
	 */
	private void updateConfiguration(Request request, Map<String, String> installSettings) throws Exception {
		LocalConfigSetup localConfig = new LocalConfigSetup (commandLineLog, settings, installSettings, standaloneProvider);
        localConfig.updateConfiguration();
	}

	/**
	 * Same option gathering and checks as install, but no subcommand hand-off, since repair is
	 * already the innermost command.
	 */
	private ExitStatus repair(Request request) {
		if (request.isHelpOptionPresent()) {
			return request.usage();
		}
		request.checkArgsIsEmpty();
		
		try { 
			Map<String, String> cmdLineOptions = getSpecifiedOptions(request);
			if (!validOptions(cmdLineOptions))
				throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION") );
			boolean interactive = isInteractive(request, cmdLineOptions);               
			if (interactive) {
				interactiveRepair(request, cmdLineOptions);
			}
			else {
				silentRepair(request, cmdLineOptions);
			}
			
			return request.ok();
		}
		catch (Exception e)
		{
			return request.error(e);
		}
	}

	/**
	 * Every provider prompts with INSTALL_REPAIR and all answers are pooled; repair does no
	 * migration, configuration update or cleanup, only the Installer run.
	 */
	private ExitStatus interactiveRepair(Request request, Map<String, String> installOptions) throws Exception {
        
        ImmutableMap.Builder<String, String> allSettings = Immutables.maps().builder();
		for (String key : installProviders.keySet()) {
			InstallationProvider installProvider = installProviders.get(key);
			Map<String,String> installProviderSettings = installProvider.prompts(InstallType.INSTALL_REPAIR, installOptions, settings);			
			allSettings.add(installProviderSettings);
		}
       
	    ImmutableMap<String, String> installSettings = allSettings.build();
        request.log().fine("\n Interactive repair settings");
        for (String key : installSettings.keySet()) {
            String value = key.endsWith(".password") ? "******" :  installSettings.get(key);
            request.log().fine("Settings key= " + key + " value= " + value);
        }
       
	    Installer.builder(request.log(), installSettings).build(); 
		return request.ok();
	}

	/**
	 * Silent repair bypasses the providers and derives its settings through InstallNonInteractive
	 * from the options and secrets.
	 */
	private ExitStatus silentRepair(Request request, Map<String, String> installOptions) throws Exception {
        Map<String, String> userMap = getUsersSecret(request, InstallType.INSTALL_REPAIR); 
        ImmutableMap.Builder<String, String> allOptions = Immutables.maps().builder()
          .add(installOptions)
          .add(userMap);
        // Uses the system console for any prompting InstallNonInteractive needs, independent of
        // the --password-stdin choice made in getUsersSecret.
        CommandConsole console = CommandConsole.using(Secrets.getInstance(), system.console());
        InstallNonInteractive installNonInteractive = InstallNonInteractive.builder(console, log)
          .cmdOptions(allOptions.build())
          .installType(InstallType.INSTALL_REPAIR)
          .build();
        Map<String, String> installSettings = installNonInteractive.repairCmdOptions();
        // A skip from the repair options ends with success and no Installer run.
        if ("skip".equals(installSettings.get("installer"))) {
            return request.ok();
        }
	    Installer.builder(request.log(), installSettings).build(); 
		return request.ok();
	}
	
	/**
	 * Same option gathering and interactive/silent choice as repair, routed to the ADB paths.
	 */
	private ExitStatus adb(Request request) {
	    if (request.isHelpOptionPresent()) {
	        return request.usage();
	    }
	    
	    request.checkArgsIsEmpty();
	    
	    try { 
	        Map<String, String> cmdLineOptions = getSpecifiedOptions(request);
	        if (!validOptions(cmdLineOptions))
	            throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION") );

            boolean interactive = isInteractive(request, cmdLineOptions);               
            if (interactive) {
                interactiveAdb(request, cmdLineOptions);
            }
            else {
                silentAdb(request, cmdLineOptions);
            }
            
            return request.ok();
	    }
	    catch (Exception e)
	    {
	        return request.error(e);
	    }
	}

	/**
	 * The loop mirrors silentInstall, but with prompting, and only a skip from Install stops it;
	 * ADB has no db-only exit.
	 */
	private ExitStatus interactiveAdb(Request request, Map<String, String> installOptions) throws Exception {
		checkMigrateLegacyConfig(installOptions);
		
		ImmutableMap.Builder<String, String> allSettings = Immutables.maps().builder();
		Map<String, String> defaultValues = installOptions;
		for (String key : installProviders.keySet()) {
			InstallationProvider installProvider = installProviders.get(key);
			// Only the Install provider prompts as INSTALL_ADB with the configuration settings;
			// other providers use the two-argument INSTALL prompts.
			Map<String,String> installProviderSettings = Install.class.getName().equals(key) 
					? installProvider.prompts(InstallType.INSTALL_ADB, defaultValues, settings)
					: installProvider.prompts(InstallType.INSTALL, defaultValues);
			allSettings.add(installProviderSettings);
			if (!Install.class.getName().equals(key)) {
				continue;
			}
			if ("skip".equals(installProviderSettings.get("installer"))) {
				break;
			}
			defaultValues = getInstallDefaultValues(installOptions, installProviderSettings);
		}

		// Checked on the builder before build, so a skipped installer leaves configuration
		// untouched.
		if ("skip".equals(allSettings.get("installer"))) {
			return request.ok();
		}
		ImmutableMap<String, String> installSettings = allSettings.build();
		request.log().fine("\n Interactive ADB settings");
		for (String key : installSettings.keySet()) {
			String value = key.endsWith(".password") ? "******" :  installSettings.get(key);
			request.log().fine("Settings key=" + key + " value=" + value);
		}

		// ADB always updates the configuration; there is no db-only or config-only branch here.
		updateConfiguration(request, installSettings); 

		String runtimeProcessType = installSettings.get("runtime.user.process.type");
		String gatewayProcessType = installSettings.get("gateway.user.process.type");
		// The Installer runs unless both process types are exactly "skip"; a missing key is null,
		// not "skip", so with runtime "skip" and gateway absent it still runs.
		if (!"skip".equals(runtimeProcessType) || !"skip".equals(gatewayProcessType)) {
		    Installer.builder(request.log(), installSettings).build(); 
		}
		// Unlike interactive install, this start is not gated on the useOracleHome property.
		boolean isStandaloneMode = installSettings.containsKey("standalone.mode") && "true".equals(installSettings.get("standalone.mode"));           
		if (isStandaloneMode) {
		    startStandalone(installSettings);
		}
		
		return request.ok();
	}
	
	
	/**
	 * Silent counterpart of interactiveAdb: providers are asked with INSTALL_ADB, secrets are
	 * included in the first defaults, and only an installer skip stops the loop.
	 */
	private ExitStatus silentAdb(Request request, Map<String, String> cmdLineOptions) throws Exception {
		Map<String, String> userMap = getUsersSecret(request, InstallType.INSTALL_ADB); 
		ImmutableMap.Builder<String, String> allOptions = Immutables.maps().builder().add(userMap);
		allOptions.add(cmdLineOptions);
		
		checkMigrateLegacyConfig(cmdLineOptions);
		
        ImmutableMap.Builder<String, String> allSettings = Immutables.maps().builder();
        Map<String, String> defaultValues = allOptions.build();
		for (String key : installProviders.keySet()) {
			InstallationProvider installProvider = installProviders.get(key);
			Map<String,String> installProviderSettings = installProvider.nonInteractive(InstallType.INSTALL_ADB, defaultValues);
			allSettings.add(installProviderSettings);
			if (!Install.class.getName().equals(key)) {
				continue;
			}
			
			if ("skip".equals(installProviderSettings.get("installer"))) {
			    break;
			}
			
			defaultValues = getInstallDefaultValues(cmdLineOptions, installProviderSettings);
		}
       
        if ("skip".equals(allSettings.get("installer"))) {
            return request.ok();
        }
        
	    ImmutableMap<String, String> installSettings = allSettings.build();
        request.log().fine("\n Silent install settings");
        for (String key : installSettings.keySet()) {
            String value = key.endsWith(".password") ? "******" :  installSettings.get(key);
            request.log().fine("Settings key=" + key + " value=" + value);
        }
        
	    // Configuration is written before the Installer, matching interactiveAdb.
	    updateConfiguration(request, installSettings); 

        String runtimeProcessType = installSettings.get("runtime.user.process.type");
        String gatewayProcessType = installSettings.get("gateway.user.process.type");
        // Same rule as interactiveAdb: the Installer is skipped only when both process types are
        // "skip".
        if (!"skip".equals(runtimeProcessType) || !"skip".equals(gatewayProcessType)) {
            Installer.builder(request.log(), installSettings).build(); 
        }
        request.log().info(InstallCommandLineMessages.getString("INFO_RUN_STANDALONE_1"));
        String configLoc = installSettings.get("config");
        request.log().info(request.shell("--config", configLoc, "serve"));
        request.log().info(InstallCommandLineMessages.getString("INFO_RUN_STANDALONE_3"));
	    
		return request.ok();
	}   

    /**
     * Called only after an Installer run; does nothing when "config" is null or empty, and passes
     * "db-pool" on even when it is absent.
     */
    private void cleanup(Request request,
            Map<String, String> installSettings) throws Exception {
        String configLoc = installSettings.get("config");
        if (!NullOrEmpty.nullOrEmpty(configLoc))
            InstallMigrate.cleanupMigrateConfigureFile(Paths.get(configLoc), installSettings.get("db-pool"));
    }
    
    /**
     * Needs "config" in the settings, because Paths.get fails on null; the context requires an
     * existing configuration at that folder.
     */
    private void startStandalone(Map<String, String> installSettings) throws Exception {
        String configFldr = installSettings.get("config");
        Path configPath = Paths.get(configFldr);
        ConfigurationContext configCtx = ConfigurationContext.builder().requireConfiguration(true).using(configPath).build();
        Properties props = new SortedProperties();
        // The serve properties carry only the config folder, as the string it was given.
        props.put("config", configFldr);
        this.standaloneProvider.serve(sink, level, system, configCtx, props);
    }

	/**
	 * Option names are the union of all providers' names, so an option shared by two providers is
	 * looked up once; options with no value are left out.
	 */
	Map<String, String> getSpecifiedOptions(Request request) {
		ImmutableMap.Builder<String, String> installOptions = Immutables.maps().builder();
		ImmutableSet.Builder<String> cmdOptions = Immutables.sets().builder();
		for (String key : installProviders.keySet()) {
			InstallationProvider installProvider = installProviders.get(key);								
			cmdOptions.add(installProvider.getOptions());
		}
		Set<String> allOptions = cmdOptions.build();
		for (String key : allOptions) {
			String value = request.option(key).as(String.class);
			if (value != null) {
				installOptions.add(key, value);
				request.log().fine("getSpecifiedOptions,  key=" + key + " value= " + value);
			}
		}
		// A missing "config" is filled with the absolute default folder; this is why a bare
		// "install" yields a map of size one.
		if (!installOptions.containsKey("config") && defaultConfigFolder != null) {
			installOptions.add("config", defaultConfigFolder.toAbsolutePath().toString());
			request.log().fine("Adding command line options - Key: config " + "Value: " + defaultConfigFolder.toAbsolutePath().toString());
		}
		return installOptions.build();
	}

	
	/**
	 * An absent or non-"true" property gives false.
	 */
	private boolean bequeathUseOracleHomeExist() {  
	    String useOracleHomeStr = system.getProperty("useOracleHome");
	    boolean useOracleHome = Boolean.parseBoolean(useOracleHomeStr);
	    return useOracleHome;
	}

	/**
	 * Interactive when "interactive" or "i" is given, or when "config" is the only option.
	 * Example: "install" alone gives {config=<default>} and prompts; adding one more option, such
	 * as db-pool, makes it silent.
	 */
	boolean isInteractive(Request request,
			Map<String, String> cmdLineOptions) {
		boolean interactive = cmdLineOptions.containsKey("interactive") || cmdLineOptions.containsKey("i") ;
		if (interactive) return true;
        if (cmdLineOptions.size() == 1  && cmdLineOptions.containsKey("config"))
        	return true;
		return false;
	}
	

	/**
	 * Each startCommand is paired with an endCommand. Repair or adb opens its subcommand first, so
	 * the providers' options attach to it. Plain install instead declares empty adb and repair
	 * subcommands after its options so the parser accepts those words, then closes install.
	 */
	private CommandLineInterface getInstallCLI(InstallType installType) {
	    Definition definition = CommandLine.cli()
	      .modify()
	      .startCommand(INSTALL_COMMAND, InstallCommandLineMessages.from("INSTALL_DESCRIPTION"));
	    
	    if (installType == InstallType.INSTALL_REPAIR) {
            definition = definition
                .startCommand(REPAIR_COMMAND, InstallCommandLineMessages.from("REPAIR_DESCRIPTION"));
	    }
	    else if (installType == InstallType.INSTALL_ADB) {
	        definition = definition
	            .startCommand(ADB_SUBCOMMAND, InstallCommandLineMessages.from("ADB_DESCRIPTION"));
	    }
	    
		// Providers add their options for this install type to the open command in place; the
		// result of the call is not kept.
		for (String i : installProviders.keySet()) {
			InstallationProvider installProvider = installProviders.get(i);								
			installProvider.getCommandLineOptions(installType, definition);
		}
		
		// For INSTALL the order is start install, options, start adb, end, start repair, end, end
		// install.
		if (installType == InstallType.INSTALL) {
            definition = definition
                .startCommand("adb", InstallCommandLineMessages.from("INSTALL_ADB_DESCRIPTION")); 
            definition = definition
                    .endCommand();
            definition = definition.
                    startCommand(REPAIR_COMMAND, InstallCommandLineMessages.from("INSTALL_REPAIR_DESCRIPTION")); 
                definition = definition
            		.endCommand();
		}
		else if (installType == InstallType.INSTALL_REPAIR || installType == InstallType.INSTALL_ADB) {
		        definition = definition
                    .endCommand();
		}
		
		definition = definition
			.endCommand()
			;
		
		return definition.build();
	}

	


	/**
	 * Starts false, so an empty provider map counts as invalid; otherwise stops at the first
	 * provider that rejects the options.
	 */
	boolean validOptions(Map<String, String> installOptions) throws Exception {
		boolean valid = false;
		for (String key : installProviders.keySet()) {
			InstallationProvider installProvider = installProviders.get(key);								
			valid = installProvider.validOptions(installOptions);
			if (!valid) break;
		}
		return valid;
	}
	
	/**
	 * Wraps the merged map in an immutable copy so later provider calls receive a fixed map.
	 */
	private Map<String, String> getInstallDefaultValues(Map<String, String> cmdLineOptions, Map<String, String> installSettings ) {
		Map<String, String> mergeMap = Maps.merge(cmdLineOptions, installSettings);
		return Immutables.maps().builder().add(mergeMap).build();
	}
	
	/**
	 * Each provider type is instantiated through the instance locator and stored under its runtime
	 * class name.
	 */
	private Map<String, InstallationProvider> getInstallProviders(TypeReflections types, InstanceLocator instances ) {
		ImmutableMap.Builder<String, InstallationProvider> installProviderMap = Immutables.maps().builder();
		Set<TypeReflection<? extends InstallationProvider>> installProvTypes = types.selectType(TypeQualifier.provides(InstallationProvider.class));
	    for (TypeReflection<? extends InstallationProvider> t : installProvTypes) {
	    	InstallationProvider installProvider = t.instantiator().load(instances);
	    	log.fine("Name=" + installProvider.getClass().getName() + " simple=" +installProvider.getClass().getSimpleName());
	    	installProviderMap.add(installProvider.getClass().getName(), installProvider);
	    }
	    return installProviderMap.build();
	}
	
    /**
     * Collects user credentials for the given install type from the request's options, reading
     * from stdin when --password-stdin is present, otherwise from the console.
     */
    Map<String, String> getUsersSecret(final Request request, InstallType installType) throws Exception {
        boolean useStdin = request.option("password-stdin").isPresent();
        Secrets secrets = Secrets.getInstance();
        // Read from standard input without prompting, if --password-stdin given
        CommandConsole console = useStdin ? CommandConsole.using(secrets, request.system().in(), request.system().out()) : CommandConsole.using(secrets, request.system().console());
        Map<String,String> usersMap = UsersSecret.builder(console, request.log())
            .commandOptions(request.options())
            .installerType(installType)
            .build()
            .getUsersSecret();
          
        return usersMap;
    }
    

    
    private static final String ADB_SUBCOMMAND = "adb";

    static final String INSTALL_COMMAND = "install";
    
    /**
     * Holds the class name that the handlers look up through Install.class.getName().
     */
    private static final String INSTALL_CLASS_KEY = "oracle.dbtools.installer.cli.Install";
    
    private static final String REPAIR_COMMAND = "repair";

	public static final String USE_DIRECT_GATEWAY_MODE  = "use.direct.mode";
	
}
