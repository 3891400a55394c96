package oracle.dbtools.raptor.backgroundTask;

/**
 * Receives the progress of a long-running task, such as a script run by a host that shows it.
 */
public interface IRaptorTaskProgressUpdater {
}
