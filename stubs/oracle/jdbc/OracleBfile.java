// Stand-in for the vendor JDBC driver's OracleBfile: only the members this program calls.
package oracle.jdbc;

import java.sql.SQLException;

/**
 * A locator of a file held by the database server.
 */
public interface OracleBfile {

    String getDirAlias() throws SQLException;

    String getName() throws SQLException;
}
