package oracle.dbtools.data.loadservice;

/**
 * How a load ended.
 */
public enum ExitCode {
    /**
     * Every row was loaded.
     */
    SUCCESS,
    /**
     * Rows were loaded, but some were in error.
     */
    WARNING,
    /**
     * The load could not be done, or was stopped by too many rows in error.
     */
    FAILURE
}
