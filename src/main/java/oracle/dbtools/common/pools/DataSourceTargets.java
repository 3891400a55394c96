package oracle.dbtools.common.pools;

import oracle.dbtools.common.config.db.DataSourceIdentifier;

/**
 * Makes the {@link DataSourceTarget}s of the configured pools.
 */
public interface DataSourceTargets {

    /**
     * @param poolType the kind of pool.
     * @param pool the pool name.
     * @return a builder of a target of the pool.
     */
    DataSourceTarget.Builder builder(PoolType poolType, String pool);

    /**
     * @param id the pool and schema.
     * @return the target.
     */
    DataSourceTarget target(DataSourceIdentifier id);
}
