/*
 * Answers status 503, with the server-error level unless a level is given, and an optional cause
 * and reasons that are passed unchanged to ServletResponseException.
 */
package oracle.dbtools.http.errors;

import java.util.logging.Level;

/**
 * "Service Unavailable" (503): the request cannot be served now, for example because no database
 * connection can be had.
 */
public class ServiceUnavailableException extends ServletResponseException {

    public ServiceUnavailableException() {
        super(503, SERVER_ERROR);
    }

    public ServiceUnavailableException(Reason... reasons) {
        super(503, SERVER_ERROR, null, reasons);
    }

    public ServiceUnavailableException(Throwable cause) {
        super(503, SERVER_ERROR, cause);
    }

    /**
     * The level chosen here sets how occurrences are logged, in place of SERVER_ERROR.
     */
    public ServiceUnavailableException(Level level, Throwable cause) {
        super(503, level, cause);
    }

    public ServiceUnavailableException(Level level, Throwable cause, Reason... reasons) {
        super(503, level, cause, reasons);
    }

    /**
     * Takes reasons already gathered, such as those built by Reason.reasons from a cause chain.
     */
    public ServiceUnavailableException(Level level, Throwable cause, Iterable<Reason> reasons) {
        super(503, level, cause, reasons);
    }

    private static final long serialVersionUID = 1L;
}
