// Stand-in for the vendor connection pool's UniversalConnectionPoolManager: only the members this program calls.
package oracle.ucp.admin;

import java.util.Properties;
import java.util.logging.Level;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

/**
 * Keeps the pools of this process by name and runs their life cycle.
 */
public interface UniversalConnectionPoolManager {

    void createConnectionPool(UniversalConnectionPoolAdapter adapter) throws UniversalConnectionPoolException;

    void destroyConnectionPool(String poolName) throws UniversalConnectionPoolException;

    UniversalConnectionPool getConnectionPool(String poolName) throws UniversalConnectionPoolException;

    String[] getConnectionPoolNames() throws UniversalConnectionPoolException;

    Level getLogLevel();

    void setLogLevel(Level level);

    int getMetricUpdateInterval();

    void setMetricUpdateInterval(int interval) throws UniversalConnectionPoolException;

    boolean isJmxEnabled();

    void setJmxEnabled(boolean enabled) throws UniversalConnectionPoolException;

    void purgeConnectionPool(String poolName) throws UniversalConnectionPoolException;

    void reconfigureConnectionPool(String poolName, Properties properties) throws UniversalConnectionPoolException;

    void recycleConnectionPool(String poolName) throws UniversalConnectionPoolException;

    void refreshConnectionPool(String poolName) throws UniversalConnectionPoolException;

    void setConnectionPool(UniversalConnectionPool pool) throws UniversalConnectionPoolException;

    void startConnectionPool(String poolName) throws UniversalConnectionPoolException;

    void stopConnectionPool(String poolName) throws UniversalConnectionPoolException;

    void startMetricsCollection(String poolName) throws UniversalConnectionPoolException;

    void stopMetricsCollection(String poolName) throws UniversalConnectionPoolException;
}
