package oracle.dbtools.raptor.datatypes;

/**
 * A value given for a data type is not one of its values, for example text that is not a number
 * for a NUMBER.
 */
public class DataTypeIllegalArgumentException extends DataTypeException {

    /**
     * Always carries both a message and a cause; no other constructor is given.
     */
    public DataTypeIllegalArgumentException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
