package oracle.dbtools.raptor.newscriptrunner.commands;

/**
 * A command that can only run on a connection.
 */
public interface Connected {

	/**
	 * True when the command cannot run without a connection.
	 */
	boolean needsConnection();
}
