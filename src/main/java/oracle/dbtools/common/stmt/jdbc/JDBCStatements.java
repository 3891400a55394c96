package oracle.dbtools.common.stmt.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.dbtools.common.stmt.Statement;

/**
 * Prepares {@link Statement}s on connections, for binding by name.
 */
public interface JDBCStatements {

    /**
     * @param text a script.
     * @return its statements.
     */
    JDBCBatchStatements batchStatements(CharSequence text);

    /**
     * @param conn the connection.
     * @param stmt a PL/SQL call or DML statement.
     * @return the prepared call; the caller closes it.
     * @throws SQLException if it can't be prepared.
     */
    BindableCall call(Connection conn, Statement stmt) throws SQLException;

    /**
     * @param conn the connection.
     * @param stmt a query.
     * @return the prepared query; the caller closes it.
     * @throws SQLException if it can't be prepared.
     */
    BindableQuery query(Connection conn, Statement stmt) throws SQLException;

    /**
     * @param stmt a query the caller prepared.
     * @return the query.
     */
    QueryStatement query(PreparedStatement stmt);
}
