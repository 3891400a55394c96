package oracle.dbtools.raptor.newscriptrunner.handlers;

import oracle.dbtools.raptor.newscriptrunner.IGetPromptedFieldProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Reads the value of an undefined substitution variable from the terminal.
 */
public class StandAlonePromptedSubstitutionProvider implements IGetPromptedFieldProvider {

	@Override
	public String getPromptedField(ScriptRunnerContext ctx, String prompt, boolean hide) {
		return StandAloneConsole.readLine(ctx, prompt, hide);
	}
}
