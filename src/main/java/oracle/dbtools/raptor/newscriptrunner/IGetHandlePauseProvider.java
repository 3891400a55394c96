package oracle.dbtools.raptor.newscriptrunner;

/**
 * Waits for the user during a pause, after showing the pause text.
 */
public interface IGetHandlePauseProvider {

	/**
	 * The script run waits until this returns.
	 */
	void handlePause(ScriptRunnerContext ctx, String pauseText);
}
