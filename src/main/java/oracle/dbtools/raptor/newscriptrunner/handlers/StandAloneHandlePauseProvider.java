package oracle.dbtools.raptor.newscriptrunner.handlers;

import oracle.dbtools.raptor.newscriptrunner.IGetHandlePauseProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * PAUSE: shows the text and waits for Enter on the terminal.
 */
public class StandAloneHandlePauseProvider implements IGetHandlePauseProvider {

	@Override
	public void handlePause(ScriptRunnerContext ctx, String pauseText) {
		// Mapping null to "" keeps the text "null" from being printed. The line read is discarded;
		// only the wait for Enter matters. Without a terminal it returns at once.
		StandAloneConsole.readLine(ctx, pauseText == null ? "" : pauseText, false);
	}
}
