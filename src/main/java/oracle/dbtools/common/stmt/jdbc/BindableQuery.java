package oracle.dbtools.common.stmt.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.stmt.Bindable;
import oracle.dbtools.common.stmt.Statement;

/**
 * A query, prepared on a connection, whose parameters are bound by name.
 */
public interface BindableQuery extends Bindable, AutoCloseable {

    /**
     * Narrowed to return BindableQuery, so bind can be chained straight into executeQuery.
     */
    @Override
    BindableQuery bind(Map<String, ?> parameters) throws SQLException;

    /**
     * Narrowed from Exception to SQLException.
     */
    @Override
    void close() throws SQLException;

    /**
     * Runs the query; parameters given no value are bound to null.
     *
     * @return the rows.
     * @throws SQLException if it fails.
     */
    ResultSet executeQuery() throws SQLException;

    /**
     * @return the statement.
     */
    Statement statement();
}
