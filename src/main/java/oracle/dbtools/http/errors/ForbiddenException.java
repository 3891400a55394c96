package oracle.dbtools.http.errors;

/**
 * "Forbidden" (403): the client may not have what it asks for.
 */
public class ForbiddenException extends ServletResponseException {

    public ForbiddenException() {
        // Every constructor logs at AUDIT, unlike the USER_ERROR default of NotFoundException.
        super(403, AUDIT);
    }

    public ForbiddenException(Reason... reasons) {
        super(403, AUDIT, null, reasons);
    }

    public ForbiddenException(Throwable cause, Reason... reasons) {
        super(403, AUDIT, cause, reasons);
    }

    private static final long serialVersionUID = 1L;
}
