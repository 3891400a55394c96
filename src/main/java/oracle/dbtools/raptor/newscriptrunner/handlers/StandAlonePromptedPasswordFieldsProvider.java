/*
 * Asks twice for a new password with hidden input and returns both answers as a pair, leaving any
 * comparison to the caller.
 */
package oracle.dbtools.raptor.newscriptrunner.handlers;

import oracle.dbtools.raptor.newscriptrunner.IGetPromptedPasswordFieldsProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.Pair;

/**
 * Reads a new password and its confirmation from the terminal, hidden.
 */
public class StandAlonePromptedPasswordFieldsProvider implements IGetPromptedPasswordFieldsProvider {

	@Override
	public Pair<String, String> passwordGetPassword(ScriptRunnerContext ctx, String prompt, String username) {
		String password = StandAloneConsole.readLine(ctx, "New password: ", true);
		// A null first read returns null without asking for the confirmation; a null confirmation
		// still goes into the pair.
		if (password == null) {
			return null;
		}
		String confirmation = StandAloneConsole.readLine(ctx, "Retype new password: ", true);
		return new Pair<String, String>(password, confirmation);
	}
}
