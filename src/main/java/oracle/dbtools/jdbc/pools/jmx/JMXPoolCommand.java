/*
 * Implements the pool command, with list and destroy subcommands, for connection pools in another
 * local Java process. execute builds a handler chain from the static POOL_CLI spec. The pool
 * handler reads the pid option into a field, and the list and destroy handlers pass that pid to a
 * JMXPoolManager, which does the work. Handler failures come back as error statuses, and execute
 * rethrows them.
 */
package oracle.dbtools.jdbc.pools.jmx;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface;
import oracle.dbtools.cmdline.CommandLineInterface.Argument;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.CommandLineInterface.Option;
import oracle.dbtools.cmdline.CommandLineInterface.Request;
import oracle.dbtools.cmdline.OptionArguments;
import oracle.dbtools.cmdline.ShellCommand;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;
import oracle.dbtools.plugin.api.cmdline.CommandProvider;
import oracle.dbtools.plugin.api.cmdline.annotations.Command;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.i18n.annotations.TranslatableText;
import oracle.dbtools.plugin.api.logging.Log;

@Provides
@Command(
		name = JMXPoolCommand.POOL_COMMAND,
		description = @TranslatableText(type = JDBCPoolMessages.class, id = "JDBC_POOL_DESCRIPTION"),
		processArgs = true)
public class JMXPoolCommand implements CommandProvider {
	private final Log log;
	private final SystemState system;
	/**
	 * Set by getProcessID and read by listPools and destroyPool, so those handlers rely on it
	 * having run; if it is left null, JMXPoolManager rejects the call with
	 * MissingProcessIDException.
	 */
	private Integer pid;
	static final String POOL_COMMAND = "pool";
	private static final String DESTROY_SUBCOMMAND = "destroy";
	private static final String LIST_SUBCOMMAND = "list";
	private static final String PID_OPTION = "pid";
	private static final String POOL_NAME_ARGUMENT = "POOL_NAME";

	@Inject
	public JMXPoolCommand(@Named("commandlinelog") Log log, SystemState system) {
		this.log = log;
		this.system = system;
	}

	@Override
	public int execute(Iterable<String> args) throws Exception {
		ShellCommand shell = ShellCommand.from(system);
		CommandLineInterface.Instance cli = POOL_CLI.shell(shell).onInvoke(POOL_COMMAND)
				.call(this::getProcessID).onInvoke(POOL_COMMAND, LIST_SUBCOMMAND)
				.call(this::listPools).onInvoke(POOL_COMMAND, DESTROY_SUBCOMMAND)
				.call(this::destroyPool);
		ExitStatus status = cli.command(POOL_COMMAND).execute(log, system, args);
		// Errors returned by the handlers are thrown rather than turned into an exit code, so the
		// caller sees the original exception.
		if (status.error().isPresent()) {
			Exception e = status.error().get();
			throw e;
		}
		return status.status();
	}

	private ExitStatus getProcessID(Request request) {
		// Help, or nothing left to parse, returns the usage text instead of moving on to a
		// subcommand.
		if (request.isHelpOptionPresent() || request.args().isEmpty()
				) {
			return request.usage();
		}
		pid = request.option(PID_OPTION).as(Integer.class);
		return request.next();
	}
	
	private ExitStatus listPools(Request request) {
		if (request.isHelpOptionPresent())
			return request.usage();
		request.checkArgsIsEmpty();
		try {
			JMXPoolManager.builder(log, request.out()).pid(pid).build().listPools();
			return request.ok();
		} catch (Exception e) {
			return request.error(e);
		}
	}

	private ExitStatus destroyPool(Request request) {
		if (request.isHelpOptionPresent())
			return request.usage();
		try {
			// A missing pool name yields the missing-argument status before any process is
			// contacted.
			if (!request.argument(POOL_NAME_ARGUMENT).isPresent())
				return request.missingArgument(POOL_NAME_ARGUMENT);		
			String poolName = request.argument(POOL_NAME_ARGUMENT).as(String.class);
			JMXPoolManager.builder(log, request.out()).pid(pid).name(poolName).build().destroyPool();
		} catch (Exception e) {
			return request.error(e);
		}
		return request.ok();
	}
	/**
	 * The pid option belongs to the parent pool command, so both subcommands share it; only
	 * destroy takes the POOL_NAME argument.
	 */
	private static final CommandLineInterface POOL_CLI = CommandLine.cli().modify()
			.startCommand(POOL_COMMAND, JDBCPoolMessages.from("JDBC_POOL_DESCRIPTION"))
				.option(Option.builder(PID_OPTION, JDBCPoolMessages.from("JDBC_POOL_PID_DESCRIPTION"), OptionArguments.PID))
				.startCommand(LIST_SUBCOMMAND, JDBCPoolMessages.from("JDBC_POOL_LIST_DESCRIPTION"))
				.endCommand()
				.startCommand(DESTROY_SUBCOMMAND, JDBCPoolMessages.from("JDBC_LOCAL_POOL_DESTROY_DESCRIPTION"))
				    .argument(Argument.builder(POOL_NAME_ARGUMENT, JDBCPoolMessages.from("JDBC_POOL_NAME_ARGUMENT")))
				.endCommand()
			.endCommand().build();
				
}
