// Stand-in for the vendor connection pool's UCPConnectionBuilder: only the members this program calls.
package oracle.ucp.jdbc;

import java.sql.Connection;
import java.sql.ConnectionBuilder;
import java.sql.SQLException;

/**
 * Borrows a connection of the pool for a user.
 */
public interface UCPConnectionBuilder extends ConnectionBuilder {

    @Override
    UCPConnectionBuilder user(String user);

    @Override
    UCPConnectionBuilder password(String password);

    @Override
    Connection build() throws SQLException;
}
