// Stand-in for the vendor JDBC driver's OracleArray: only the members this program calls.
package oracle.jdbc;

import java.sql.Array;
import java.sql.SQLException;

/**
 * A collection value of the driver.
 */
public interface OracleArray extends Array {

    long[] getLongArray() throws SQLException;
}
