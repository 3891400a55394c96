package oracle.dbtools.installer.cli;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineInterface.Definition;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.CommandLineInterface.Request;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.cmdline.io.CommandConsole;
import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.common.secrets.Secrets;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.Installer;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.api.InstallationProvider;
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
 * Removes the product's schemas from the database: prompts for the connection and the containers
 * to uninstall from, or takes them from the options in silent mode, then runs the uninstall
 * scripts.
 */
@Provides
@Command(
	name = UninstallCommandLine.UNINSTALL_COMMAND,
	description = @TranslatableText(
		type = InstallCommandLineMessages.class,
		id = "UNINSTALL_DESCRIPTION"
	), processArgs = true
)
public class UninstallCommandLine implements CommandProvider {
	private final Map<String, ConfigurationSetting> settings;
	private final Map<String, InstallationProvider> installProviders;
	private final java.nio.file.Path defaultConfigFolder;
	private final Log log;
	private final SystemState system;

	@Inject
	UninstallCommandLine(
			Log log,
			SystemState system,
			ConfigurationContext configurationContext,
			TypeReflections types,
			InstanceLocator instances) {
		this.log = log;
		this.system = system;
		this.defaultConfigFolder = configurationContext.folder();
		this.installProviders = getInstallProviders(types, instances);
		this.settings = types.singletons().qualifiedInstances(ConfigurationSetting.class)
			.stream()
			.collect(Collectors.toMap(q -> q.qualifier().name(), q -> q.get(), (setting1, setting2) -> setting1, TreeMap::new));
	}

	@Override
	public int execute(Iterable<String> args) throws Exception {
		ShellCommand shell = ShellCommand.from(system);
		CommandLineInterface.Instance cli = getUninstallCLI()
				.shell(shell)
				.onInvoke(UNINSTALL_COMMAND)
					.call(this::uninstall);

		ExitStatus status = cli.command(UNINSTALL_COMMAND)
				.execute(log, system, args);

		// The error from the handler is rethrown as is, so callers see the original exception.
		if (status.error().isPresent()) {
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

	private ExitStatus uninstall(Request request) {
		request.log().fine("uninstall command line: " + request.toString());
		if (request.isHelpOptionPresent()) {
			return request.usage();
		}
		request.checkArgsIsEmpty();

		try {
			Map<String, String> cmdLineOptions = getSpecifiedOptions(request);
			if (!validOptions(cmdLineOptions))
				throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
			Map<String, String> uninstallSettings = isInteractive(cmdLineOptions)
					? interactiveUninstall(cmdLineOptions)
					: silentUninstall(request, cmdLineOptions);

			// "skip" ends the run without any database change.
			if (!"skip".equals(uninstallSettings.get("installer")) && !"true".equals(uninstallSettings.get("skip"))) {
				for (String key : uninstallSettings.keySet()) {
					String value = key.endsWith(".password") ? "******" : uninstallSettings.get(key);
					request.log().fine("Settings key=" + key + " value=" + value);
				}
				Installer.builder(request.log(), uninstallSettings).build();
			}
			return request.ok();
		}
		catch (Exception e) {
			return request.error(e);
		}
	}

	private Map<String, String> interactiveUninstall(Map<String, String> cmdLineOptions) throws Exception {
		InstallationProvider installProvider = installProviders.get(Install.class.getName());
		return installProvider.prompts(InstallType.UNINSTALL, cmdLineOptions, settings);
	}

	private Map<String, String> silentUninstall(Request request, Map<String, String> cmdLineOptions) throws Exception {
		boolean useStdin = request.option("password-stdin").isPresent();
		Secrets secrets = Secrets.getInstance();
		// Read from standard input without prompting, if --password-stdin given
		CommandConsole console = useStdin ? CommandConsole.using(secrets, request.system().in(), request.system().out())
				: CommandConsole.using(secrets, request.system().console());
		Map<String, String> userMap = UsersSecret.builder(console, request.log())
				.commandOptions(request.options())
				.installerType(InstallType.UNINSTALL)
				.build()
				.getUsersSecret();
		Map<String, String> options = Immutables.maps().builder().add(cmdLineOptions).add(userMap).build();
		InstallationProvider installProvider = installProviders.get(Install.class.getName());
		return installProvider.nonInteractive(InstallType.UNINSTALL, options);
	}

	/**
	 * Collects every option declared by any provider that was given a value. Config is filled
	 * with the default configuration folder when no --config is given.
	 */
	private Map<String, String> getSpecifiedOptions(Request request) {
		ImmutableMap.Builder<String, String> options = Immutables.maps().builder();
		ImmutableSet.Builder<String> cmdOptions = Immutables.sets().builder();
		for (InstallationProvider installProvider : installProviders.values()) {
			cmdOptions.add(installProvider.getOptions());
		}
		Set<String> allOptions = cmdOptions.build();
		for (String key : allOptions) {
			String value = (String) request.option(key).as(String.class);
			if (value != null) {
				options.add(key, value);
			}
		}
		if (!options.containsKey("config") && defaultConfigFolder != null) {
			options.add("config", defaultConfigFolder.toAbsolutePath().toString());
		}
		return options.build();
	}

	/**
	 * Interactive when -i or --interactive is given, or when config is the only option.
	 */
	private boolean isInteractive(Map<String, String> cmdLineOptions) {
		if (cmdLineOptions.containsKey("interactive") || cmdLineOptions.containsKey("i")) {
			return true;
		}
		return cmdLineOptions.size() == 1 && cmdLineOptions.containsKey("config");
	}

	private boolean validOptions(Map<String, String> options) throws Exception {
		boolean valid = false;
		for (InstallationProvider installProvider : installProviders.values()) {
			valid = installProvider.validOptions(options);
			if (!valid) break;
		}
		return valid;
	}

	private CommandLineInterface getUninstallCLI() {
		Definition definition = CommandLine.cli()
			.modify()
			.startCommand(UNINSTALL_COMMAND, InstallCommandLineMessages.from("UNINSTALL_DESCRIPTION"));
		for (InstallationProvider installProvider : installProviders.values()) {
			installProvider.getCommandLineOptions(InstallType.UNINSTALL, definition);
		}
		return definition.endCommand().build();
	}

	/**
	 * Providers are keyed by class name, as for the install command.
	 */
	private Map<String, InstallationProvider> getInstallProviders(TypeReflections types, InstanceLocator instances) {
		ImmutableMap.Builder<String, InstallationProvider> installProviderMap = Immutables.maps().builder();
		Set<TypeReflection<? extends InstallationProvider>> installProvTypes = types.selectType(TypeQualifier.provides(InstallationProvider.class));
		for (TypeReflection<? extends InstallationProvider> t : installProvTypes) {
			InstallationProvider installProvider = t.instantiator().load(instances);
			installProviderMap.add(installProvider.getClass().getName(), installProvider);
		}
		return installProviderMap.build();
	}

	static final String UNINSTALL_COMMAND = "uninstall";
}
