package oracle.dbtools.common.pools;

import java.io.Closeable;
import java.io.IOException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Stores changes to the configurations of the pools.
 */
public interface DataSourceConfigurationUpdates {

    /**
     * @return the configurations as they are now.
     */
    DataSourceConfigurations confs();

    /**
     * Starts an update. The updates are stored when the updater is closed.
     *
     * @param updatedDefaults the settings all pools share, after the update.
     * @return the updater.
     * @throws IOException if the update can't be started.
     */
    Updater start(Configuration updatedDefaults) throws IOException;

    /**
     * A set of changes, stored when closed.
     */
    interface Updater extends Closeable {

        /**
         * @param id the pool to remove.
         * @return this updater.
         * @throws IOException if the pool's configuration can't be removed.
         */
        Updater remove(DataSourceIdentifier id) throws IOException;

        /**
         * @param id the pool, or null for the settings all pools share.
         * @param conf the pool's configuration.
         * @return this updater.
         * @throws IOException if the configuration can't be stored.
         */
        Updater store(DataSourceIdentifier id, Configuration conf) throws IOException;
    }
}
