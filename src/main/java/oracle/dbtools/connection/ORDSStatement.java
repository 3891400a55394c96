/*
 * Wraps a JDBC Statement for guest code. Each executeQuery wraps the returned ResultSet in a new
 * ORDSResultSet, and close closes the underlying statement.
 */
package oracle.dbtools.connection;

import java.sql.SQLException;
import java.sql.Statement;

import org.graalvm.polyglot.HostAccess;

public class ORDSStatement {
    private final Statement statement;

    ORDSStatement(Statement statement) {
        this.statement = statement;
    }

    @HostAccess.Export
    public ORDSResultSet executeQuery(String sql) throws SQLException {
        return new ORDSResultSet(statement.executeQuery(sql));
    }

    @HostAccess.Export
    public void close() throws SQLException {
        statement.close();
    }
}
