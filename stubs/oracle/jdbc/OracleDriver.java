// Stand-in for the vendor JDBC driver's OracleDriver: only the members this program calls.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLNonTransientConnectionException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver of {@code jdbc:oracle:} URLs. The database server can't be had here, so each URL is
 * handed on to the embedded database that stands in for it (see {@link EmbeddedDatabase}), and the
 * connection is presented as an {@link OracleConnection}.
 */
public class OracleDriver implements Driver {

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Properties properties = info == null ? new Properties() : info;
        EmbeddedDatabase database = EmbeddedDatabase.of(url, properties);
        return JdbcProxies.connection(database.open(properties), url);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(EmbeddedDatabase.URL_PREFIX);
    }

    /**
     * The connection of the session this code runs in when it runs inside the database server. This
     * program runs outside it, so there is none.
     */
    public Connection defaultConnection() throws SQLException {
        throw new SQLNonTransientConnectionException("No default connection: this program does not run inside the database",
                "08001");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // Fixed at 1.0 here, while the real driver reports its own release.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(OracleDriver.class.getPackageName());
    }
}
