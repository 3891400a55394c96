/*
 * Carries an SQLException that the database raised as a DataTypeException, and returns it through
 * getCause with its SQLException type.
 */
package oracle.dbtools.raptor.datatypes;

import java.sql.SQLException;

/**
 * The database refused an operation on a value.
 */
public class DataTypeSQLException extends DataTypeException {

    public DataTypeSQLException(SQLException cause) {
        super(cause);
    }

    @Override
    public synchronized SQLException getCause() {
        // The cast holds because the only constructor takes an SQLException as the cause.
        return (SQLException) super.getCause();
    }

    private static final long serialVersionUID = 1L;
}
