package oracle.dbtools.raptor.newscriptrunner;

import java.util.Optional;

/**
 * A command that can show help pages.
 */
public interface IHelp {

	/**
	 * The command name, for example "CONNECT".
	 */
	String getCommand();

	/**
	 * The help page at the path, for example "CONNECT" or "CONNECT/ORACLE".
	 */
	Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath);

	/**
	 * True for a command of SQL*Plus itself.
	 */
	boolean isSqlPlus();
}
