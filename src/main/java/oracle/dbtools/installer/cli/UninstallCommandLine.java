/*
 * Implements the "uninstall" command. execute builds a command definition to which every
 * registered installation provider adds its UNINSTALL options, runs it on the shell and routes the
 * invocation to uninstall. uninstall checks the options through the injected InstallCommandLine,
 * then asks the provider registered under Install's class name for the settings: by prompting when
 * the run is interactive, or in silent mode from the options plus the users' passwords. Unless
 * those settings say to skip, it logs them with passwords masked and builds an Installer from
 * them; any exception becomes an error status.
 */
package oracle.dbtools.installer.cli;

import jakarta.inject.Inject;

import java.util.Map;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineInterface.Definition;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.CommandLineInterface.Request;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.install.InstallerException;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.installer.Installer;
import oracle.dbtools.installer.api.InstallType;
import oracle.dbtools.installer.api.InstallationProvider;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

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
	/**
	 * The install command is reused for its provider map, settings, option parsing and validation,
	 * so uninstall applies the same checks.
	 */
	private final InstallCommandLine install;
	private final Log log;
	private final SystemState system;

	@Inject
	UninstallCommandLine(Log log, SystemState system, InstallCommandLine install) {
		this.log = log;
		this.system = system;
		this.install = install;
	}

	@Override
	public int execute(Iterable<String> args) throws Exception {
		ShellCommand shell = ShellCommand.from(system);
		CommandLineInterface.Instance cli = getUninstallCLI()
				.shell(shell)
				.onInvoke(UNINSTALL_COMMAND)
					.call(this::uninstall);

		// The ExitStatus from running the command is mapped to the int code by
		// InstallCommandLine.status.
		return InstallCommandLine.status(cli.command(UNINSTALL_COMMAND).execute(log, system, args));
	}

	private ExitStatus uninstall(Request request) {
		request.log().fine("uninstall command line: " + request.toString());
		// Help is answered before the argument and option checks, so usage prints even when other
		// options are wrong.
		if (request.isHelpOptionPresent()) {
			return request.usage();
		}
		request.checkArgsIsEmpty();

		try {
			Map<String, String> cmdLineOptions = install.getSpecifiedOptions(request);
			if (!install.validOptions(cmdLineOptions))
				throw new InstallerException(InstallCommandLineMessages.get("ERR_INVALID_OPTION"));
			// Only this provider produces the settings, although every provider contributed
			// options in getUninstallCLI.
			InstallationProvider installProvider = install.installProviders.get(Install.class.getName());
			// In silent mode the passwords from getUsersSecret are merged into the options, since
			// nonInteractive has no other source for them; the prompting path gets the program's
			// settings instead.
			Map<String, String> uninstallSettings = install.isInteractive(request, cmdLineOptions)
					? installProvider.prompts(InstallType.UNINSTALL, cmdLineOptions, install.settings)
					: installProvider.nonInteractive(InstallType.UNINSTALL, Immutables.maps().builder().add(cmdLineOptions)
							.add(install.getUsersSecret(request, InstallType.UNINSTALL)).build());

			// "skip" ends the run without any database change.
			if (!"skip".equals(uninstallSettings.get("installer")) && !"true".equals(uninstallSettings.get("skip"))) {
				for (String key : uninstallSettings.keySet()) {
					// Any key ending ".password", such as "sys.password", is logged as six
					// asterisks; other values are logged as given.
					String value = key.endsWith(".password") ? "******" : uninstallSettings.get(key);
					request.log().fine("Settings key=" + key + " value=" + value);
				}
				Installer.builder(request.log(), uninstallSettings).build();
			}
			// Reached after a skip too, so a skipped run still reports success.
			return request.ok();
		}
		catch (Exception e) {
			// Every failure, invalid options included, ends here as an error status instead of
			// escaping execute.
			return request.error(e);
		}
	}

	private CommandLineInterface getUninstallCLI() {
		Definition definition = CommandLine.cli()
			.modify()
			.startCommand(UNINSTALL_COMMAND, InstallCommandLineMessages.from("UNINSTALL_DESCRIPTION"));
		// Each provider adds its own options, so the command accepts the options of all providers.
		for (InstallationProvider installProvider : install.installProviders.values()) {
			installProvider.getCommandLineOptions(InstallType.UNINSTALL, definition);
		}
		return definition.endCommand().build();
	}

	static final String UNINSTALL_COMMAND = "uninstall";
}
