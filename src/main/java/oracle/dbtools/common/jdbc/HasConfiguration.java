package oracle.dbtools.common.jdbc;

import java.util.Optional;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.jdbc.DataSourceConfigurator;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Something that carries the configuration of a pool, and the identifier of the pool.
 */
public interface HasConfiguration {

    /**
     * @return the pool's configuration, may be null when it is not known.
     */
    Configuration conf();

    /**
     * @return what configures the pool's data source beyond its settings; empty by default.
     */
    default Optional<DataSourceConfigurator> configurator() {
        // An empty result means nothing configures the data source beyond conf().
        return Optional.empty();
    }

    /**
     * @return the identifier of the pool.
     */
    DataSourceIdentifier id();
}
