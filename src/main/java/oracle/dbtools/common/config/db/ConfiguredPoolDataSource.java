package oracle.dbtools.common.config.db;

import oracle.dbtools.common.pools.ConnectionDescriptor;
import oracle.dbtools.common.wallet.ServiceCredentials;
import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * A pool of connections made from a pool configuration.
 */
public interface ConfiguredPoolDataSource extends PoolDataSource, AutoCloseable {

    /**
     * Destroys the pool, letting the borrowed connections come back first.
     */
    @Override
    void close();

    /**
     * @return the configuration the pool was made from.
     */
    DatabasePoolConfiguration conf();

    /**
     * @return the credentials of the pool's connections.
     */
    ServiceCredentials credentials();

    /**
     * @return the descriptor of the pool's connections.
     */
    ConnectionDescriptor descriptor();

    /**
     * @return the identifier of the pool.
     */
    default DataSourceIdentifier id() {
        // This reads through conf() on each call, so unless an implementation overrides it, the
        // identifier always matches the configuration the pool was made from.
        return conf().id();
    }

    /**
     * @return true if the pool is running.
     */
    boolean isValid();

    /**
     * @return the pool as its manager sees it, may be null.
     */
    UniversalConnectionPool universalConnectionPool();
}
