package oracle.dbtools.common.jdbc.provider;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Something that gives database connections.
 */
public interface HasConnection extends Closeable {

    /**
     * Releases what the connections were got from. Nothing by default.
     */
    @Override
    default void close() throws IOException {
    }

    /**
     * @return a connection as the data source's own user.
     * @throws SQLException if no connection can be made.
     */
    default Connection getConnection() throws SQLException {
        // Shorthand for the data source's own user. Implementations only supply the one-argument
        // form, and callers wanting an administrator must name the type.
        return getConnection(ConnectionSchemaType.DEFAULT);
    }

    /**
     * @param userType the user to connect as.
     * @return a connection.
     * @throws SQLException if no connection can be made.
     */
    Connection getConnection(ConnectionSchemaType userType) throws SQLException;
}
