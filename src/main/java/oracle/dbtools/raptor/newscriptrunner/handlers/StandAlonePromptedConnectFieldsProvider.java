/*
 * Fills in the connection's user and password from the terminal. Each one is asked for when it is
 * missing or empty, and both are asked for on a retry. A fresh ConnectionDetails is then built
 * from the answers and the other fields of the current one.
 */
package oracle.dbtools.raptor.newscriptrunner.handlers;

import oracle.dbtools.raptor.newscriptrunner.ConnectionDetails;
import oracle.dbtools.raptor.newscriptrunner.IGetPromptedConnectFieldsProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Reads a missing user name and password from the terminal.
 */
public class StandAlonePromptedConnectFieldsProvider implements IGetPromptedConnectFieldsProvider {

	@Override
	public ConnectionDetails get3Fields(ScriptRunnerContext ctx, ConnectionDetails current, boolean retry) {
		String user = current.getConnectName();
		String password = current.getConnectPassword();
		if (retry || user == null || user.isEmpty()) {
			user = StandAloneConsole.readLine(ctx, "Username? (" + (user == null ? "" : user) + ") ", false);
			// A null read abandons the whole prompt and returns null to the caller, without asking
			// for the password.
			if (user == null) {
				return null;
			}
			// An empty answer keeps the current name shown in the prompt, which may itself be null
			// or empty.
			if (user.isEmpty()) {
				user = current.getConnectName();
			}
		}
		if (retry || password == null || password.isEmpty()) {
			password = StandAloneConsole.readLine(ctx, "Password? (**********?) ", true);
			if (password == null) {
				return null;
			}
		}
		ConnectionDetails details = new ConnectionDetails(current.getConnectString(), false, user, password,
				current.getConnectDB(), current.getRole(), current.getRoleBad(), current.getAt(), 0,
				current.getConnection(), current.getEdition());
		return details;
	}
}
