package oracle.dbtools.http.errors;

/**
 * "Internal Server Error" (500): the request failed because of a fault of the server.
 */
public class InternalServerException extends ServletResponseException {

    public InternalServerException() {
        // All constructors log at SERVER_ERROR; a given cause is passed on to the base exception.
        super(500, SERVER_ERROR);
    }

    public InternalServerException(Reason... reasons) {
        super(500, SERVER_ERROR, null, reasons);
    }

    public InternalServerException(Throwable cause) {
        super(500, SERVER_ERROR, cause);
    }

    public InternalServerException(Throwable cause, Reason... reasons) {
        super(500, SERVER_ERROR, cause, reasons);
    }

    private static final long serialVersionUID = 1L;
}
