package oracle.dbtools.raptor.newscriptrunner.commands;

import java.io.IOException;
import java.io.Writer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET PAUSE: with PAUSE on, query output stops before each page until the user goes on.
 */
public class SetPause {

	private SetPause() {
	}

	/**
	 * With PAUSE on, writes the pause text to the writer and waits for the user; otherwise does
	 * nothing.
	 */
	public static void directWriteOut(ScriptRunnerContext ctx, Writer writer) throws IOException {
		// A null context, or PAUSE off or unset, writes nothing and does not wait.
		if (ctx == null || !Boolean.TRUE.equals(ctx.getProperty(ScriptRunnerContext.SET_PAUSE))) {
			return;
		}
		Object text = ctx.getProperty(ScriptRunnerContext.SET_PAUSE_VALUE);
		// With no pause text set, nothing is written but the runner still waits.
		String pauseText = text == null ? "" : text.toString();
		writer.write(pauseText);
		// Flushed before waiting, so the text shows before the user is asked to go on.
		writer.flush();
		ctx.getHandleSetPauseProvider().handlePause(ctx, pauseText);
	}
}
