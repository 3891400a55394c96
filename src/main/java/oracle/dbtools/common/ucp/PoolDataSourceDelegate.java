/*
 * Wraps a UCP PoolDataSource so that borrowing a connection is traced with OpenTelemetry, while
 * every other operation is forwarded to the wrapped pool unchanged. All four getConnection
 * overloads funnel into the three-argument one, which opens a "get-connection" span around the
 * wrapped pool's own getConnection and records any failure on it. The wrapper keeps no pool state
 * of its own: the only field is the wrapped pool, and settings, callbacks, statistics and identity
 * all come from it. Subclasses build it through the protected constructor and can reach the target
 * through the protected delegate() accessor.
 */
package oracle.dbtools.common.ucp;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Scope;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

import oracle.dbtools.common.tracing.OrdsTracer;
import oracle.jdbc.AccessToken;
import oracle.jdbc.OracleShardingKeyBuilder;
import oracle.ucp.ConnectionAffinityCallback;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.ConnectionInitializationCallback;
import oracle.ucp.jdbc.JDBCConnectionPoolStatistics;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.UCPConnectionBuilder;

/**
 * Delegate for PoolDataSource for the purpose of tracing getConnection on the PoolDataSource.
 *
 * @see PoolDataSource
 */
public class PoolDataSourceDelegate implements PoolDataSource {

    @Override
    public UCPConnectionBuilder createConnectionBuilder() {
        // The builder comes from the wrapped pool, so connections obtained through it go straight
        // to that pool and are not wrapped in the "get-connection" span that this class's
        // getConnection methods open.
        return delegate().createConnectionBuilder();
    }

    @Override
    public OracleShardingKeyBuilder createShardingKeyBuilder() {
        return delegate().createShardingKeyBuilder();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is answered by the wrapped pool with obj passed unchanged, and hashCode below
        // does the same, so the pair stays consistent with the wrapped pool rather than with this
        // wrapper's identity.
        return delegate().equals(obj);
    }

    @Override
    public int getAbandonedConnectionTimeout() {
        return delegate().getAbandonedConnectionTimeout();
    }

    @Override
    public int getAvailableConnectionsCount() throws SQLException {
        // Counts reflect the whole wrapped pool, including connections borrowed through other
        // references to it, not just those borrowed through this wrapper.
        return delegate().getAvailableConnectionsCount();
    }

    @Override
    public int getBorrowedConnectionsCount() throws SQLException {
        return delegate().getBorrowedConnectionsCount();
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Nulls stand in for the missing user, password and labels so that one traced path serves
        // every overload; the wrapped pool decides what a null argument means.
        return getConnection(null, null, null);
    }

    public Connection getConnection(Properties labels) throws SQLException {
        // No @Override here, but it still routes through the traced three-argument overload, so
        // labelled borrows get the same span as the others.
        return getConnection(null, null, labels);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return getConnection(username, password, null);
    }

    @Override
    public Connection getConnection(String username, String password, Properties labels) throws SQLException {
        // The span is started before the try block so it exists in both the catch and finally
        // blocks, and finally ends it whether the borrow succeeds or fails.
        Span span = OrdsTracer.tracer().spanBuilder("get-connection").startSpan();
        // Making the span current for the duration of the wrapped call lets any spans started
        // inside the pool become its children; try-with-resources closes the Scope before the
        // catch and finally blocks run, so the span is no longer current when the error is
        // recorded or the span is ended.
        try (Scope scope = span.makeCurrent()) {
            return delegate().getConnection(username, password, labels);
        } catch (Throwable t) {
            // Catching Throwable means runtime exceptions and errors are recorded on the span as
            // well as SQLException.
            OrdsTracer.recordSpanError(span, t);
            // Rethrowing the same object keeps the caller's exception unchanged; Java's precise
            // rethrow lets this compile because the try body can only throw SQLException or
            // unchecked throwables.
            throw t;
        } finally {
            span.end();
        }
    }

    @Override
    public String getConnectionFactoryClassName() {
        return delegate().getConnectionFactoryClassName();
    }

    @Override
    public Properties getConnectionFactoryProperties() {
        // Whatever Properties object the wrapped pool returns is handed back as is; this wrapper
        // adds no copy of its own.
        return delegate().getConnectionFactoryProperties();
    }

    @Override
    public String getConnectionFactoryProperty(String propertyName) {
        return delegate().getConnectionFactoryProperty(propertyName);
    }

    @Override
    public int getConnectionHarvestMaxCount() {
        return delegate().getConnectionHarvestMaxCount();
    }

    @Override
    public int getConnectionHarvestTriggerCount() {
        return delegate().getConnectionHarvestTriggerCount();
    }

    @Override
    public ConnectionInitializationCallback getConnectionInitializationCallback() {
        return delegate().getConnectionInitializationCallback();
    }

    @Override
    public int getConnectionLabelingHighCost() {
        return delegate().getConnectionLabelingHighCost();
    }

    @Override
    public String getConnectionPoolName() {
        return delegate().getConnectionPoolName();
    }

    @Override
    public Properties getConnectionProperties() {
        return delegate().getConnectionProperties();
    }

    @Override
    public String getConnectionProperty(String propertyName) {
        return delegate().getConnectionProperty(propertyName);
    }

    @Override
    public int getConnectionRepurposeThreshold() {
        return delegate().getConnectionRepurposeThreshold();
    }

    @Override
    public int getConnectionValidationTimeout() {
        return delegate().getConnectionValidationTimeout();
    }

    @Override
    public int getConnectionWaitTimeout() {
        return delegate().getConnectionWaitTimeout();
    }

    @Override
    public String getDatabaseName() {
        return delegate().getDatabaseName();
    }

    @Override
    public String getDataSourceName() {
        return delegate().getDataSourceName();
    }

    @Override
    public String getDescription() {
        return delegate().getDescription();
    }

    @Override
    public boolean getFastConnectionFailoverEnabled() {
        return delegate().getFastConnectionFailoverEnabled();
    }

    @Override
    public int getHighCostConnectionReuseThreshold() {
        return delegate().getHighCostConnectionReuseThreshold();
    }

    @Override
    public int getInactiveConnectionTimeout() {
        return delegate().getInactiveConnectionTimeout();
    }

    @Override
    public int getInitialPoolSize() {
        return delegate().getInitialPoolSize();
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return delegate().getLoginTimeout();
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        // Log writer and login timeout live on the wrapped pool, so setting them through this
        // wrapper or directly on the pool has the same effect.
        return delegate().getLogWriter();
    }

    @Override
    public int getMaxConnectionReuseCount() {
        return delegate().getMaxConnectionReuseCount();
    }

    @Override
    public long getMaxConnectionReuseTime() {
        return delegate().getMaxConnectionReuseTime();
    }

    @Override
    public int getMaxConnectionsPerService() {
        return delegate().getMaxConnectionsPerService();
    }

    @Override
    public int getMaxConnectionsPerShard() {
        return delegate().getMaxConnectionsPerShard();
    }

    @Override
    public int getMaxIdleTime() {
        return delegate().getMaxIdleTime();
    }

    @Override
    public int getMaxPoolSize() {
        return delegate().getMaxPoolSize();
    }

    @Override
    public int getMaxStatements() {
        return delegate().getMaxStatements();
    }

    @Override
    public int getMinPoolSize() {
        return delegate().getMinPoolSize();
    }

    @Override
    public String getNetworkProtocol() {
        return delegate().getNetworkProtocol();
    }

    @Override
    public String getONSConfiguration() throws SQLException {
        return delegate().getONSConfiguration();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        // A SQLFeatureNotSupportedException from the wrapped pool propagates to the caller
        // unchanged.
        return delegate().getParentLogger();
    }

    @Override
    public String getPassword() {
        // Returns the wrapped pool's configured password as it reports it; nothing is masked here.
        return delegate().getPassword();
    }

    @Override
    public Properties getPdbRoles() {
        return delegate().getPdbRoles();
    }

    @Override
    public int getPortNumber() {
        return delegate().getPortNumber();
    }

    @Override
    public int getPropertyCycle() {
        return delegate().getPropertyCycle();
    }

    @Override
    public int getQueryTimeout() {
        return delegate().getQueryTimeout();
    }

    @Override
    public String getRoleName() {
        return delegate().getRoleName();
    }

    @Override
    public int getSecondsToTrustIdleConnection() {
        return delegate().getSecondsToTrustIdleConnection();
    }

    @Override
    public String getServerName() {
        return delegate().getServerName();
    }

    @Override
    public String getServiceName() {
        return delegate().getServiceName();
    }

    @Override
    public boolean getShardingMode() {
        return delegate.getShardingMode();
    }

    @Override
    public String getSQLForValidateConnection() {
        return delegate().getSQLForValidateConnection();
    }

    @Override
    public JDBCConnectionPoolStatistics getStatistics() {
        // Statistics are the wrapped pool's, so borrows made through this wrapper and through any
        // other holder of the same pool are counted together.
        return delegate().getStatistics();
    }

    @Override
    public int getTimeoutCheckInterval() {
        return delegate().getTimeoutCheckInterval();
    }

    @Override
    public int getTimeToLiveConnectionTimeout() {
        return delegate().getTimeToLiveConnectionTimeout();
    }

    @Override
    public String getURL() {
        return delegate().getURL();
    }

    @Override
    public String getUser() {
        return delegate().getUser();
    }

    @Override
    public boolean getValidateConnectionOnBorrow() {
        return delegate().getValidateConnectionOnBorrow();
    }

    @Override
    public int hashCode() {
        // Hash follows the wrapped pool so that a wrapper and its equals result stay in step.
        return delegate().hashCode();
    }

    @Override
    public boolean isReadOnlyInstanceAllowed() {
        return delegate().isReadOnlyInstanceAllowed();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // The answer comes from the wrapped pool and takes no account of this wrapper's own class.
        return delegate().isWrapperFor(iface);
    }

    @Override
    public void reconfigureDataSource(Properties properties) throws SQLException {
        // Reconfiguration changes the shared wrapped pool, so the new settings are seen by every
        // holder of that pool, not just by callers of this wrapper.
        delegate().reconfigureDataSource(properties);
    }

    @Override
    public void registerConnectionAffinityCallback(ConnectionAffinityCallback cbk) throws SQLException {
        // Callbacks are registered on the wrapped pool, so they also apply to connections that
        // come back through the traced getConnection path.
        delegate().registerConnectionAffinityCallback(cbk);
    }

    @Override
    public void registerConnectionInitializationCallback(ConnectionInitializationCallback cbk) throws SQLException {
        delegate().registerConnectionInitializationCallback(cbk);
    }

    @Override
    public void registerConnectionLabelingCallback(ConnectionLabelingCallback cbk) throws SQLException {
        delegate().registerConnectionLabelingCallback(cbk);
    }

    @Override
    public void removeConnectionAffinityCallback() throws SQLException {
        delegate().removeConnectionAffinityCallback();
    }

    @Override
    public void removeConnectionLabelingCallback() throws SQLException {
        delegate().removeConnectionLabelingCallback();
    }

    @Override
    public void setAbandonedConnectionTimeout(int abandonedConnectionTimeout) throws SQLException {
        // Like every setter below, this writes straight to the wrapped pool; nothing is cached
        // here, so a later getter through the wrapper reads back the pool's current value.
        delegate().setAbandonedConnectionTimeout(abandonedConnectionTimeout);
    }

    @Override
    public void setConnectionFactoryClassName(String className) throws SQLException {
        delegate().setConnectionFactoryClassName(className);
    }

    @Override
    public void setConnectionFactoryProperties(Properties properties) throws SQLException {
        delegate().setConnectionFactoryProperties(properties);
    }

    @Override
    public void setConnectionFactoryProperty(String name, String value) throws SQLException {
        delegate().setConnectionFactoryProperty(name, value);
    }

    @Override
    public void setConnectionHarvestMaxCount(int connectionHarvestMaxCount) throws SQLException {
        delegate().setConnectionHarvestMaxCount(connectionHarvestMaxCount);
    }

    @Override
    public void setConnectionHarvestTriggerCount(int connectionHarvestTriggerCount) throws SQLException {
        delegate().setConnectionHarvestTriggerCount(connectionHarvestTriggerCount);
    }

    @Override
    public void setConnectionLabelingHighCost(int highCost) throws SQLException {
        delegate().setConnectionLabelingHighCost(highCost);
    }

    @Override
    public void setConnectionPoolName(String poolName) throws SQLException {
        delegate().setConnectionPoolName(poolName);
    }

    @Override
    public void setConnectionProperties(Properties properties) throws SQLException {
        delegate().setConnectionProperties(properties);
    }

    @Override
    public void setConnectionProperty(String name, String value) throws SQLException {
        delegate().setConnectionProperty(name, value);
    }

    @Override
    public void setConnectionRepurposeThreshold(int threshold) throws SQLException {
        delegate().setConnectionRepurposeThreshold(threshold);
    }

    @Override
    public void setConnectionValidationTimeout(int timeout) throws SQLException {
        delegate().setConnectionValidationTimeout(timeout);
    }

    @Override
    public void setConnectionWaitTimeout(int waitTimeout) throws SQLException {
        delegate().setConnectionWaitTimeout(waitTimeout);
    }

    @Override
    public void setDatabaseName(String databaseName) throws SQLException {
        delegate().setDatabaseName(databaseName);
    }

    @Override
    public void setDataSourceName(String dataSourceName) throws SQLException {
        delegate().setDataSourceName(dataSourceName);
    }

    @Override
    public void setDescription(String description) throws SQLException {
        delegate().setDescription(description);
    }

    @Override
    public void setFastConnectionFailoverEnabled(boolean failoverEnabled) throws SQLException {
        delegate().setFastConnectionFailoverEnabled(failoverEnabled);
    }

    @Override
    public void setHighCostConnectionReuseThreshold(int threshold) throws SQLException {
        delegate().setHighCostConnectionReuseThreshold(threshold);
    }

    @Override
    public void setHostnameResolver(HostnameResolver hostnameResolver) {
        // Unlike most setters this one declares no SQLException, matching the interface method it
        // implements.
        delegate().setHostnameResolver(hostnameResolver);
    }

    @Override
    public void setInactiveConnectionTimeout(int inactivityTimeout) throws SQLException {
        delegate().setInactiveConnectionTimeout(inactivityTimeout);
    }

    @Override
    public void setInitialPoolSize(int initialPoolSize) throws SQLException {
        delegate().setInitialPoolSize(initialPoolSize);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        delegate().setLoginTimeout(seconds);
    }

    @Override
    public void setLogWriter(PrintWriter logWriter) throws SQLException {
        delegate().setLogWriter(logWriter);
    }

    @Override
    public void setMaxConnectionReuseCount(int maxConnectionReuseCount) throws SQLException {
        delegate().setMaxConnectionReuseCount(maxConnectionReuseCount);
    }

    @Override
    public void setMaxConnectionReuseTime(long maxConnectionReuseTime) throws SQLException {
        delegate().setMaxConnectionReuseTime(maxConnectionReuseTime);
    }

    @Override
    public void setMaxConnectionsPerShard(int maxConnectionsPerShard) throws SQLException {
        delegate().setMaxConnectionsPerShard(maxConnectionsPerShard);
    }

    @Override
    public void setMaxIdleTime(int idleTime) throws SQLException {
        delegate().setMaxIdleTime(idleTime);
    }

    @Override
    public void setMaxPoolSize(int maxPoolSize) throws SQLException {
        delegate().setMaxPoolSize(maxPoolSize);
    }

    @Override
    public void setMaxStatements(int maxStatements) throws SQLException {
        delegate().setMaxStatements(maxStatements);
    }

    @Override
    public void setMinPoolSize(int minPoolSize) throws SQLException {
        delegate().setMinPoolSize(minPoolSize);
    }

    @Override
    public void setNetworkProtocol(String networkProtocol) throws SQLException {
        delegate().setNetworkProtocol(networkProtocol);
    }

    @Override
    public void setONSConfiguration(String onsConfiguration) throws SQLException {
        delegate().setONSConfiguration(onsConfiguration);
    }

    @Override
    public void setPassword(String password) throws SQLException {
        // The password goes straight to the wrapped pool; this wrapper never stores it.
        delegate().setPassword(password);
    }

    @Override
    public void setPortNumber(int portNumber) throws SQLException {
        delegate().setPortNumber(portNumber);
    }

    @Override
    public void setPropertyCycle(int propertyCycle) throws SQLException {
        delegate().setPropertyCycle(propertyCycle);
    }

    @Override
    public void setQueryTimeout(int queryTimeout) throws SQLException {
        delegate().setQueryTimeout(queryTimeout);
    }

    @Override
    public void setReadOnlyInstanceAllowed(boolean readOnlyInstanceAllowed) throws SQLException {
        delegate().setReadOnlyInstanceAllowed(readOnlyInstanceAllowed);
    }

    @Override
    public void setRoleName(String roleName) throws SQLException {
        delegate().setRoleName(roleName);
    }

    @Override
    public void setSecondsToTrustIdleConnection(int secondsToTrustIdleConnection) throws SQLException {
        delegate().setSecondsToTrustIdleConnection(secondsToTrustIdleConnection);
    }

    @Override
    public void setServerName(String serverName) throws SQLException {
        delegate().setServerName(serverName);
    }

    @Override
    public void setShardingMode(boolean shardingMode) throws SQLException {
        delegate().setShardingMode(shardingMode);
    }

    @Override
    public void setSQLForValidateConnection(String SQLString) throws SQLException {
        delegate().setSQLForValidateConnection(SQLString);
    }

    @Override
    public void setSSLContext(SSLContext sslContext) {
        // The SSL context is set on the wrapped pool and applies to the connections that pool
        // creates from then on.
        delegate().setSSLContext(sslContext);
    }

    @Override
    public void setTimeoutCheckInterval(int timeInterval) throws SQLException {
        delegate().setTimeoutCheckInterval(timeInterval);
    }

    @Override
    public void setTimeToLiveConnectionTimeout(int timeToLiveConnectionTimeout) throws SQLException {
        delegate().setTimeToLiveConnectionTimeout(timeToLiveConnectionTimeout);
    }

    @Override
    public void setTokenSupplier(Supplier<? extends AccessToken> tokenSupplier) throws SQLException {
        // The token supplier is held by the wrapped pool, which calls it when it needs an access
        // token; this wrapper only passes it through.
        delegate().setTokenSupplier(tokenSupplier);
    }

    @Override
    public void setURL(String url) throws SQLException {
        delegate().setURL(url);
    }

    @Override
    public void setUser(String user) throws SQLException {
        delegate().setUser(user);
    }

    @Override
    public void setValidateConnectionOnBorrow(boolean validateConnectionOnBorrow) throws SQLException {
        delegate().setValidateConnectionOnBorrow(validateConnectionOnBorrow);
    }

    @Override
    public String toString() {
        // The text shown is the wrapped pool's, so logs do not reveal that calls pass through this
        // wrapper.
        return delegate().toString();
    }

    @Override
    public void unregisterConnectionInitializationCallback() throws SQLException {
        delegate().unregisterConnectionInitializationCallback();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwrapping is done by the wrapped pool, so asking for this wrapper's own class is
        // answered by that pool.
        return delegate().unwrap(iface);
    }

    /**
     * Sets the delegate PoolDataSource to which this instance delegates calls.
     * @param delegate the PoolDataSource to delegate to
     */
    protected PoolDataSourceDelegate(PoolDataSource delegate) {
        // The argument must be non-null, since every forwarding method dereferences it; it is
        // fixed for the wrapper's lifetime.
        this.delegate = delegate;
    }

    /**
     * Gets the delegate PoolDataSource to which this instance delegates calls.
     * @return the delegate for this instance
     */
    protected PoolDataSource delegate() {
        // Protected so subclasses can reach the wrapped pool directly, for example to call pool
        // methods without opening a span.
        return delegate;
    }

    /**
     * Sole state of the wrapper; final, so the target cannot be swapped after construction.
     */
    private final PoolDataSource delegate;
}
