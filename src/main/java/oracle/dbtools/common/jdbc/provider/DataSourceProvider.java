package oracle.dbtools.common.jdbc.provider;

import java.sql.SQLException;

import oracle.dbtools.common.config.db.DataSourceIdentifier;
import oracle.dbtools.common.config.db.DataSourceValidity;
import oracle.dbtools.common.config.db.DatabasePool;
import oracle.dbtools.common.jdbc.ConnectionPoolException;

/**
 * Gives the pools of the configured data sources.
 */
public interface DataSourceProvider extends DataSourceValidity {

    /**
     * @param id the pool.
     * @return the pool, valid and holding the identifier's container.
     * @throws ConnectionPoolException if the pool is not configured or not valid.
     */
    DatabasePool dataSource(DataSourceIdentifier id) throws SQLException, ConnectionPoolException;

    /**
     * @param id the pool.
     * @return true if the pool is configured.
     */
    boolean isPresent(DataSourceIdentifier id);

    /**
     * @param id the pool.
     * @param logError whether to log why it is not valid.
     * @return true if the pool is valid and holds the identifier's container.
     */
    boolean isValid(DataSourceIdentifier id, boolean logError);
}
