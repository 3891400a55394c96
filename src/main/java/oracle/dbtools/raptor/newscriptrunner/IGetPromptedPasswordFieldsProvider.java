package oracle.dbtools.raptor.newscriptrunner;

import oracle.dbtools.util.Pair;

/**
 * Asks the user for a new password, for example when the old one has expired.
 */
public interface IGetPromptedPasswordFieldsProvider {

	/**
	 * The new password (first) and its confirmation (second), or null when none can be asked for.
	 */
	Pair<String, String> passwordGetPassword(ScriptRunnerContext ctx, String prompt, String username);
}
