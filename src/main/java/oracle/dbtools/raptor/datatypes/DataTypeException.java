package oracle.dbtools.raptor.datatypes;

/**
 * A value could not be converted, bound or written as its data type requires.
 */
public class DataTypeException extends RuntimeException {

    public DataTypeException(String message) {
        super(message);
    }

    public DataTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataTypeException(Throwable cause) {
        // The cause's message is taken over, so a null cause gives a null message.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    private static final long serialVersionUID = 1L;
}
