/*
 * Wraps a JDBC Connection for polyglot guest code, exposing statement creation, the schema name
 * and the raw connection through HostAccess.Export. Each createStatement call returns a new
 * ORDSStatement over a new JDBC statement.
 */
package oracle.dbtools.connection;

import java.sql.Connection;
import java.sql.SQLException;

import org.graalvm.polyglot.HostAccess;

public class ORDSConnection {
    private final Connection conn;

    public ORDSConnection(Connection conn) {
        this.conn = conn;
    }

    @HostAccess.Export
    public ORDSStatement createStatement() throws SQLException {
        return new ORDSStatement(conn.createStatement());
    }

    @HostAccess.Export
    public Connection getConnection() {
        return conn;
    }

    @HostAccess.Export
    public String getSchemaName() throws SQLException {
        return conn.getSchema();
    }
}
