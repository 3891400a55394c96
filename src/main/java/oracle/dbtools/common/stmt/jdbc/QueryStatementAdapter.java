/*
 * Passes a caller-prepared statement through the QueryStatement interface: close and executeQuery
 * go straight to it, and statement returns it so the caller can bind values.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * {@link QueryStatement} over a prepared statement.
 */
class QueryStatementAdapter implements QueryStatement {

    private final PreparedStatement stmt;

    QueryStatementAdapter(final PreparedStatement stmt) {
        this.stmt = stmt;
    }

    @Override
    public void close() throws SQLException {
        // Closing the adapter closes the wrapped statement.
        stmt.close();
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        return stmt.executeQuery();
    }

    @Override
    public PreparedStatement statement() {
        return stmt;
    }

    @Override
    public String toString() {
        return "QueryStatement [" + stmt + "]";
    }
}
