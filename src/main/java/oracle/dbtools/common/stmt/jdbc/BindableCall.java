package oracle.dbtools.common.stmt.jdbc;

import java.sql.SQLException;

import oracle.dbtools.common.stmt.Bindable;
import oracle.dbtools.common.stmt.Statement;

/**
 * A PL/SQL call or DML statement, prepared on a connection, whose parameters are bound by name.
 */
public interface BindableCall extends Bindable, AutoCloseable {

    /**
     * Adds the values bound so far as one entry of a batch.
     *
     * @return this.
     * @throws SQLException if the statement returns generated columns, which can't be batched.
     */
    BindableCall batch() throws SQLException;

    /**
     * Narrows AutoCloseable's Exception to SQLException, so try-with-resources callers need only
     * handle SQLException.
     */
    @Override
    void close() throws SQLException;

    /**
     * Runs the statement, or its batch.
     *
     * @return the rows affected and the values of the outbound parameters and generated columns.
     * @throws SQLException if it fails.
     */
    BindableCallResults execute() throws SQLException;

    /**
     * @return the statement.
     */
    Statement statement();
}
