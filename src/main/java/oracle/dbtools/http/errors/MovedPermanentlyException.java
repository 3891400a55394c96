package oracle.dbtools.http.errors;

/**
 * "Moved Permanently" (301): the resource lives at another location, for example the same path
 * with a trailing slash.
 */
public class MovedPermanentlyException extends FoundException {

    public MovedPermanentlyException(String location) {
        // Same redirect handling as FoundException, but with status 301 and no cause.
        super(301, location, null);
    }

    private static final long serialVersionUID = 1L;
}
