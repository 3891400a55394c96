package oracle.dbtools.common.config.db;

import oracle.dbtools.common.functions.MaybeValid;

/**
 * Tells whether the pool of a data source identifier can be loaded.
 */
public interface DataSourceValidity {

    /**
     * @param id the pool.
     * @return the outcome of loading the pool, or null if this validity check does not know the
     *         pool.
     */
    MaybeValid<DataSourceIdentifier> validity(DataSourceIdentifier id);
}
