package oracle.dataingest.model;

/**
 * A failure of a data ingest step, with the SQL error behind it. A fatal failure ends the copy of
 * the object; a failure that is not fatal (such as a constraint that could not be added) leaves
 * the copied data in place.
 */
public class ADPDIRunTimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final boolean fatal;

    public ADPDIRunTimeException(String message, Throwable cause, boolean fatal) {
        super(message, cause);
        this.fatal = fatal;
    }

    /**
     * A fatal failure of a step, caused by another failure.
     */
    public ADPDIRunTimeException(String message, Throwable cause) {
        // A failure built without the flag ends the copy of the object.
        this(message, cause, true);
    }
}
