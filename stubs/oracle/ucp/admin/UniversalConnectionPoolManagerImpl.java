// Stand-in for the vendor connection pool's manager: only the members this program calls.
package oracle.ucp.admin;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.UniversalConnectionPoolException;

/**
 * The one manager of the pools of this process. With JMX on, the manager and each pool are MBeans
 * of the platform MBean server: {@code oracle.ucp.admin:name=UniversalConnectionPoolManager}
 * with the manager's operations, and
 * {@code oracle.ucp.admin.UniversalConnectionPoolMBean:name=<pool name>} with the operations
 * getName and getLifeCycleState.
 */
public class UniversalConnectionPoolManagerImpl implements UniversalConnectionPoolManager {

    private static final UniversalConnectionPoolManagerImpl INSTANCE = new UniversalConnectionPoolManagerImpl();

    private final Map<String, UniversalConnectionPool> pools = new TreeMap<>();

    private boolean jmxEnabled;

    /**
     * The interval is only stored and read back in this stub; no metric updates are scheduled from
     * it, whereas the real manager uses it to time its pool metric updates.
     */
    private int metricUpdateInterval = 30;

    private UniversalConnectionPoolManagerImpl() {
    }

    public static UniversalConnectionPoolManager getUniversalConnectionPoolManager()
            throws UniversalConnectionPoolException {
        return INSTANCE;
    }

    @Override
    public void createConnectionPool(UniversalConnectionPoolAdapter adapter) throws UniversalConnectionPoolException {
        setConnectionPool(adapter.createUniversalConnectionPool());
    }

    @Override
    public synchronized void setConnectionPool(UniversalConnectionPool pool) throws UniversalConnectionPoolException {
        if (pools.containsKey(pool.getName())) {
            throw new UniversalConnectionPoolException("A pool named " + pool.getName() + " already exists", 0);
        }
        pools.put(pool.getName(), pool);
        if (jmxEnabled) {
            register(pool);
        }
    }

    @Override
    public void destroyConnectionPool(String poolName) throws UniversalConnectionPoolException {
        UniversalConnectionPool pool;
        synchronized (this) {
            pool = getConnectionPool(poolName);
            pools.remove(poolName);
            if (jmxEnabled) {
                unregister(poolObjectName(poolName));
            }
        }
        pool.stop();
    }

    @Override
    public synchronized UniversalConnectionPool getConnectionPool(String poolName)
            throws UniversalConnectionPoolException {
        UniversalConnectionPool pool = pools.get(poolName);
        if (pool == null) {
            throw new UniversalConnectionPoolException("No pool named " + poolName, 0);
        }
        return pool;
    }

    @Override
    public synchronized String[] getConnectionPoolNames() {
        return pools.keySet().toArray(new String[0]);
    }

    /**
     * The level of the pool's loggers (package oracle.ucp).
     */
    @Override
    public Level getLogLevel() {
        return Logger.getLogger(UniversalConnectionPool.class.getPackageName()).getLevel();
    }

    @Override
    public void setLogLevel(Level level) {
        Logger.getLogger(UniversalConnectionPool.class.getPackageName()).setLevel(level);
    }

    @Override
    public synchronized int getMetricUpdateInterval() {
        return metricUpdateInterval;
    }

    @Override
    public synchronized void setMetricUpdateInterval(int interval) {
        this.metricUpdateInterval = interval;
    }

    @Override
    public synchronized boolean isJmxEnabled() {
        return jmxEnabled;
    }

    @Override
    public synchronized void setJmxEnabled(boolean enabled) throws UniversalConnectionPoolException {
        if (enabled == jmxEnabled) {
            return;
        }
        if (enabled) {
            register(new ReflectiveMBean(this, UniversalConnectionPoolManager.class), managerObjectName());
            for (UniversalConnectionPool pool : pools.values()) {
                register(pool);
            }
        } else {
            unregister(managerObjectName());
            for (String name : pools.keySet()) {
                unregister(poolObjectName(name));
            }
        }
        jmxEnabled = enabled;
    }

    @Override
    public void purgeConnectionPool(String poolName) throws UniversalConnectionPoolException {
        getConnectionPool(poolName).purge();
    }

    @Override
    public void reconfigureConnectionPool(String poolName, Properties properties)
            throws UniversalConnectionPoolException {
        getConnectionPool(poolName).reconfigure(properties);
    }

    @Override
    public void recycleConnectionPool(String poolName) throws UniversalConnectionPoolException {
        getConnectionPool(poolName).recycle();
    }

    @Override
    public void refreshConnectionPool(String poolName) throws UniversalConnectionPoolException {
        getConnectionPool(poolName).refresh();
    }

    @Override
    public void startConnectionPool(String poolName) throws UniversalConnectionPoolException {
        getConnectionPool(poolName).start();
    }

    @Override
    public void stopConnectionPool(String poolName) throws UniversalConnectionPoolException {
        getConnectionPool(poolName).stop();
    }

    @Override
    public void startMetricsCollection(String poolName) throws UniversalConnectionPoolException {
        getConnectionPool(poolName).setMetricsCollection(true);
    }

    @Override
    public void stopMetricsCollection(String poolName) throws UniversalConnectionPoolException {
        getConnectionPool(poolName).setMetricsCollection(false);
    }

    /**
     * The operations of a pool's MBean.
     */
    interface PoolOperations {

        String getName();

        String getLifeCycleState();
    }

    private void register(UniversalConnectionPool pool) throws UniversalConnectionPoolException {
        PoolOperations operations = new PoolOperations() {
            @Override
            public String getName() {
                return pool.getName();
            }

            @Override
            public String getLifeCycleState() {
                return pool.getLifeCycleState().toString();
            }
        };
        register(new ReflectiveMBean(operations, PoolOperations.class), poolObjectName(pool.getName()));
    }

    private static void register(Object mbean, ObjectName name) throws UniversalConnectionPoolException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            if (!server.isRegistered(name)) {
                server.registerMBean(mbean, name);
            }
        } catch (JMException e) {
            throw new UniversalConnectionPoolException("Cannot register the MBean " + name, 0, e);
        }
    }

    private static void unregister(ObjectName name) throws UniversalConnectionPoolException {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
        } catch (JMException e) {
            throw new UniversalConnectionPoolException("Cannot unregister the MBean " + name, 0, e);
        }
    }

    private static ObjectName managerObjectName() throws UniversalConnectionPoolException {
        return objectName("oracle.ucp.admin:name=UniversalConnectionPoolManager");
    }

    private static ObjectName poolObjectName(String poolName) throws UniversalConnectionPoolException {
        return objectName("oracle.ucp.admin.UniversalConnectionPoolMBean:name=" + ObjectName.quote(poolName));
    }

    private static ObjectName objectName(String name) throws UniversalConnectionPoolException {
        try {
            return new ObjectName(name);
        } catch (JMException e) {
            throw new UniversalConnectionPoolException("Bad MBean name " + name, 0, e);
        }
    }
}
