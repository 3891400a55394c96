// Stand-in for the vendor JDBC driver's data source interface: only the members this program calls.
package oracle.jdbc.datasource;

import java.sql.SQLException;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

/**
 * A data source of the driver.
 */
public interface OracleDataSource extends DataSource {

    void setURL(String url) throws SQLException;

    String getURL() throws SQLException;

    void setUser(String user) throws SQLException;

    void setPassword(String password) throws SQLException;

    void setConnectionProperties(Properties properties) throws SQLException;

    void setConnectionProperty(String name, String value) throws SQLException;

    String getConnectionProperty(String name) throws SQLException;

    /**
     * The TLS context for connections that use TCPS.
     */
    void setSSLContext(SSLContext sslContext) throws SQLException;
}
