package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A setting that STORE SET writes to a file.
 */
public interface IStoreCommand {

	/**
	 * The command that sets the current value again, for example "set echo on", or null.
	 */
	String getStoreCommand(ScriptRunnerContext ctx);
}
