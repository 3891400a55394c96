package oracle.dbtools.common.errors;

import java.sql.SQLException;

/**
 * Reads the database's error details out of {@link SQLException}s.
 */
public final class SQLExceptions {

    private SQLExceptions() {
    }

    /**
     * The database error code of the exception: its vendor code, or else the first one found in
     * its causes and chained exceptions.
     *
     * @param e the exception.
     * @return the error code, 0 if none is found.
     */
    public static int getErrorCode(final SQLException e) {
        // Each SQLException in the cause chain is tried in turn. Its own code is checked first,
        // then only the first exception chained to it with getNextException.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException) {
                final SQLException sqlException = (SQLException) t;
                if (sqlException.getErrorCode() != 0) {
                    return sqlException.getErrorCode();
                }
                final SQLException next = sqlException.getNextException();
                if (next != null && next != sqlException && next.getErrorCode() != 0) {
                    return next.getErrorCode();
                }
            }
            // This stops on an exception that is its own cause, which would otherwise loop
            // forever.
            if (t.getCause() == t) {
                break;
            }
        }
        return 0;
    }

    /**
     * The innermost {@link SQLException} in the cause chain of the throwable.
     *
     * @param t the throwable.
     * @return the innermost {@link SQLException}, null if the chain holds none.
     */
    public static Throwable getSQLExceptionRootCause(final Throwable t) {
        Throwable root = null;
        for (Throwable cause = t; cause != null; cause = cause.getCause()) {
            if (cause instanceof SQLException) {
                // This keeps overwriting, so the deepest SQLException wins. For a wrapper
                // SQLException caused by another SQLException, the inner one is returned.
                root = cause;
            }
            if (cause.getCause() == cause) {
                break;
            }
        }
        return root;
    }
}
