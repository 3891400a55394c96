// Stand-in for the vendor JDBC driver's OraclePreparedStatement: only the members this program calls.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;

/**
 * A prepared statement of the driver.
 */
public interface OraclePreparedStatement extends PreparedStatement, OracleStatement {

    void setNUMBER(int parameterIndex, NUMBER x) throws SQLException;

    /**
     * Bytes of each LOB fetched together with its row.
     */
    void setLobPrefetchSize(int size) throws SQLException;

    /**
     * Binds the placeholder {@code :parameterName}.
     */
    void setObjectAtName(String parameterName, Object x, int targetSqlType) throws SQLException;

    /**
     * Binds an array as a PL/SQL index-by table.
     */
    void setPlsqlIndexTable(int parameterIndex, Object x, int elementType, int maxElements, int elementScale,
            int elementLength) throws SQLException;
}
