// Stand-in for the vendor connection pool's ConnectionInitializationCallback: only the members this program calls.
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Sets up each new connection of the pool before its first borrow.
 */
public interface ConnectionInitializationCallback {

    void initialize(Connection connection) throws SQLException;
}
