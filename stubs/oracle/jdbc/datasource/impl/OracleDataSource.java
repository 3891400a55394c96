// Stand-in for the vendor JDBC driver's data source: only the members this program calls.
package oracle.jdbc.datasource.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import oracle.jdbc.OracleDriver;

/**
 * The driver's data source: opens connections of its URL through {@link OracleDriver}. Without a
 * URL, one is made of the driver type, server name, port and database name (SID).
 */
public class OracleDataSource extends DataSourceBase implements oracle.jdbc.datasource.OracleDataSource {

    private String url;

    private String user;

    private String password;

    private String driverType = "thin";

    private String serverName;

    private int portNumber;

    private String databaseName;

    private Properties connectionProperties = new Properties();

    private SSLContext sslContext;

    public OracleDataSource() {
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(user, password);
    }

    @Override
    public Connection getConnection(String user, String password) throws SQLException {
        Properties info = new Properties();
        info.putAll(connectionProperties);
        if (user != null) {
            info.setProperty("user", user);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        String url = getURL();
        Connection conn = new OracleDriver().connect(url, info);
        if (conn == null) {
            throw new SQLException("Not a URL of this driver: " + url, "08001");
        }
        return conn;
    }

    @Override
    public void setURL(String url) {
        this.url = url;
    }

    @Override
    public String getURL() {
        if (url != null) {
            return url;
        }
        return "jdbc:oracle:" + driverType + ":@" + (serverName == null ? "localhost" : serverName) + ":"
                + (portNumber == 0 ? 1521 : portNumber) + ":" + databaseName;
    }

    @Override
    public void setUser(String user) {
        this.user = user;
    }

    @Override
    public void setPassword(String password) {
        this.password = password;
    }

    public void setDriverType(String driverType) {
        this.driverType = driverType;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    @Override
    public void setConnectionProperties(Properties properties) {
        Properties copy = new Properties();
        if (properties != null) {
            copy.putAll(properties);
        }
        this.connectionProperties = copy;
    }

    @Override
    public void setConnectionProperty(String name, String value) {
        connectionProperties.setProperty(name, value);
    }

    @Override
    public String getConnectionProperty(String name) {
        return connectionProperties.getProperty(name);
    }

    /**
     * Kept for TCPS connections; the embedded database is reached without the network.
     */
    @Override
    public void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return Logger.getLogger(OracleDriver.class.getPackageName());
    }
}
