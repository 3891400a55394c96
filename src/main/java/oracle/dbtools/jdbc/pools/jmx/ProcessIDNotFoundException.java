package oracle.dbtools.jdbc.pools.jmx;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;

/**
 * The exception thrown when the process id is not found.
 *
 */
public class ProcessIDNotFoundException extends TranslatableExceptionBase {
    private static final long serialVersionUID = 1848941876553037049L;

    /**
     * Thrown when no listed local JVM has the given pid. pid must be non-null.
     */
    ProcessIDNotFoundException(Integer pid) {
        super(JDBCPoolMessages.from("PROCESS_ID_NOT_FOUND", pid.toString()));
    }
}
