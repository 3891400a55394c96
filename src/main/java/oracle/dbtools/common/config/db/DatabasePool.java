package oracle.dbtools.common.config.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * The pool of a configured data source. It refreshes itself when its configuration changes, and
 * tells which containers its database holds.
 */
public class DatabasePool extends PoolDataSourceThunk implements ConfiguredPoolDataSource {

    /**
     * Only containers found are stored, so one that was missing is asked about again on every
     * call. A concurrent map lets lookups and additions run without locking.
     */
    private final Map<String, Boolean> containers = new ConcurrentHashMap<>();
    private final Log log;
    private final RefreshablePoolDataSource pool;

    DatabasePool(final Log log, final RefreshablePoolDataSource pool) {
        super(log, pool);
        this.log = log;
        this.pool = pool;
    }

    @Override
    public DatabasePoolConfiguration conf() {
        return pool.conf();
    }

    /**
     * Whether the database holds a container: a connection of the pool is asked to switch to it.
     * Containers found are remembered.
     *
     * @param container the container, null for the database itself.
     * @return true for null, and for a container the database holds.
     */
    public boolean containerExists(final String container) {
        if (container == null) {
            return true;
        }
        if (containers.containsKey(container)) {
            return true;
        }
        // Without container switching no connection is tried, and any container not already
        // remembered counts as missing.
        if (!descriptor().supportsContainerSwitch()) {
            return false;
        }
        final DataSourceIdentifier id = id().modify().container(container).build();
        // The connection is closed at once; being able to get it with the container label is the
        // whole test.
        try (Connection conn = getConnection(id.label())) {
            containers.put(container, Boolean.TRUE);
            return true;
        } catch (final SQLException | RuntimeException e) {
            // A RuntimeException is judged by its cause, so a wrapped SQLException is still
            // recognised.
            final Throwable cause = e instanceof SQLException ? e : e.getCause();
            // A missing container is an expected answer and is not logged; any other failure is
            // logged at fine level.
            if (!(cause instanceof SQLException) || SQLExceptions.getErrorCode((SQLException) cause) != CONTAINER_DOES_NOT_EXIST) {
                log.fine(e);
            }
            // Every failure counts as not existing and is not remembered.
            return false;
        }
    }

    @Override
    public ServiceCredentials credentials() {
        return pool.credentials();
    }

    /**
     * @return this pool as a pool data source.
     */
    public PoolDataSource dataSource() {
        return this;
    }

    @Override
    public ConnectionDescriptor descriptor() {
        return pool.descriptor();
    }

    @Override
    public boolean isValid() {
        return pool.isValid();
    }

    /**
     * Reloads the pool if its configuration changed.
     *
     * @throws SQLException if the reloaded pool can't be made.
     */
    public void refresh() throws SQLException {
        pool.refresh();
    }

    @Override
    public String toString() {
        return "DatabasePool [" + pool.conf() + "]";
    }

    @Override
    public UniversalConnectionPool universalConnectionPool() {
        return pool.universalConnectionPool();
    }

    private static final int CONTAINER_DOES_NOT_EXIST = 65011;
}
