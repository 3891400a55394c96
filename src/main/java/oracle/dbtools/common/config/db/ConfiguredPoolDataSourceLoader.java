package oracle.dbtools.common.config.db;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.HasConfiguration;

/**
 * Makes pools from their configurations.
 *
 * @param <T> the type of pool.
 */
public abstract class ConfiguredPoolDataSourceLoader<T extends ConfiguredPoolDataSource> {

    private final DatabasePoolConfigurations confs;

    /**
     * @param confs where configurations are found and stamped; may be null when the loader is
     *        only given configurations.
     */
    protected ConfiguredPoolDataSourceLoader(final DatabasePoolConfigurations confs) {
        this.confs = confs;
    }

    /**
     * @param conf the pool configuration.
     * @return the pool.
     * @throws ConnectionPoolException if the pool can't be made.
     */
    public abstract T load(DatabasePoolConfiguration conf) throws ConnectionPoolException;

    /**
     * Makes the pool of an identifier, from its configuration as it is now.
     *
     * @param id the pool.
     * @return the pool.
     * @throws ConnectionPoolException if the pool is not configured or can't be made.
     */
    public T load(final DataSourceIdentifier id) throws ConnectionPoolException {
        // confs must be non-null here. A loader made with null confs throws NullPointerException
        // from this overload and the HasConfiguration one, so it can only take a
        // DatabasePoolConfiguration.
        return load(confs.from(id));
    }

    /**
     * Makes the pool from a configuration and the identifier it carries.
     *
     * @param conf the configuration.
     * @return the pool.
     * @throws ConnectionPoolException if the pool can't be made.
     */
    public T load(final HasConfiguration conf) throws ConnectionPoolException {
        // This overload also goes through confs.from, so it needs the same non-null confs.
        return load(confs.from(conf));
    }
}
