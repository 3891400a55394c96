/*
 * Signals that no process id was given, using a fixed translatable message that names no process.
 */
package oracle.dbtools.jdbc.pools.jmx;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;

/**
 * The exception thrown when the pid is missing.
 *
 */
public class MissingProcessIDException extends TranslatableExceptionBase {
    private static final long serialVersionUID = 1848941876553037049L;

    MissingProcessIDException(Integer pid) {
        super(JDBCPoolMessages.from("PROCESS_ID_MISSING"));
    }
}
