package oracle.dbtools.http.errors;

import java.util.logging.Level;

/**
 * "Not Found" (404): nothing answers the request's URI.
 */
public class NotFoundException extends ServletResponseException {

    public NotFoundException() {
        // USER_ERROR is the default level. Only the Level constructor changes it, and that
        // constructor takes no reasons and no cause.
        super(404, USER_ERROR);
    }

    /**
     * @param level the level at which the failure is logged, for example {@link #AUDIT} when the
     *        resource exists but the client must not learn it
     */
    public NotFoundException(Level level) {
        super(404, level);
    }

    public NotFoundException(Reason... reasons) {
        super(404, USER_ERROR, null, reasons);
    }

    public NotFoundException(Throwable cause) {
        super(404, USER_ERROR, cause);
    }

    public NotFoundException(Throwable cause, Reason... reasons) {
        super(404, USER_ERROR, cause, reasons);
    }

    private static final long serialVersionUID = 1L;
}
