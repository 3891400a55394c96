// Stand-in for the vendor connection pool's ValidConnection: only the members this program calls.
package oracle.ucp.jdbc;

import java.sql.SQLException;

/**
 * A pooled connection that can be checked and marked unusable; an invalid connection is closed
 * instead of going back to the pool.
 */
public interface ValidConnection {

    boolean isValid() throws SQLException;

    void setInvalid() throws SQLException;
}
