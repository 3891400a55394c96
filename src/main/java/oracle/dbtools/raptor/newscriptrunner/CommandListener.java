package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

/**
 * Runs a command of the script runner. Listeners are registered with {@link CommandRegistry}: the
 * runner calls beginEvent, then handleEvent until a listener handles the command, then endEvent.
 */
public abstract class CommandListener {

	/**
	 * Runs the command.
	 *
	 * @return true when this listener handled the command
	 */
	public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

	/**
	 * Called for every listener of the command before any handleEvent, whether or not this
	 * listener later handles the command.
	 */
	public abstract void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

	/**
	 * Called for every listener of the command after handling, including those that did not handle
	 * it.
	 */
	public abstract void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

	/**
	 * The grammar of the command, or null when it has none.
	 */
	public Type getParserType() {
		return null;
	}
}
