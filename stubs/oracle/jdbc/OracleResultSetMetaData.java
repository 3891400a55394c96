// Stand-in for the vendor JDBC driver's OracleResultSetMetaData: only the members this program calls.
package oracle.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Result set metadata of the driver.
 */
public interface OracleResultSetMetaData extends ResultSetMetaData {

    /**
     * Whether the column holds JSON (a JSON column, or one with an IS JSON check).
     */
    boolean isColumnJSON(int column) throws SQLException;
}
