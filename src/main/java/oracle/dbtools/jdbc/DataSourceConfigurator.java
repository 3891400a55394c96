package oracle.dbtools.jdbc;

import java.sql.SQLException;

/**
 * Applies settings to the builder of a data source.
 */
public interface DataSourceConfigurator {

    /**
     * @param pds the builder.
     * @throws SQLException if a setting is refused.
     */
    void configure(DataSourceBuilder<?> pds) throws SQLException;
}
