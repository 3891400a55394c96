package oracle.dbtools.raptor.newscriptrunner;

/**
 * Asks the user for the user name, password and database of a connection.
 */
public interface IGetPromptedConnectFieldsProvider {

	/**
	 * The details completed by the user, or null when none can be asked for.
	 *
	 * @param current the details known so far
	 * @param retry   true when an earlier attempt with the details failed
	 */
	ConnectionDetails get3Fields(ScriptRunnerContext ctx, ConnectionDetails current, boolean retry);
}
