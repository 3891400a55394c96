package oracle.dbtools.raptor.datatypes;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * What the bindings of one statement share: the statement, and the connection that values needing
 * one are made on.
 *
 * @param <S> the type of statement
 */
public class BindContext<S extends Statement> {

    public BindContext(Class<? extends S> statementClass, DataTypeConnectionProvider<?> connectionProvider) {
        this.statementClass = statementClass;
        this.connectionProvider = connectionProvider;
    }

    /**
     * Lets go of the statement. The statement itself is closed by its owner.
     *
     * @throws SQLException if what was made for the bindings can't be freed
     */
    public void close() throws SQLException {
        // Only the reference is dropped; the statement is not closed here.
        this.statement = null;
    }

    /**
     * @return the connection, null if none is at hand
     */
    public Connection getConnection() {
        // The connection is asked of the provider on every call and never kept. With no provider,
        // the result is null.
        return connectionProvider == null ? null : connectionProvider.getDataTypeConnection();
    }

    public DataTypeConnectionProvider<?> getDataTypeConnectionProvider() {
        return connectionProvider;
    }

    /**
     * @return the statement being bound, null before {@link #setStatement(Statement)}
     */
    public S getStatement() {
        return statement;
    }

    public void setStatement(S statement) {
        this.statement = statement;
    }

    private final DataTypeConnectionProvider<?> connectionProvider;
    /**
     * Not final: it is null until setStatement() and again after close().
     */
    private S statement;
    private final Class<? extends S> statementClass;
}
