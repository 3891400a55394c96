package oracle.dbtools.jdbc.pools;

import oracle.dbtools.common.config.db.ConfiguredPoolDataSourceLoader;
import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DatabasePoolConfiguration;
import oracle.dbtools.common.config.db.DatabasePoolLoader;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.jdbc.ConnectionPoolExceptions;
import oracle.dbtools.common.jdbc.HasConfiguration;

/**
 * Loads the {@link JDBCPool}s of pool locators: the database pool of the locator's configuration,
 * with the locator's tenant, completed by the locator's pool filter.
 */
class JDBCPoolLoader extends ConfiguredPoolDataSourceLoader<JDBCPool> {

    private final DatabasePoolLoader loader;

    JDBCPoolLoader(final DatabasePoolLoader loader) {
        // All three load overloads are overridden here.
        super(null);
        this.loader = loader;
    }

    @Override
    public JDBCPool load(final DatabasePoolConfiguration conf) throws ConnectionPoolException {
        // A bare configuration carries no tenant or pool filter, so the pool is built without
        // them.
        return JDBCPool.builder(loader.load(conf)).build();
    }

    /**
     * Pools are only loaded from their locators, which carry their configurations.
     */
    @Override
    public JDBCPool load(final DataSourceIdentifier id) throws ConnectionPoolException {
        // Always throws; an identifier alone never yields a pool.
        throw ConnectionPoolExceptions.configurationDoesNotExist(id);
    }

    @Override
    public JDBCPool load(final HasConfiguration conf) throws ConnectionPoolException {
        final JDBCPool.Builder pool = JDBCPool.builder(loader.load(conf));
        // Only a locator carries a tenant and a pool filter. Any other configuration gets a plain
        // pool.
        if (conf instanceof JDBCPoolLocator) {
            final JDBCPoolLocator locator = (JDBCPoolLocator) conf;
            // A locator without a tenant sets a null tenant.
            pool.tenant(locator.tenant().orElse(null));
            final JDBCPoolFilter filter = locator.poolFilter();
            // A null filter is treated like JDBCPoolFilter.NONE.
            return filter == null ? pool.build() : filter.apply(pool.build());
        }
        return pool.build();
    }
}
