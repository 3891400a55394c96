package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Clock;
import java.time.Instant;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolException;

/**
 * A refreshable, configured pool data source.
 * <p>
 * A refresh happens when refresh() is called explicitly, or when a call to
 * getConnection() fails with an error suggesting stale metadata.  Upon a refresh
 * the latest configuration is loaded and compared with the configuration of the
 * current pool.  If the configuration differs then a new pool is loaded and the
 * previous one is closed.
 * <p>
 * To refresh a pool the pool data source must be able to load a pool data source
 * from configuration.  <i>Necessarily</i> any pool data source factory that wishes
 * to create refreshable pool data sources must be able to accept the kind of pool
 * they want.
 * <p>
 * The refresh we consider supports full configuration changes, but also failed 
 * connection retry: i.e., if a call to getConnection() fails and the configuration
 * has changed upon retry then we refresh the pool so the subsequent retry, if 
 * configured, creates a connection from the new pool and the connection attempt 
 * may succeed.
 */
public class RefreshablePoolDataSource extends PoolDataSourceThunk implements ConfiguredPoolDataSource {

    private final Supplier<Configuration> confLoader;
    private final AtomicLong refreshCount;
    private final AtomicReference<RefreshState> refreshState;

    RefreshablePoolDataSource(Log log, ConfiguredPoolDataSource delegate, 
            Supplier<Configuration> latestConfiguration, RefreshState initialState) {
        super(log, delegate);
        this.confLoader = latestConfiguration;
        this.refreshState = new AtomicReference<>(initialState);
        this.refreshCount = new AtomicLong();
    }

    RefreshablePoolDataSource(Log log, Clock clock, ConfiguredPoolDataSource delegate,
            Supplier<Configuration> latestConfiguration, ConfiguredPoolDataSourceImplLoader loader) {
        this(log, delegate, latestConfiguration, initialState(log, clock, delegate, new PoolLoader(null, loader, delegate)));
    }

    RefreshablePoolDataSource(
            Log log, 
            Clock clock, 
            ConfiguredPoolDataSource delegate,
            Supplier<Configuration> latestConfiguration, 
            ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader) {
        this(log, delegate, latestConfiguration, initialState(log, clock, delegate, loader));
    }

    @Override
    public DatabasePoolConfiguration conf() {
        return delegate().conf();
    }

    @Override
    public ServiceCredentials credentials() {
        return delegate().credentials();
    }

    @Override
    public ConnectionDescriptor descriptor() {
        return delegate().descriptor();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(null, null, null);
    }

    @Override
    public Connection getConnection(Properties labels) throws SQLException {
        return getConnection(null, null, labels);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return getConnection(username, password, null);
    }

    @Override
    public Connection getConnection(String username, String password, Properties labels) throws SQLException {
        //If an invalid connection really did occur then we refresh the pool and make another
        //best effort to get a connection unless a current refresh has happened.
        RefreshState current = refreshState.get();
        try {
            return current.pool().getConnection(username, password, labels);
        } catch (SQLException e) {
            if (isInvalid(password != null, e)) {
                // Only one retry is made. A failure on the refreshed pool propagates to the
                // caller.
                return refresh(current, e).getConnection(username, password, labels);
            }
            throw e;
        }
    }

    //
    // Upon connection failure we call this method to determine if the pool should 
    // be refreshed or not.
    //
    private boolean isInvalid(boolean hasPassword, SQLException e) {
        final Throwable cause = e.getCause();
        if (cause instanceof UniversalConnectionPoolException) {
            // Only pool-wrapped SQL errors can trigger a refresh. Every other failure returns
            // false.
            final Throwable rootCause = SQLExceptions.getSQLExceptionRootCause(cause);
            if (rootCause instanceof SQLException) {
                final DataSourceIdentifier id = id();
                final ConnectionPoolException cpe = ConnectionPoolExceptions.from(id, null, rootCause);
                final ServiceUnavailableError error = cpe.error();
                // A caller-supplied password that is rejected does not trigger a refresh.
                if (hasPassword && error.isInvalidCredentials()) {
                    return false;
                }
                // Network errors never trigger a refresh, even if the metadata may be stale.
                return error.mayHaveStaleMetadata() && !error.isNetException();
            }
        }
        return false;
    }

    @Override
    public boolean isValid() {
        return delegate().isValid();
    }
    /**
     * Refreshes the pool explicitly.  This method is thread safe.
     * <p>
     * This method may be called on multiple threads safely; however, only 
     * one thread of execution will actually execute the refresh.
     * @throws SQLException refreshing fails
     */
    public void refresh() throws SQLException {
        final RefreshState current = refreshState.get();
        refresh(current, null);
    }

    /**
     * @return the number of refreshes that replaced the pool
     */
    public long refreshCount() {
        // Counts only successful state swaps, not refresh calls that found the configuration
        // unchanged.
        return refreshCount.longValue();
    }

    @Override
    public UniversalConnectionPool universalConnectionPool() {
        return delegate().universalConnectionPool();
    }

    @Override
    protected ConfiguredPoolDataSource delegate() {
        final RefreshState current = refreshState.get();
        return current.pool();
    }

    //Refreshes the pool, in other words the delegate.  If the configuration is the same
    //then the causing exception is rethrown, or else the current pool is returned as-is.
    private ConfiguredPoolDataSource refresh(RefreshState current, SQLException refreshCause) throws SQLException {
        final RefreshState latest = current.latest(confLoader);
        // RefreshState equality compares only the configuration, so an unchanged configuration
        // never reloads. The original error is then rethrown, or the current pool returned.
        if (latest.equals(current)) {
            if (refreshCause != null) {
                throw refreshCause;
            }
            return current.pool();
        }

        //CAS fails if another thread has already replaced the state; only the winner loads and closes
        if (refreshState.compareAndSet(current, latest)) {
            // The new state is published before its task runs. Other threads calling pool() on it
            // block in get() until this load completes. The old pool is closed only after the new
            // one is loaded.
            latest.load();
            try {
                latest.pool();
            } catch (IllegalStateException e) {
                // Loading the new pool failed, so the current pool stays in service.
                refreshState.compareAndSet(latest, current);
                final SQLException failure = new SQLException(e.getCause());
                if (refreshCause != null) {
                    refreshCause.addSuppressed(failure);
                    throw refreshCause;
                }
                throw failure;
            }
            close(current);
            refreshCount.incrementAndGet();
        }

        final RefreshState updated = refreshState.get();
        return updated.pool();
    }

    private static RefreshState initialState(
            Log log, 
            Clock clock,
            ConfiguredPoolDataSource delegate, 
            ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader) {
        
        final FutureTask<ConfiguredPoolDataSource> task = new FutureTask<>(new InitialPoolDataSourceTask(delegate));
        // The task is run immediately so pool() returns the initial delegate without blocking.
        task.run();
        
        final RefreshState refreshState = new RefreshState(log, clock, loader, delegate.conf(), task);
        return refreshState;
    }
    
    private static class InitialPoolDataSourceTask implements Callable<ConfiguredPoolDataSource> {
        private final ConfiguredPoolDataSource initial;

        InitialPoolDataSourceTask(ConfiguredPoolDataSource initial) {
            this.initial = initial;
        }

        @Override
        public ConfiguredPoolDataSource call() {
            return initial;
        }
    }

    private static final class PoolLoader extends ConfiguredPoolDataSourceLoader<ConfiguredPoolDataSource> {
        private final ConfiguredPoolDataSource delegate;
        private final ConfiguredPoolDataSourceImplLoader loader;

        /**
         * confs is null here. Every load is routed through the wrapped implementation loader.
         */
        private PoolLoader(DatabasePoolConfigurations confs, ConfiguredPoolDataSourceImplLoader loader, ConfiguredPoolDataSource delegate) {
            super(confs);
            this.loader = loader;
            this.delegate = delegate;
        }

        @Override
        public ConfiguredPoolDataSource load(DatabasePoolConfiguration conf) throws ConnectionPoolException {
            return loader.load(conf);
        }

        @Override
        public ConfiguredPoolDataSource load(DataSourceIdentifier id) throws ConnectionPoolException {
            // The identifier is ignored, and the delegate's own configuration is reloaded.
            return load(delegate.conf());
        }

    }

    private static class RefreshPoolDataSourceTask implements Callable<ConfiguredPoolDataSource> {

        private final transient Clock clock;
        private final transient ConfiguredPoolDataSource existing;
        private final Configuration latest;
        private final transient ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader;

        RefreshPoolDataSourceTask(
                Clock clock,
                ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader, 
                ConfiguredPoolDataSource existing, 
                Configuration latest) {
            this.clock = clock;
            this.loader = loader;
            this.existing = existing;
            this.latest = latest;
        }

        @Override
        public ConfiguredPoolDataSource call() throws Exception {
            // A reload also happens when the configuration is equal but the existing pool is no
            // longer valid.
            final boolean changed = !existing.conf().equals(latest) || !existing.isValid();
            if (changed) {
                final Instant now = clock.instant();
                // The new pool configuration is stamped with the current instant and carries the
                // latest settings.
                final DatabasePoolConfiguration newConf = existing.conf().modify().created(now).conf(latest).build();
                final ConfiguredPoolDataSource updated = loader.load(newConf);
                return updated;
                
            } 
            return existing;
        }
    }

    private static class RefreshState implements AutoCloseable {
        private final transient Clock clock;
        private final Configuration conf;
        private final transient ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader;
        private final transient FutureTask<ConfiguredPoolDataSource> loaderTask;
        private final transient Log log;

        RefreshState(
                Log log, 
                Clock clock,
                ConfiguredPoolDataSourceLoader<? extends ConfiguredPoolDataSource> loader,
                Configuration conf, 
                FutureTask<ConfiguredPoolDataSource> loaderTask) {
            this.log = log;
            this.clock = clock;
            this.loader = loader;
            this.conf = conf;
            this.loaderTask = loaderTask;
        }

        @Override
        public void close() throws Exception {
            Closeables.close(pool());
        }
        
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof RefreshState)) {
                return false;
            }
            RefreshState other = (RefreshState) obj;
            if (conf == null) {
                if (other.conf != null) {
                    return false;
                }
            }
            else if (!conf.equals(other.conf)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((conf == null) ? 0 : conf.hashCode());
            return result;
        }

        public RefreshState latest(Supplier<Configuration> confLoader) {
            final Configuration latest = confLoader.get();
            if (conf.equals(latest)) {
                return this; //nothing to do
            }
            return new RefreshState(
                    log, 
                    clock, 
                    loader, 
                    latest, 
                    new FutureTask<>(new RefreshPoolDataSourceTask(clock, loader, pool(), latest)));
        }
        
        public void load() {
            loaderTask.run();
        }
        
        ConfiguredPoolDataSource pool() {
            try {
                // Blocks until the task has run. An interruption or a load failure is logged and
                // rethrown as IllegalStateException.
                return loaderTask.get();
            }
            catch (InterruptedException | ExecutionException e) {
                log.warning(e);
                throw new IllegalStateException (e);
            }
        }
    }

}
