package oracle.dbtools.raptor.datatypes;

import java.sql.Connection;

/**
 * Gives the connection that values needing one (LOBs, cursors) are made and read on.
 *
 * @param <C> the type of connection
 */
public interface DataTypeConnectionProvider<C extends Connection> {

    /**
     * @return the connection, null if none is at hand
     */
    C getDataTypeConnection();
}
