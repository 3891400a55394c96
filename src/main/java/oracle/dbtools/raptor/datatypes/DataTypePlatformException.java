package oracle.dbtools.raptor.datatypes;

/**
 * The database platform does not support an operation on a value.
 */
public class DataTypePlatformException extends DataTypeException {

    /**
     * Carries a message only; no constructor takes a cause.
     */
    public DataTypePlatformException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
