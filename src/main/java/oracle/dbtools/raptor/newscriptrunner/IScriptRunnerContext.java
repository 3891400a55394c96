package oracle.dbtools.raptor.newscriptrunner;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskProgressUpdater;

/**
 * The state a script run shares with its host.
 */
public interface IScriptRunnerContext {

	IRaptorTaskProgressUpdater getTaskProgressUpdater();
}
