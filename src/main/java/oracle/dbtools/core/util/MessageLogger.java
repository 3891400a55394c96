package oracle.dbtools.core.util;

/**
 * Where the connection tools report to the user and log their errors.
 */
public interface MessageLogger {

	/**
	 * For text meant for the user; errors go to logError together with their cause.
	 */
	void logUserMessage(String message);

	void logError(String message, Throwable error);
}
