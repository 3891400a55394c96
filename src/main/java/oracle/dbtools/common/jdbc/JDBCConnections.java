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
     * @throws SQLException if the database cannot be examined.
     */
    public static boolean isMySQL(final Connection conn) throws SQLException {
        // A null connection gives false instead of throwing, so callers need not check for null
        // first.
        if (conn == null) {
            return false;
        }
        final DatabaseMetaData metaData = conn.getMetaData();
        // Either the metadata or the product name may be null, and either one gives false.
        final String product = metaData == null ? null : metaData.getDatabaseProductName();
        // A case-insensitive substring test, so "MySQL" and any longer name containing it both
        // match.
        return product != null && product.toLowerCase().contains(MYSQL);
    }

    private static final String MYSQL = "mysql";
}
