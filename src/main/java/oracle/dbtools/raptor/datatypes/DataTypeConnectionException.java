package oracle.dbtools.raptor.datatypes;

/**
 * An operation on a value needs a database connection and none could be had.
 */
public class DataTypeConnectionException extends DataTypeException {

    /**
     * Carries a message only; no constructor takes a cause.
     */
    public DataTypeConnectionException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}
