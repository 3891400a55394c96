package oracle.dbtools.raptor.newscriptrunner;

/**
 * Asks the user for one value, such as a substitution variable or an ACCEPT field.
 */
public interface IGetPromptedFieldProvider {

	/**
	 * The value entered, or null when none can be asked for or the user cancelled.
	 */
	String getPromptedField(ScriptRunnerContext ctx, String prompt, boolean hide);
}
