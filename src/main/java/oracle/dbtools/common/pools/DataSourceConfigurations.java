package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * The configurations of the pools.
 */
public interface DataSourceConfigurations {

    /**
     * @param id the pool, or null for the settings all pools share.
     * @return the pool's configuration, or null if there is none.
     */
    Configuration conf(DataSourceIdentifier id);

    /**
     * @return the settings all pools share. Never null.
     */
    Configuration defaults();
}
