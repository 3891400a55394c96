// Stand-in for the vendor connection pool's PoolDataSource: only the members this program calls.
package oracle.ucp.jdbc;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;
import javax.sql.DataSource;

import oracle.jdbc.AccessToken;
import oracle.jdbc.OracleShardingKeyBuilder;
import oracle.ucp.ConnectionAffinityCallback;
import oracle.ucp.ConnectionLabelingCallback;

/**
 * A data source whose connections come from a pool of connections of a connection factory (a
 * DataSource or Driver class).
 */
public interface PoolDataSource extends DataSource {

    /**
     * Resolves host names for connections to hosts.
     */
    @FunctionalInterface
    interface HostnameResolver {

        InetAddress[] getAllByName(String host) throws UnknownHostException;
    }

    UCPConnectionBuilder createConnectionBuilder();

    OracleShardingKeyBuilder createShardingKeyBuilder();

    int getAbandonedConnectionTimeout();

    int getAvailableConnectionsCount() throws SQLException;

    int getBorrowedConnectionsCount() throws SQLException;

    /**
     * Borrows a connection for the user (the configured user when null) whose labels match, or are
     * made to match by the labeling callback, the requested labels (none when null).
     */
    Connection getConnection(String username, String password, Properties labels) throws SQLException;

    /**
     * Borrows a connection for the configured user whose labels match, or are made to match, the
     * requested labels (none when null).
     */
    Connection getConnection(Properties labels) throws SQLException;

    String getConnectionFactoryClassName();

    Properties getConnectionFactoryProperties();

    String getConnectionFactoryProperty(String propertyName);

    int getConnectionHarvestMaxCount();

    int getConnectionHarvestTriggerCount();

    ConnectionInitializationCallback getConnectionInitializationCallback();

    int getConnectionLabelingHighCost();

    String getConnectionPoolName();

    Properties getConnectionProperties();

    String getConnectionProperty(String propertyName);

    int getConnectionRepurposeThreshold();

    int getConnectionValidationTimeout();

    int getConnectionWaitTimeout();

    String getDatabaseName();

    String getDataSourceName();

    String getDescription();

    boolean getFastConnectionFailoverEnabled();

    int getHighCostConnectionReuseThreshold();

    int getInactiveConnectionTimeout();

    int getInitialPoolSize();

    int getMaxConnectionReuseCount();

    long getMaxConnectionReuseTime();

    int getMaxConnectionsPerService();

    int getMaxConnectionsPerShard();

    int getMaxIdleTime();

    int getMaxPoolSize();

    int getMaxStatements();

    int getMinPoolSize();

    String getNetworkProtocol();

    String getONSConfiguration() throws SQLException;

    String getPassword();

    Properties getPdbRoles();

    int getPortNumber();

    int getPropertyCycle();

    int getQueryTimeout();

    String getRoleName();

    int getSecondsToTrustIdleConnection();

    String getServerName();

    String getServiceName();

    boolean getShardingMode();

    String getSQLForValidateConnection();

    /**
     * The statistics of the pool, or null before its first borrow.
     */
    JDBCConnectionPoolStatistics getStatistics();

    int getTimeoutCheckInterval();

    int getTimeToLiveConnectionTimeout();

    String getURL();

    String getUser();

    boolean getValidateConnectionOnBorrow();

    boolean isReadOnlyInstanceAllowed();

    /**
     * Applies settings by their property names, e.g. minPoolSize.
     */
    void reconfigureDataSource(Properties properties) throws SQLException;

    void registerConnectionAffinityCallback(ConnectionAffinityCallback cbk) throws SQLException;

    void registerConnectionInitializationCallback(ConnectionInitializationCallback cbk) throws SQLException;

    void registerConnectionLabelingCallback(ConnectionLabelingCallback cbk) throws SQLException;

    void removeConnectionAffinityCallback() throws SQLException;

    void removeConnectionLabelingCallback() throws SQLException;

    void setAbandonedConnectionTimeout(int abandonedConnectionTimeout) throws SQLException;

    void setConnectionFactoryClassName(String className) throws SQLException;

    void setConnectionFactoryProperties(Properties properties) throws SQLException;

    void setConnectionFactoryProperty(String name, String value) throws SQLException;

    void setConnectionHarvestMaxCount(int connectionHarvestMaxCount) throws SQLException;

    void setConnectionHarvestTriggerCount(int connectionHarvestTriggerCount) throws SQLException;

    void setConnectionLabelingHighCost(int highCost) throws SQLException;

    void setConnectionPoolName(String poolName) throws SQLException;

    void setConnectionProperties(Properties properties) throws SQLException;

    void setConnectionProperty(String name, String value) throws SQLException;

    void setConnectionRepurposeThreshold(int threshold) throws SQLException;

    void setConnectionValidationTimeout(int timeout) throws SQLException;

    void setConnectionWaitTimeout(int waitTimeout) throws SQLException;

    void setDatabaseName(String databaseName) throws SQLException;

    void setDataSourceName(String dataSourceName) throws SQLException;

    void setDescription(String description) throws SQLException;

    void setFastConnectionFailoverEnabled(boolean failoverEnabled) throws SQLException;

    void setHighCostConnectionReuseThreshold(int threshold) throws SQLException;

    void setHostnameResolver(HostnameResolver hostnameResolver);

    void setInactiveConnectionTimeout(int inactivityTimeout) throws SQLException;

    void setInitialPoolSize(int initialPoolSize) throws SQLException;

    void setMaxConnectionReuseCount(int maxConnectionReuseCount) throws SQLException;

    void setMaxConnectionReuseTime(long maxConnectionReuseTime) throws SQLException;

    void setMaxConnectionsPerShard(int maxConnectionsPerShard) throws SQLException;

    void setMaxIdleTime(int idleTime) throws SQLException;

    void setMaxPoolSize(int maxPoolSize) throws SQLException;

    void setMaxStatements(int maxStatements) throws SQLException;

    void setMinPoolSize(int minPoolSize) throws SQLException;

    void setNetworkProtocol(String networkProtocol) throws SQLException;

    void setONSConfiguration(String onsConfiguration) throws SQLException;

    void setPassword(String password) throws SQLException;

    void setPortNumber(int portNumber) throws SQLException;

    void setPropertyCycle(int propertyCycle) throws SQLException;

    void setQueryTimeout(int queryTimeout) throws SQLException;

    void setReadOnlyInstanceAllowed(boolean readOnlyInstanceAllowed) throws SQLException;

    void setRoleName(String roleName) throws SQLException;

    void setSecondsToTrustIdleConnection(int secondsToTrustIdleConnection) throws SQLException;

    void setServerName(String serverName) throws SQLException;

    void setShardingMode(boolean shardingMode) throws SQLException;

    void setSQLForValidateConnection(String SQLString) throws SQLException;

    void setSSLContext(SSLContext sslContext);

    void setTimeoutCheckInterval(int timeInterval) throws SQLException;

    void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout) throws SQLException;

    void setTokenSupplier(Supplier<? extends AccessToken> tokenSupplier) throws SQLException;

    void setURL(String url) throws SQLException;

    void setUser(String user) throws SQLException;

    void setValidateConnectionOnBorrow(boolean validateConnectionOnBorrow) throws SQLException;

    void unregisterConnectionInitializationCallback() throws SQLException;
}
