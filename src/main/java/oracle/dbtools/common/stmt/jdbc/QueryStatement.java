package oracle.dbtools.common.stmt.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query prepared by the caller, whose values the caller binds.
 */
public interface QueryStatement extends AutoCloseable {

    /**
     * Narrowed from Exception to SQLException.
     */
    @Override
    void close() throws SQLException;

    /**
     * @return the rows.
     * @throws SQLException if the query fails.
     */
    ResultSet executeQuery() throws SQLException;

    /**
     * @return the prepared statement.
     */
    PreparedStatement statement();
}
