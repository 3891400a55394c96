/*
 * Exposes the UCP pool manager as an injectable component by wrapping the single manager returned
 * by UniversalConnectionPoolManagerImpl and forwarding every interface call to it unchanged. The
 * constructor obtains that manager once and sets its JMX flag from the injected value, so the rest
 * of the class just delegates. Any pool created, started, reconfigured or destroyed through this
 * object acts on that shared manager. If obtaining the manager fails, the error is only logged and
 * the wrapper is still constructed.
 */
package oracle.dbtools.common.config.db;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.util.Properties;
import java.util.logging.Level;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

@Provides
public class UniversalConnectionPoolManagerProvider implements UniversalConnectionPoolManager {
    /**
     * The manager that every method forwards to; it is assigned once in the constructor and stays
     * null only if the lookup threw.
     */
    @SuppressWarnings("deprecation")
    private final UniversalConnectionPoolManager poolManager;

    /**
     * Convenience constructor for callers outside injection; it turns JMX on by passing true.
     */
    public UniversalConnectionPoolManagerProvider(Log log) {
        this(log, true);
    }

    /**
     * Injection constructor; the JMX switch comes from the value bound under the name
     * jdbc.ucp.enableJMX.
     */
    @Inject
    @SuppressWarnings("deprecation")
    public UniversalConnectionPoolManagerProvider(Log log, @Named("jdbc.ucp.enableJMX") boolean enableJMX) {
        // A local is used because the final field must be assigned exactly once, which cannot be
        // done from both inside the try and after the catch.
        @SuppressWarnings("deprecation")
		UniversalConnectionPoolManager poolManager = null;
        try {
            poolManager = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
            // If only this call throws, the manager obtained above is still kept, so the wrapper
            // works with whatever JMX setting the manager already had.
            poolManager.setJmxEnabled(enableJMX);
        } catch (UniversalConnectionPoolException e) {
            // The exception is logged rather than rethrown, so construction always succeeds even
            // when the lookup itself failed.
            log.severe(e);
        }
        this.poolManager = poolManager;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void createConnectionPool(UniversalConnectionPoolAdapter adapter) throws UniversalConnectionPoolException {
        // Each override from here on passes its arguments straight through and propagates any
        // UniversalConnectionPoolException unchanged.
        poolManager.createConnectionPool(adapter);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void destroyConnectionPool(String poolName) throws UniversalConnectionPoolException {
        poolManager.destroyConnectionPool(poolName);
    }

    @Override
    @SuppressWarnings("deprecation")
    public UniversalConnectionPool getConnectionPool(String poolName) throws UniversalConnectionPoolException {
        return poolManager.getConnectionPool(poolName);
    }

    @Override
    @SuppressWarnings("deprecation")
    public String[] getConnectionPoolNames() throws UniversalConnectionPoolException {
        return poolManager.getConnectionPoolNames();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Level getLogLevel() {
        return poolManager.getLogLevel();
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getMetricUpdateInterval() {
        return poolManager.getMetricUpdateInterval();
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean isJmxEnabled() {
        return poolManager.isJmxEnabled();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void purgeConnectionPool(String poolName) throws UniversalConnectionPoolException {
        poolManager.purgeConnectionPool(poolName);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void reconfigureConnectionPool(String poolName, Properties properties) throws UniversalConnectionPoolException {
        poolManager.reconfigureConnectionPool(poolName, properties);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void recycleConnectionPool(String poolName) throws UniversalConnectionPoolException {
        poolManager.recycleConnectionPool(poolName);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void refreshConnectionPool(String poolName) throws UniversalConnectionPoolException {
        poolManager.refreshConnectionPool(poolName);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setConnectionPool(UniversalConnectionPool pool) throws UniversalConnectionPoolException {
        poolManager.setConnectionPool(pool);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setJmxEnabled(boolean enabled) throws UniversalConnectionPoolException {
        poolManager.setJmxEnabled(enabled);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setLogLevel(Level level) {
        poolManager.setLogLevel(level);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void setMetricUpdateInterval(int interval) throws UniversalConnectionPoolException {
        // Forwarded as is; the interval value is not checked here.
        poolManager.setMetricUpdateInterval(interval);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void startConnectionPool(String poolName) throws UniversalConnectionPoolException {
        poolManager.startConnectionPool(poolName);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void startMetricsCollection(String poolName) throws UniversalConnectionPoolException {
        poolManager.startMetricsCollection(poolName);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void stopConnectionPool(String poolName) throws UniversalConnectionPoolException {
        poolManager.stopConnectionPool(poolName);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void stopMetricsCollection(String poolName) throws UniversalConnectionPoolException {
        poolManager.stopMetricsCollection(poolName);
    }
}
