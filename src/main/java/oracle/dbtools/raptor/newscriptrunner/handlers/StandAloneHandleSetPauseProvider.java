package oracle.dbtools.raptor.newscriptrunner.handlers;

import oracle.dbtools.raptor.newscriptrunner.IGetHandlePauseProvider;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET PAUSE ON: before each page of query output, shows the pause text and waits for Enter on
 * the terminal.
 */
public class StandAloneHandleSetPauseProvider implements IGetHandlePauseProvider {

	@Override
	public void handlePause(ScriptRunnerContext ctx, String pauseText) {
		// Mapping null to "" keeps the text "null" from being printed. The line read is discarded;
		// without a terminal there is no wait.
		StandAloneConsole.readLine(ctx, pauseText == null ? "" : pauseText, false);
	}
}
