// Stand-in for the vendor JDBC driver's OracleResultSet: only the members this program calls.
package oracle.jdbc;

import java.sql.ResultSet;

/**
 * A result set of the driver.
 */
public interface OracleResultSet extends ResultSet {
}
