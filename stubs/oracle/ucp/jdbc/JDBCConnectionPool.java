// Part of the stand-in for the vendor connection pool: the pool of connections behind a
// PoolDataSourceImpl.
package oracle.ucp.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;
import oracle.ucp.UniversalConnectionPoolLifeCycleState;

/**
 * Physical connections come from the connection factory class of the data source (a DataSource or
 * a Driver), opened with its URL, user, password and connection properties. A borrow takes an
 * available connection of the same user (with labels: the one the labeling callback rates cheapest,
 * configured by it when the cost is not 0), else opens one while the pool is below its maximum size
 * or, when it is full, in place of the least recently used idle connection of another user, which
 * it closes, else waits for a return up to the connection wait timeout. Each borrow hands out a new
 * proxy of the physical connection that is also a {@link LabelableConnection} and a
 * {@link ValidConnection}; closing it returns the connection, which is closed instead when it was
 * marked invalid, has reached its reuse count or time, or belongs to a purge. Idle connections
 * above the minimum size are closed after the inactive connection timeout, checked on each borrow
 * and return.
 */
final class JDBCConnectionPool implements UniversalConnectionPool {

    /** SQL error code of a failed borrow; the cause is a UniversalConnectionPoolException. */
    private static final int BORROW_FAILED = 29;

    /** The pool is not in a state that allows the call. */
    private static final int INVALID_LIFE_CYCLE_STATE = 45060;

    /** Every connection is borrowed, and none came back within the wait timeout. */
    private static final int ALL_CONNECTIONS_IN_USE = 45064;

    private static final Logger LOG = Logger.getLogger(UniversalConnectionPool.class.getPackageName());

    private final PoolDataSourceImpl settings;

    private final String name;

    private final Object lock = new Object();

    private final Deque<Pooled> available = new ArrayDeque<>();

    private final Set<Pooled> borrowed = new HashSet<>();

    private final Statistics statistics = new Statistics();

    private UniversalConnectionPoolLifeCycleState state = UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED;

    private int opening;

    private int generation;

    private boolean collectingMetrics = true;

    JDBCConnectionPool(PoolDataSourceImpl settings, String name) {
        this.settings = settings;
        this.name = name;
    }

    /**
     * A physical connection and what the pool knows of it.
     */
    private static final class Pooled {

        final Connection physical;

        final String user;

        final long created = System.currentTimeMillis();

        final int generation;

        final Properties labels = new Properties();

        long lastUsed = created;

        int borrows;

        volatile boolean invalid;

        Pooled(Connection physical, String user, int generation) {
            this.physical = physical;
            this.user = user;
            this.generation = generation;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UniversalConnectionPoolLifeCycleState getLifeCycleState() {
        synchronized (lock) {
            return state;
        }
    }

    @Override
    public int getBorrowedConnectionsCount() {
        return statistics.getBorrowedConnectionsCount();
    }

    JDBCConnectionPoolStatistics statistics() {
        return statistics;
    }

    /**
     * Opens the initial connections; a connection that fails to open leaves the rest to the
     * borrows, which then report the error.
     */
    @Override
    public void start() throws UniversalConnectionPoolException {
        int initial;
        synchronized (lock) {
            if (state == UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING
                    || state == UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STARTING) {
                return;
            }
            state = UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STARTING;
            initial = Math.min(Math.max(settings.getInitialPoolSize(), settings.getMinPoolSize()),
                    settings.getMaxPoolSize());
        }
        List<Pooled> opened = new ArrayList<>();
        try {
            for (int i = 0; i < initial; i++) {
                opened.add(open(null, null));
            }
        } catch (SQLException e) {
            LOG.log(Level.FINE, "Cannot open the initial connections of " + name, e);
        }
        synchronized (lock) {
            available.addAll(opened);
            state = UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING;
            lock.notifyAll();
        }
    }

    @Override
    public void stop() {
        List<Pooled> closing;
        synchronized (lock) {
            state = UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPING;
            generation++;
            closing = new ArrayList<>(available);
            available.clear();
        }
        closeAll(closing);
        synchronized (lock) {
            state = UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_STOPPED;
            lock.notifyAll();
        }
    }

    @Override
    public void purge() {
        List<Pooled> closing;
        synchronized (lock) {
            generation++;
            closing = new ArrayList<>(available);
            available.clear();
        }
        closeAll(closing);
    }

    @Override
    public void refresh() throws UniversalConnectionPoolException {
        purge();
        List<Pooled> opened = new ArrayList<>();
        try {
            for (int i = 0; i < settings.getMinPoolSize(); i++) {
                opened.add(open(null, null));
            }
        } catch (SQLException e) {
            closeAll(opened);
            throw new UniversalConnectionPoolException("Cannot refresh the pool " + name, 0, e);
        }
        synchronized (lock) {
            available.addAll(opened);
            lock.notifyAll();
        }
    }

    @Override
    public void recycle() {
        List<Pooled> closing = new ArrayList<>();
        synchronized (lock) {
            for (Iterator<Pooled> i = available.iterator(); i.hasNext();) {
                Pooled pooled = i.next();
                if (!isUsable(pooled)) {
                    i.remove();
                    closing.add(pooled);
                }
            }
        }
        closeAll(closing);
    }

    @Override
    public void reconfigure(Properties properties) throws UniversalConnectionPoolException {
        try {
            settings.reconfigureDataSource(properties);
        } catch (SQLException e) {
            throw new UniversalConnectionPoolException(e.getMessage(), 0, e);
        }
    }

    @Override
    public void setMetricsCollection(boolean collect) {
        synchronized (lock) {
            collectingMetrics = collect;
        }
    }

    Connection borrow(String user, String password, Properties labels) throws SQLException {
        String key = user == null ? settings.getUser() : user;
        long deadline = System.currentTimeMillis() + 1000L * Math.max(0, settings.getConnectionWaitTimeout());
        int attempts = 0;
        while (true) {
            Pooled pooled = null;
            int cost = 0;
            List<Pooled> expired = new ArrayList<>();
            ConnectionLabelingCallback callback = labels == null ? null : settings.labelingCallback();
            synchronized (lock) {
                while (pooled == null) {
                    if (state != UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING) {
                        throw sqlException(new UniversalConnectionPoolException(
                                "The pool " + name + " is " + state, INVALID_LIFE_CYCLE_STATE));
                    }
                    // Idle and worn-out connections are swept only here, during a borrow, so a
                    // pool that nobody borrows from keeps its idle connections open past the
                    // inactive connection timeout. The real pool checks its timeouts from a
                    // background timer, every timeout check interval (30 seconds by default).
                    harvest(expired);
                    pooled = choose(key, labels, callback);
                    if (pooled != null) {
                        cost = callback == null ? 0 : callback.cost(labels, labels(pooled));
                        available.remove(pooled);
                        break;
                    }
                    if (total() < settings.getMaxPoolSize()) {
                        opening++;
                        break;
                    }
                    // a full pool closes an idle connection (of another user) to make room
                    if (!available.isEmpty()) {
                        expired.add(available.removeLast());
                        opening++;
                        break;
                    }
                    long wait = deadline - System.currentTimeMillis();
                    if (wait <= 0) {
                        throw sqlException(new UniversalConnectionPoolException("All connections of the pool "
                                + name + " are in use", ALL_CONNECTIONS_IN_USE));
                    }
                    try {
                        lock.wait(wait);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new SQLException("Interrupted while waiting for a connection", "08001", e);
                    }
                }
            }
            closeAll(expired);
            if (pooled == null) {
                try {
                    pooled = open(user, password);
                } finally {
                    synchronized (lock) {
                        opening--;
                    }
                }
                cost = callback == null ? 0 : callback.cost(labels, null);
            } else if (!validOnBorrow(pooled)) {
                discard(pooled);
                continue;
            }
            synchronized (lock) {
                borrowed.add(pooled);
                pooled.borrows++;
                pooled.lastUsed = System.currentTimeMillis();
                if (collectingMetrics) {
                    statistics.borrowedTotal++;
                    statistics.peak = Math.max(statistics.peak, total());
                }
            }
            Connection connection = new Borrowed(pooled).proxy;
            if (callback != null && cost != 0) {
                boolean configured;
                try {
                    configured = callback.configure(labels, connection);
                } catch (RuntimeException e) {
                    connection.close();
                    throw e;
                }
                if (!configured) {
                    connection.close();
                    if (++attempts > settings.getMaxPoolSize()) {
                        throw new SQLException("No connection of the pool " + name + " could be given the labels "
                                + labels, "08001");
                    }
                    continue;
                }
            }
            return connection;
        }
    }

    /**
     * The available connection of the user to borrow: the cheapest by the labeling callback when
     * labels are requested, else the most recently returned one.
     */
    private Pooled choose(String user, Properties labels, ConnectionLabelingCallback callback) {
        Pooled best = null;
        int bestCost = Integer.MAX_VALUE;
        for (Pooled pooled : available) {
            if (!Objects.equals(pooled.user, user)) {
                continue;
            }
            if (callback == null) {
                return pooled;
            }
            int cost = callback.cost(labels, labels(pooled));
            if (cost == 0) {
                return pooled;
            }
            if (cost < bestCost) {
                best = pooled;
                bestCost = cost;
            }
        }
        if (best != null && bestCost >= settings.getConnectionLabelingHighCost()
                && total() < settings.getMaxPoolSize()) {
            return null;
        }
        return best;
    }

    private static Properties labels(Pooled pooled) {
        synchronized (pooled.labels) {
            if (pooled.labels.isEmpty()) {
                return null;
            }
            Properties copy = new Properties();
            copy.putAll(pooled.labels);
            return copy;
        }
    }

    /**
     * Moves the idle connections past the inactive connection timeout or the maximum reuse time,
     * while more than the minimum remain, to expired.
     */
    private void harvest(List<Pooled> expired) {
        long now = System.currentTimeMillis();
        int inactive = settings.getInactiveConnectionTimeout();
        for (Iterator<Pooled> i = available.descendingIterator(); i.hasNext();) {
            Pooled pooled = i.next();
            boolean idle = inactive > 0 && now - pooled.lastUsed > inactive * 1000L;
            if ((idle && total() > settings.getMinPoolSize()) || !isUsable(pooled)) {
                i.remove();
                expired.add(pooled);
            }
        }
    }

    private boolean isUsable(Pooled pooled) {
        long reuseTime = settings.getMaxConnectionReuseTime();
        int reuseCount = settings.getMaxConnectionReuseCount();
        return !pooled.invalid && pooled.generation == generation
                && (reuseTime <= 0 || System.currentTimeMillis() - pooled.created < reuseTime * 1000L)
                && (reuseCount <= 0 || pooled.borrows < reuseCount);
    }

    private boolean validOnBorrow(Pooled pooled) {
        if (!settings.getValidateConnectionOnBorrow()) {
            return true;
        }
        int trust = settings.getSecondsToTrustIdleConnection();
        if (trust > 0 && System.currentTimeMillis() - pooled.lastUsed < trust * 1000L) {
            return true;
        }
        try {
            String sql = settings.getSQLForValidateConnection();
            if (sql == null || sql.isEmpty()) {
                return pooled.physical.isValid(settings.getConnectionValidationTimeout());
            }
            try (Statement stmt = pooled.physical.createStatement()) {
                stmt.execute(sql);
                return true;
            }
        } catch (SQLException e) {
            LOG.log(Level.FINE, "A connection of " + name + " failed validation", e);
            return false;
        }
    }

    private int total() {
        return available.size() + borrowed.size() + opening;
    }

    void giveBack(Pooled pooled) {
        boolean close;
        synchronized (lock) {
            borrowed.remove(pooled);
            if (collectingMetrics) {
                statistics.returnedTotal++;
            }
            close = state != UniversalConnectionPoolLifeCycleState.LIFE_CYCLE_RUNNING || !isUsable(pooled);
            if (!close) {
                pooled.lastUsed = System.currentTimeMillis();
                available.push(pooled);
            }
            lock.notifyAll();
        }
        if (close) {
            closePhysical(pooled);
        }
    }

    private void discard(Pooled pooled) {
        closePhysical(pooled);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private void closeAll(List<Pooled> closing) {
        for (Pooled pooled : closing) {
            closePhysical(pooled);
        }
    }

    private void closePhysical(Pooled pooled) {
        try {
            if (!pooled.physical.isClosed()) {
                try {
                    pooled.physical.close();
                } catch (SQLException e) {
                    // A transaction still open keeps the connection from closing: end it first.
                    pooled.physical.rollback();
                    pooled.physical.close();
                }
            }
        } catch (SQLException e) {
            LOG.log(Level.FINE, "Cannot close a connection of " + name, e);
        }
        synchronized (lock) {
            statistics.closedTotal++;
        }
    }

    /**
     * Opens a physical connection through the connection factory class.
     */
    private Pooled open(String user, String password) throws SQLException {
        String className = settings.getConnectionFactoryClassName();
        if (className == null) {
            throw new SQLException("The pool " + name + " has no connection factory class", "08001");
        }
        Object factory;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> type;
            try {
                type = Class.forName(className, true, loader == null ? getClass().getClassLoader() : loader);
            } catch (ClassNotFoundException e) {
                type = Class.forName(className, true, getClass().getClassLoader());
            }
            factory = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SQLException("Cannot make the connection factory " + className, "08001", e);
        }
        String connectUser = user == null ? settings.getUser() : user;
        String connectPassword = user == null ? settings.getPassword() : password;
        Properties properties = settings.getConnectionProperties();
        Connection physical;
        if (factory instanceof DataSource) {
            setProperty(factory, "URL", settings.getURL());
            setProperty(factory, "ConnectionProperties", properties);
            Properties factoryProperties = settings.getConnectionFactoryProperties();
            for (String property : factoryProperties.stringPropertyNames()) {
                setProperty(factory, property, factoryProperties.getProperty(property));
            }
            physical = connectUser == null ? ((DataSource) factory).getConnection()
                    : ((DataSource) factory).getConnection(connectUser, connectPassword);
        } else if (factory instanceof Driver) {
            if (connectUser != null) {
                properties.setProperty("user", connectUser);
            }
            if (connectPassword != null) {
                properties.setProperty("password", connectPassword);
            }
            physical = ((Driver) factory).connect(settings.getURL(), properties);
            if (physical == null) {
                throw new SQLException("The driver " + className + " does not take the URL " + settings.getURL(),
                        "08001");
            }
        } else {
            throw new SQLException(className + " is neither a DataSource nor a Driver", "08001");
        }
        ConnectionInitializationCallback initialization = settings.getConnectionInitializationCallback();
        if (initialization != null) {
            try {
                initialization.initialize(physical);
            } catch (SQLException | RuntimeException e) {
                physical.close();
                throw e;
            }
        }
        synchronized (lock) {
            statistics.createdTotal++;
            return new Pooled(physical, connectUser, generation);
        }
    }

    /**
     * Calls the factory's setter of the property (its name in any case), when it has one.
     */
    private static void setProperty(Object factory, String property, Object value) throws SQLException {
        if (value == null) {
            return;
        }
        for (Method method : factory.getClass().getMethods()) {
            if (method.getName().equalsIgnoreCase("set" + property) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                Object argument = value;
                if (value instanceof String && type != String.class) {
                    String text = ((String) value).trim();
                    if (type == int.class || type == Integer.class) {
                        argument = Integer.valueOf(text);
                    } else if (type == long.class || type == Long.class) {
                        argument = Long.valueOf(text);
                    } else if (type == boolean.class || type == Boolean.class) {
                        argument = Boolean.valueOf(text);
                    } else {
                        continue;
                    }
                } else if (!type.isInstance(value)) {
                    continue;
                }
                try {
                    method.invoke(factory, argument);
                    return;
                } catch (InvocationTargetException e) {
                    throw new SQLException("Cannot set " + property + " of the connection factory", e.getCause());
                } catch (IllegalAccessException e) {
                    throw new SQLException("Cannot set " + property + " of the connection factory", e);
                }
            }
        }
    }

    static SQLException sqlException(UniversalConnectionPoolException cause) {
        return new SQLException(cause.getMessage(), "08001", BORROW_FAILED, cause);
    }

    /**
     * A borrow: a proxy of the physical connection until it is closed.
     */
    private final class Borrowed implements InvocationHandler {

        private final Pooled pooled;

        private final Connection proxy;

        private boolean returned;

        Borrowed(Pooled pooled) {
            this.pooled = pooled;
            Set<Class<?>> types = new LinkedHashSet<>();
            ClassLoader loader = JDBCConnectionPool.class.getClassLoader();
            for (Class<?> type = pooled.physical.getClass(); type != null; type = type.getSuperclass()) {
                for (Class<?> iface : type.getInterfaces()) {
                    if (java.lang.reflect.Modifier.isPublic(iface.getModifiers()) && visible(iface, loader)) {
                        types.add(iface);
                    }
                }
            }
            types.add(Connection.class);
            types.add(LabelableConnection.class);
            types.add(ValidConnection.class);
            this.proxy = (Connection) Proxy.newProxyInstance(loader, types.toArray(new Class<?>[0]), this);
        }

        private boolean visible(Class<?> type, ClassLoader loader) {
            try {
                return Class.forName(type.getName(), false, loader) == type;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();
            int count = args == null ? 0 : args.length;
            if (method.getDeclaringClass() == Object.class) {
                switch (methodName) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return "Pooled[" + name + ", " + pooled.physical + "]";
                }
            }
            switch (methodName + "/" + count) {
            case "close/0":
                synchronized (this) {
                    if (returned) {
                        return null;
                    }
                    returned = true;
                }
                giveBack(pooled);
                return null;
            case "isClosed/0":
                return isReturned() || pooled.physical.isClosed();
            case "unwrap/1":
                // JDBC's and the pool's types unwrap to the borrow, the driver's own to its connection
                Class<?> type = (Class<?>) args[0];
                return type.isInstance(proxy) && (type.getName().startsWith("java.") || !pooled.physical.isWrapperFor(type))
                        ? proxy : pooled.physical.unwrap(type);
            case "isWrapperFor/1":
                return ((Class<?>) args[0]).isInstance(proxy) || pooled.physical.isWrapperFor((Class<?>) args[0]);
            default:
                break;
            }
            if (isReturned()) {
                throw new SQLException("The connection is closed", "08003");
            }
            switch (methodName + "/" + count) {
            case "applyConnectionLabel/2":
                synchronized (pooled.labels) {
                    pooled.labels.setProperty((String) args[0], (String) args[1]);
                }
                return null;
            case "removeConnectionLabel/1":
                synchronized (pooled.labels) {
                    pooled.labels.remove(args[0]);
                }
                return null;
            case "getConnectionLabels/0":
                return labels(pooled);
            case "isValid/0":
                return !pooled.invalid && pooled.physical.isValid(settings.getConnectionValidationTimeout());
            case "setInvalid/0":
                pooled.invalid = true;
                return null;
            default:
                try {
                    return method.invoke(pooled.physical, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }

        private synchronized boolean isReturned() {
            return returned;
        }
    }

    /**
     * The live counts of the pool, and its totals since it was made.
     */
    private final class Statistics implements JDBCConnectionPoolStatistics {

        long borrowedTotal;

        long returnedTotal;

        long createdTotal;

        long closedTotal;

        int peak;

        @Override
        public int getBorrowedConnectionsCount() {
            synchronized (lock) {
                return borrowed.size();
            }
        }

        @Override
        public int getAvailableConnectionsCount() {
            synchronized (lock) {
                return available.size();
            }
        }

        @Override
        public int getTotalConnectionsCount() {
            synchronized (lock) {
                return available.size() + borrowed.size();
            }
        }

        @Override
        public int getPeakConnectionsCount() {
            synchronized (lock) {
                return peak;
            }
        }

        @Override
        public long getCumulativeConnectionBorrowedCount() {
            synchronized (lock) {
                return borrowedTotal;
            }
        }

        @Override
        public long getCumulativeConnectionReturnedCount() {
            synchronized (lock) {
                return returnedTotal;
            }
        }

        @Override
        public long getConnectionsCreatedCount() {
            synchronized (lock) {
                return createdTotal;
            }
        }

        @Override
        public long getConnectionsClosedCount() {
            synchronized (lock) {
                return closedTotal;
            }
        }
    }
}
