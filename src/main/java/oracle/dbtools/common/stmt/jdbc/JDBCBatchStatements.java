package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The statements of a script, in order.
 */
public interface JDBCBatchStatements extends Iterable<String> {

    /**
     * Runs every statement, in order, as one JDBC batch.
     *
     * @param conn the connection.
     * @return the update count of each statement.
     * @throws SQLException if a statement fails.
     */
    int[] execute(Connection conn) throws SQLException;
}
