// Stand-in for the vendor connection pool's PoolDataSourceImpl: only the members this program calls.
package oracle.ucp.jdbc;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLType;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import oracle.jdbc.AccessToken;
import oracle.jdbc.OracleShardingKeyBuilder;
import oracle.jdbc.datasource.impl.DataSourceBase;
import oracle.ucp.ConnectionAffinityCallback;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

/**
 * The pool data source: holds the settings of its pool, and makes the pool, registered with the
 * manager under the pool name, on the first borrow. Settings changed later apply to the running
 * pool.
 */
public class PoolDataSourceImpl extends DataSourceBase implements PoolDataSource, UniversalConnectionPoolAdapter {

    private static final AtomicInteger POOL_NUMBER = new AtomicInteger();

    private static final Pattern SERVICE = Pattern.compile("(?i)SERVICE_NAME\\s*=\\s*([^)\\s]+)|@(?://)?[^:/]+(?::\\d+)?/([^:/?]+)");

    private JDBCConnectionPool pool;

    private String connectionFactoryClassName;

    private Properties connectionFactoryProperties = new Properties();

    private Properties connectionProperties = new Properties();

    private String url;

    private String user;

    private String password;

    private String connectionPoolName;

    private String databaseName;

    private String dataSourceName;

    private String description;

    private String networkProtocol;

    private String serverName;

    private int portNumber;

    private String roleName;

    private String onsConfiguration;

    private String sqlForValidateConnection;

    private int initialPoolSize;

    private int minPoolSize;

    private int maxPoolSize = Integer.MAX_VALUE;

    private int maxStatements;

    private int abandonedConnectionTimeout;

    private int connectionHarvestMaxCount = 1;

    private int connectionHarvestTriggerCount = Integer.MAX_VALUE;

    private int connectionLabelingHighCost = Integer.MAX_VALUE;

    private int connectionRepurposeThreshold;

    private int connectionValidationTimeout = 15;

    private int connectionWaitTimeout = 3;

    private int highCostConnectionReuseThreshold;

    private int inactiveConnectionTimeout;

    private int maxConnectionReuseCount;

    private long maxConnectionReuseTime;

    private int maxConnectionsPerShard;

    private int maxIdleTime;

    private int propertyCycle = 900;

    private int queryTimeout;

    private int secondsToTrustIdleConnection;

    private int timeoutCheckInterval = 30;

    private int timeToLiveConnectionTimeout;

    private boolean fastConnectionFailoverEnabled;

    private boolean readOnlyInstanceAllowed;

    private boolean shardingMode;

    private boolean validateConnectionOnBorrow;

    private ConnectionLabelingCallback labelingCallback;

    private ConnectionAffinityCallback affinityCallback;

    private ConnectionInitializationCallback initializationCallback;

    private HostnameResolver hostnameResolver;

    private SSLContext sslContext;

    private Supplier<? extends AccessToken> tokenSupplier;

    public PoolDataSourceImpl() {
    }

    /**
     * The pool of this data source, made, registered with the manager and started on first use.
     */
    private synchronized JDBCConnectionPool pool() throws SQLException {
        if (pool == null) {
            try {
                UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager().createConnectionPool(this);
                pool.start();
            } catch (UniversalConnectionPoolException e) {
                pool = null;
                throw JDBCConnectionPool.sqlException(e);
            }
        }
        return pool;
    }

    @Override
    public synchronized UniversalConnectionPool createUniversalConnectionPool() {
        if (pool == null) {
            if (connectionPoolName == null) {
                connectionPoolName = "UCP_" + POOL_NUMBER.incrementAndGet();
            }
            pool = new JDBCConnectionPool(this, connectionPoolName);
        }
        return pool;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(null, null, null);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return getConnection(username, password, null);
    }

    @Override
    public Connection getConnection(Properties labels) throws SQLException {
        return getConnection(null, null, labels);
    }

    @Override
    public Connection getConnection(String username, String password, Properties labels) throws SQLException {
        return pool().borrow(username, password, labels);
    }

    @Override
    public UCPConnectionBuilder createConnectionBuilder() {
        return new UCPConnectionBuilder() {
            private String user;

            private String password;

            @Override
            public UCPConnectionBuilder user(String user) {
                this.user = user;
                return this;
            }

            @Override
            public UCPConnectionBuilder password(String password) {
                this.password = password;
                return this;
            }

            @Override
            public UCPConnectionBuilder shardingKey(java.sql.ShardingKey shardingKey) {
                // A sharding key is always refused here with IllegalArgumentException, so a
                // builder can only set user and password; the vendor's builder takes the key and
                // uses it to route the borrowed connection to a shard.
                throw new IllegalArgumentException("The embedded database has no shards");
            }

            @Override
            public UCPConnectionBuilder superShardingKey(java.sql.ShardingKey superShardingKey) {
                // A super sharding key is refused in the same way, while the vendor's builder
                // accepts one alongside the sharding key.
                throw new IllegalArgumentException("The embedded database has no shards");
            }

            @Override
            public Connection build() throws SQLException {
                return getConnection(user, password, null);
            }
        };
    }

    /**
     * The embedded database has no shards, so a key can be described but not built.
     */
    @Override
    public OracleShardingKeyBuilder createShardingKeyBuilder() {
        return new OracleShardingKeyBuilder() {
            @Override
            public OracleShardingKeyBuilder subkey(Object subkey, SQLType subkeyType) {
                return this;
            }

            @Override
            public java.sql.ShardingKey build() throws SQLException {
                // Subkeys are accepted and dropped, and build always throws
                // SQLFeatureNotSupportedException in this stub; the vendor's builder returns a
                // sharding key made from the subkeys.
                throw new SQLFeatureNotSupportedException("The embedded database has no shards");
            }
        };
    }

    @Override
    public synchronized JDBCConnectionPoolStatistics getStatistics() {
        return pool == null ? null : pool.statistics();
    }

    @Override
    public synchronized int getAvailableConnectionsCount() {
        return pool == null ? 0 : pool.statistics().getAvailableConnectionsCount();
    }

    @Override
    public synchronized int getBorrowedConnectionsCount() {
        return pool == null ? 0 : pool.statistics().getBorrowedConnectionsCount();
    }

    @Override
    public void reconfigureDataSource(Properties properties) throws SQLException {
        for (String name : properties.stringPropertyNames()) {
            String value = properties.getProperty(name);
            String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            Method found = null;
            for (Method method : PoolDataSource.class.getMethods()) {
                if (method.getName().equalsIgnoreCase(setter) && method.getParameterCount() == 1) {
                    found = method;
                }
            }
            if (found == null) {
                throw new SQLException("No pool setting " + name);
            }
            Class<?> type = found.getParameterTypes()[0];
            Object argument;
            if (type == int.class) {
                argument = Integer.valueOf(value.trim());
            } else if (type == long.class) {
                argument = Long.valueOf(value.trim());
            } else if (type == boolean.class) {
                argument = Boolean.valueOf(value.trim());
            } else if (type == String.class) {
                argument = value;
            } else {
                throw new SQLException("The pool setting " + name + " is not set from text");
            }
            try {
                found.invoke(this, argument);
            } catch (ReflectiveOperationException e) {
                throw new SQLException("Cannot set " + name, e.getCause() == null ? e : e.getCause());
            }
        }
    }

    @Override
    public synchronized void registerConnectionLabelingCallback(ConnectionLabelingCallback cbk) {
        this.labelingCallback = cbk;
    }

    @Override
    public synchronized void removeConnectionLabelingCallback() {
        this.labelingCallback = null;
    }

    synchronized ConnectionLabelingCallback labelingCallback() {
        return labelingCallback;
    }

    @Override
    public synchronized void registerConnectionAffinityCallback(ConnectionAffinityCallback cbk) {
        // The callback is only stored: this class never reads the field back, so affinity plays no
        // part in which connection a borrow gets, unlike the vendor pool, which uses the
        // registered callback to pick connections by affinity.
        this.affinityCallback = cbk;
    }

    @Override
    public synchronized void removeConnectionAffinityCallback() {
        this.affinityCallback = null;
    }

    @Override
    public synchronized void registerConnectionInitializationCallback(ConnectionInitializationCallback cbk) {
        this.initializationCallback = cbk;
    }

    @Override
    public synchronized void unregisterConnectionInitializationCallback() {
        this.initializationCallback = null;
    }

    @Override
    public synchronized ConnectionInitializationCallback getConnectionInitializationCallback() {
        return initializationCallback;
    }

    @Override
    public synchronized String getConnectionFactoryClassName() {
        return connectionFactoryClassName;
    }

    @Override
    public synchronized void setConnectionFactoryClassName(String className) {
        this.connectionFactoryClassName = className;
    }

    @Override
    public synchronized Properties getConnectionFactoryProperties() {
        return copy(connectionFactoryProperties);
    }

    @Override
    public synchronized void setConnectionFactoryProperties(Properties properties) {
        this.connectionFactoryProperties = copy(properties);
    }

    @Override
    public synchronized String getConnectionFactoryProperty(String propertyName) {
        return connectionFactoryProperties.getProperty(propertyName);
    }

    @Override
    public synchronized void setConnectionFactoryProperty(String name, String value) {
        connectionFactoryProperties.setProperty(name, value);
    }

    @Override
    public synchronized Properties getConnectionProperties() {
        return copy(connectionProperties);
    }

    @Override
    public synchronized void setConnectionProperties(Properties properties) {
        this.connectionProperties = copy(properties);
    }

    @Override
    public synchronized String getConnectionProperty(String propertyName) {
        return connectionProperties.getProperty(propertyName);
    }

    @Override
    public synchronized void setConnectionProperty(String name, String value) {
        connectionProperties.setProperty(name, value);
    }

    private static Properties copy(Properties properties) {
        Properties copy = new Properties();
        if (properties != null) {
            copy.putAll(properties);
        }
        return copy;
    }

    /**
     * The service name of the URL: its SERVICE_NAME, or the part after host:port/.
     */
    @Override
    public synchronized String getServiceName() {
        if (url == null) {
            return null;
        }
        Matcher m = SERVICE.matcher(url);
        return m.find() ? (m.group(1) != null ? m.group(1) : m.group(2)) : null;
    }

    /**
     * The embedded database has one service, so the per-service limit is the pool's own.
     */
    @Override
    public synchronized int getMaxConnectionsPerService() {
        return maxPoolSize;
    }

    /**
     * The embedded database has no pluggable databases, so no roles are set for them.
     */
    @Override
    public Properties getPdbRoles() {
        return new Properties();
    }

    @Override
    public synchronized void setHostnameResolver(HostnameResolver hostnameResolver) {
        // The resolver is kept but never read in this class, so host names are not resolved
        // through it, whereas the vendor pool calls the resolver it is given when it connects to
        // hosts.
        this.hostnameResolver = hostnameResolver;
    }

    @Override
    public synchronized void setSSLContext(SSLContext sslContext) {
        // The context is kept but never read in this class, so it has no effect on how connections
        // are opened; the vendor pool uses the given context for its TLS connections.
        this.sslContext = sslContext;
    }

    @Override
    public synchronized void setTokenSupplier(Supplier<? extends AccessToken> tokenSupplier) {
        // The supplier is kept but never read in this class, so no access token is requested when
        // connecting; the vendor pool obtains a token from the supplier to authenticate each new
        // connection.
        this.tokenSupplier = tokenSupplier;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger(UniversalConnectionPool.class.getPackageName());
    }

    @Override
    public String toString() {
        return "PoolDataSourceImpl[" + connectionPoolName + ", " + url + "]";
    }

    @Override
    public synchronized String getURL() {
        return url;
    }

    @Override
    public synchronized void setURL(String url) {
        this.url = url;
    }

    @Override
    public synchronized String getUser() {
        return user;
    }

    @Override
    public synchronized void setUser(String user) {
        this.user = user;
    }

    @Override
    public synchronized String getPassword() {
        return password;
    }

    @Override
    public synchronized void setPassword(String password) {
        this.password = password;
    }

    @Override
    public synchronized String getConnectionPoolName() {
        return connectionPoolName;
    }

    @Override
    public synchronized void setConnectionPoolName(String connectionPoolName) {
        this.connectionPoolName = connectionPoolName;
    }

    @Override
    public synchronized String getDatabaseName() {
        return databaseName;
    }

    @Override
    public synchronized void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    @Override
    public synchronized String getDataSourceName() {
        return dataSourceName;
    }

    @Override
    public synchronized void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    @Override
    public synchronized String getDescription() {
        return description;
    }

    @Override
    public synchronized void setDescription(String description) {
        this.description = description;
    }

    @Override
    public synchronized String getNetworkProtocol() {
        return networkProtocol;
    }

    @Override
    public synchronized void setNetworkProtocol(String networkProtocol) {
        this.networkProtocol = networkProtocol;
    }

    @Override
    public synchronized String getServerName() {
        return serverName;
    }

    @Override
    public synchronized void setServerName(String serverName) {
        this.serverName = serverName;
    }

    @Override
    public synchronized int getPortNumber() {
        return portNumber;
    }

    @Override
    public synchronized void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    @Override
    public synchronized String getRoleName() {
        return roleName;
    }

    @Override
    public synchronized void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    @Override
    public synchronized String getONSConfiguration() {
        return onsConfiguration;
    }

    @Override
    public synchronized void setONSConfiguration(String onsConfiguration) {
        this.onsConfiguration = onsConfiguration;
    }

    @Override
    public synchronized String getSQLForValidateConnection() {
        return sqlForValidateConnection;
    }

    @Override
    public synchronized void setSQLForValidateConnection(String sqlForValidateConnection) {
        this.sqlForValidateConnection = sqlForValidateConnection;
    }

    @Override
    public synchronized int getInitialPoolSize() {
        return initialPoolSize;
    }

    @Override
    public synchronized void setInitialPoolSize(int initialPoolSize) {
        this.initialPoolSize = initialPoolSize;
    }

    @Override
    public synchronized int getMinPoolSize() {
        return minPoolSize;
    }

    @Override
    public synchronized void setMinPoolSize(int minPoolSize) {
        // Any value is stored without a check here, including negatives or one above the maximum
        // pool size; the vendor's setter rejects an invalid value with SQLException.
        this.minPoolSize = minPoolSize;
    }

    @Override
    public synchronized int getMaxPoolSize() {
        return maxPoolSize;
    }

    @Override
    public synchronized void setMaxPoolSize(int maxPoolSize) {
        // Any value is stored without a check here, including zero, negatives or one below the
        // minimum pool size; the vendor's setter rejects an invalid value with SQLException.
        this.maxPoolSize = maxPoolSize;
    }

    @Override
    public synchronized int getMaxStatements() {
        return maxStatements;
    }

    @Override
    public synchronized void setMaxStatements(int maxStatements) {
        this.maxStatements = maxStatements;
    }

    @Override
    public synchronized int getAbandonedConnectionTimeout() {
        return abandonedConnectionTimeout;
    }

    @Override
    public synchronized void setAbandonedConnectionTimeout(int abandonedConnectionTimeout) {
        this.abandonedConnectionTimeout = abandonedConnectionTimeout;
    }

    @Override
    public synchronized int getConnectionHarvestMaxCount() {
        return connectionHarvestMaxCount;
    }

    @Override
    public synchronized void setConnectionHarvestMaxCount(int connectionHarvestMaxCount) {
        this.connectionHarvestMaxCount = connectionHarvestMaxCount;
    }

    @Override
    public synchronized int getConnectionHarvestTriggerCount() {
        return connectionHarvestTriggerCount;
    }

    @Override
    public synchronized void setConnectionHarvestTriggerCount(int connectionHarvestTriggerCount) {
        this.connectionHarvestTriggerCount = connectionHarvestTriggerCount;
    }

    @Override
    public synchronized int getConnectionLabelingHighCost() {
        return connectionLabelingHighCost;
    }

    @Override
    public synchronized void setConnectionLabelingHighCost(int connectionLabelingHighCost) {
        this.connectionLabelingHighCost = connectionLabelingHighCost;
    }

    @Override
    public synchronized int getConnectionRepurposeThreshold() {
        return connectionRepurposeThreshold;
    }

    @Override
    public synchronized void setConnectionRepurposeThreshold(int connectionRepurposeThreshold) {
        this.connectionRepurposeThreshold = connectionRepurposeThreshold;
    }

    @Override
    public synchronized int getConnectionValidationTimeout() {
        return connectionValidationTimeout;
    }

    @Override
    public synchronized void setConnectionValidationTimeout(int connectionValidationTimeout) {
        this.connectionValidationTimeout = connectionValidationTimeout;
    }

    @Override
    public synchronized int getConnectionWaitTimeout() {
        return connectionWaitTimeout;
    }

    @Override
    public synchronized void setConnectionWaitTimeout(int connectionWaitTimeout) {
        this.connectionWaitTimeout = connectionWaitTimeout;
    }

    @Override
    public synchronized int getHighCostConnectionReuseThreshold() {
        return highCostConnectionReuseThreshold;
    }

    @Override
    public synchronized void setHighCostConnectionReuseThreshold(int highCostConnectionReuseThreshold) {
        this.highCostConnectionReuseThreshold = highCostConnectionReuseThreshold;
    }

    @Override
    public synchronized int getInactiveConnectionTimeout() {
        return inactiveConnectionTimeout;
    }

    @Override
    public synchronized void setInactiveConnectionTimeout(int inactiveConnectionTimeout) {
        this.inactiveConnectionTimeout = inactiveConnectionTimeout;
    }

    @Override
    public synchronized int getMaxConnectionReuseCount() {
        return maxConnectionReuseCount;
    }

    @Override
    public synchronized void setMaxConnectionReuseCount(int maxConnectionReuseCount) {
        this.maxConnectionReuseCount = maxConnectionReuseCount;
    }

    @Override
    public synchronized long getMaxConnectionReuseTime() {
        return maxConnectionReuseTime;
    }

    @Override
    public synchronized void setMaxConnectionReuseTime(long maxConnectionReuseTime) {
        this.maxConnectionReuseTime = maxConnectionReuseTime;
    }

    @Override
    public synchronized int getMaxConnectionsPerShard() {
        return maxConnectionsPerShard;
    }

    @Override
    public synchronized void setMaxConnectionsPerShard(int maxConnectionsPerShard) {
        this.maxConnectionsPerShard = maxConnectionsPerShard;
    }

    @Override
    public synchronized int getMaxIdleTime() {
        return maxIdleTime;
    }

    @Override
    public synchronized void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    @Override
    public synchronized int getPropertyCycle() {
        return propertyCycle;
    }

    @Override
    public synchronized void setPropertyCycle(int propertyCycle) {
        this.propertyCycle = propertyCycle;
    }

    @Override
    public synchronized int getQueryTimeout() {
        return queryTimeout;
    }

    @Override
    public synchronized void setQueryTimeout(int queryTimeout) {
        this.queryTimeout = queryTimeout;
    }

    @Override
    public synchronized int getSecondsToTrustIdleConnection() {
        return secondsToTrustIdleConnection;
    }

    @Override
    public synchronized void setSecondsToTrustIdleConnection(int secondsToTrustIdleConnection) {
        this.secondsToTrustIdleConnection = secondsToTrustIdleConnection;
    }

    @Override
    public synchronized int getTimeoutCheckInterval() {
        return timeoutCheckInterval;
    }

    @Override
    public synchronized void setTimeoutCheckInterval(int timeoutCheckInterval) {
        this.timeoutCheckInterval = timeoutCheckInterval;
    }

    @Override
    public synchronized int getTimeToLiveConnectionTimeout() {
        return timeToLiveConnectionTimeout;
    }

    @Override
    public synchronized void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout) {
        this.timeToLiveConnectionTimeout = timeToLiveConnectionTimeout;
    }

    @Override
    public synchronized boolean getFastConnectionFailoverEnabled() {
        return fastConnectionFailoverEnabled;
    }

    @Override
    public synchronized void setFastConnectionFailoverEnabled(boolean fastConnectionFailoverEnabled) {
        this.fastConnectionFailoverEnabled = fastConnectionFailoverEnabled;
    }

    @Override
    public synchronized boolean isReadOnlyInstanceAllowed() {
        return readOnlyInstanceAllowed;
    }

    @Override
    public synchronized void setReadOnlyInstanceAllowed(boolean readOnlyInstanceAllowed) {
        this.readOnlyInstanceAllowed = readOnlyInstanceAllowed;
    }

    @Override
    public synchronized boolean getShardingMode() {
        return shardingMode;
    }

    @Override
    public synchronized void setShardingMode(boolean shardingMode) {
        this.shardingMode = shardingMode;
    }

    @Override
    public synchronized boolean getValidateConnectionOnBorrow() {
        return validateConnectionOnBorrow;
    }

    @Override
    public synchronized void setValidateConnectionOnBorrow(boolean validateConnectionOnBorrow) {
        this.validateConnectionOnBorrow = validateConnectionOnBorrow;
    }
}
