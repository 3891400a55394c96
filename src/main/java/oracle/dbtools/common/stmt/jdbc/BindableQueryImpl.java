/*
 * Binds a prepared query by name through BindableBase, which holds the prepared statement and the
 * parsed Statement; this class narrows bind's return type for chaining and runs the query.
 */
package oracle.dbtools.common.stmt.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.common.stmt.Statement;

/**
 * {@link BindableQuery} over a prepared statement.
 */
class BindableQueryImpl extends BindableBase implements BindableQuery {

    BindableQueryImpl(final PreparedStatement preparedStatement, final Statement statement) {
        super(preparedStatement, statement);
    }

    @Override
    public BindableQuery bind(final Map<String, ?> parameters) throws SQLException {
        super.bind(parameters);
        return this;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // The base class's beforeExecute must run first so its work on the bound values happens
        // before the query.
        beforeExecute();
        return preparedStatement().executeQuery();
    }

    @Override
    public Statement statement() {
        return stmt;
    }

    @Override
    public String toString() {
        return "BindableQuery " + stmt;
    }
}
