/*
 * Exposes a result set's column count, column names and JDBC type codes to polyglot guest code.
 * Column indexes start at 1, as in JDBC, and getColumnType returns the code that
 * ORDSResultSet.getColumnAsString expects.
 */
package oracle.dbtools.connection;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.graalvm.polyglot.HostAccess;

public class ORDSResultSetMetaData {
    private final ResultSetMetaData resultSetMetaData;

    ORDSResultSetMetaData(ResultSetMetaData resultSetMetaData) {
        this.resultSetMetaData = resultSetMetaData;
    }

    @HostAccess.Export
    public int getColumnCount() throws SQLException {
        return resultSetMetaData.getColumnCount();
    }

    @HostAccess.Export
    public String getColumnName(int column) throws SQLException {
        return resultSetMetaData.getColumnName(column);
    }

    @HostAccess.Export
    public int getColumnType(int column) throws SQLException {
        return resultSetMetaData.getColumnType(column);
    }
}
