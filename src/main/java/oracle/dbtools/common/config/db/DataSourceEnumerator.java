package oracle.dbtools.common.config.db;

/**
 * Lists the identifiers of the configured data sources.
 */
public interface DataSourceEnumerator {

    /**
     * @return the identifiers, never null.
     */
    Iterable<DataSourceIdentifier> dataSourceIdentifiers();
}
