/*
 * Answers an ACCEPT prompt by passing the prompt and the hide flag to the console reader, and
 * returns its answer unchanged, null included.
 */
package oracle.dbtools.raptor.newscriptrunner.handlers;

import oracle.dbtools.raptor.newscriptrunner.IGetPromptedFieldProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Reads an ACCEPT value from the terminal.
 */
public class StandAlonePromptedAcceptProvider implements IGetPromptedFieldProvider {

	@Override
	public String getPromptedField(ScriptRunnerContext ctx, String prompt, boolean hide) {
		return StandAloneConsole.readLine(ctx, prompt, hide);
	}
}
