package oracle.dbtools.common.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * Facts about JDBC connections.
 */
public abstract class JDBCConnections {

    private JDBCConnections() {
        /* prevent instantiation */
    }

    /**
     * @param conn the connection, may be null.
     * @return true if the connection is to a MySQL database.
     */
    public static boolean isMySQL(final Connection conn) {
        if (conn == null) {
            return false;
        }
        try {
            final DatabaseMetaData metaData = conn.getMetaData();
            final String product = metaData == null ? null : metaData.getDatabaseProductName();
            return product != null && product.toLowerCase().contains(MYSQL);
        } catch (final SQLException e) {
            return false;
        }
    }

    private static final String MYSQL = "mysql";
}
