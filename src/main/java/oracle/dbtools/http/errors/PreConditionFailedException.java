package oracle.dbtools.http.errors;

/**
 * "Precondition Failed" (412): a condition of the request, such as If-Match, does not hold.
 */
public class PreConditionFailedException extends ServletResponseException {

    public PreConditionFailedException() {
        // Client-caused, so it is logged at USER_ERROR, with no reasons and no cause.
        super(412, USER_ERROR);
    }

    private static final long serialVersionUID = 1L;
}
