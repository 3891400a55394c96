package oracle.dbtools.http.errors;

/**
 * A request for a resource that either does not exist or that the client may not see; the two are
 * not told apart, so it is answered as "Not Found" (404) and logged for audit.
 */
public class NotAuthorizedOrNotFoundException extends NotFoundException {

    public NotAuthorizedOrNotFoundException() {
        // Same 404 as a missing resource, but logged at AUDIT instead of USER_ERROR.
        super(AUDIT);
    }

    private static final long serialVersionUID = 1L;
}
