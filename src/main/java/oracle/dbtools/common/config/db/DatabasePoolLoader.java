package oracle.dbtools.common.config.db;

import java.time.Clock;

import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Makes the {@link DatabasePool}s of configured data sources: each is a pool made by the
 * {@link ConfiguredPoolDataSourceImplLoader}, wrapped so that it refreshes itself when its
 * configuration changes.
 */
public class DatabasePoolLoader extends ConfiguredPoolDataSourceLoader<DatabasePool> {

    private final Log log;
    private final RefreshablePoolDataSourceFactory refreshables;

    /**
     * For pools that are given their configurations.
     */
    public DatabasePoolLoader(final Log log, final Clock clock, final ConfiguredPoolDataSourceImplLoader loader) {
        // A new set of configurations is built on the given clock.
        this(log, new DatabasePoolConfigurations(clock), loader);
    }

    DatabasePoolLoader(final Log log, final DatabasePoolConfigurations confs, final ConfiguredPoolDataSourceImplLoader loader) {
        super(confs);
        this.log = log;
        // One set of configurations is shared by this loader, its refreshable factory and the
        // inner loader, so all three see the same configurations.
        this.refreshables = new RefreshablePoolDataSourceFactory(log, confs, new ImplLoader(confs, loader));
    }

    @Override
    public DatabasePool load(final DatabasePoolConfiguration conf) throws ConnectionPoolException {
        // Each call wraps a newly made refreshable pool.
        return new DatabasePool(log, refreshables.load(conf));
    }

    /**
     * Makes the pools themselves.
     */
    private static final class ImplLoader extends ConfiguredPoolDataSourceLoader<ConfiguredPoolDataSourceImpl> {
        private final ConfiguredPoolDataSourceImplLoader loader;

        ImplLoader(final DatabasePoolConfigurations confs, final ConfiguredPoolDataSourceImplLoader loader) {
            super(confs);
            this.loader = loader;
        }

        @Override
        public ConfiguredPoolDataSourceImpl load(final DatabasePoolConfiguration conf) throws ConnectionPoolException {
            // Delegates to the given loader, which makes the pool itself.
            return loader.load(conf);
        }
    }
}
