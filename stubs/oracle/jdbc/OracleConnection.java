// Stand-in for the vendor JDBC driver's OracleConnection: only the members this program calls.
package oracle.jdbc;

import java.sql.Array;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import oracle.sql.ARRAY;

/**
 * A connection of the driver, with the driver's own session calls.
 */
public interface OracleConnection extends Connection {

    /** Proxy type of {@link #openProxySession}: the proxy user is named by PROXY_USER_NAME. */
    int PROXYTYPE_USER_NAME = 1;

    /** Mode of {@link #close(int)} that ends the proxy session and keeps the connection open. */
    int PROXY_SESSION = 1;

    /** Connection property naming the authentication services of the thin driver. */
    String CONNECTION_PROPERTY_THIN_NET_AUTHENTICATION_SERVICES_DEFAULT = "oracle.net.authentication_services";

    /**
     * Makes the session act as the user named by the property PROXY_USER_NAME.
     */
    void openProxySession(int type, Properties props) throws SQLException;

    boolean isProxySession();

    /**
     * With {@link #PROXY_SESSION}, ends the proxy session only.
     */
    void close(int mode) throws SQLException;

    String getCurrentSchema() throws SQLException;

    /**
     * Rows fetched per round trip by statements created after this call.
     */
    void setDefaultRowPrefetch(int rows) throws SQLException;

    /**
     * A collection of the named type holding the given elements (an array of objects or of
     * primitives).
     */
    ARRAY createARRAY(String typeName, Object elements) throws SQLException;

    /**
     * A collection of the named type holding the given elements (an array of objects or of
     * primitives, or a map of index to element).
     */
    Array createOracleArray(String typeName, Object elements) throws SQLException;
}
