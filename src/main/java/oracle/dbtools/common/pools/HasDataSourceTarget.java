package oracle.dbtools.common.pools;

/**
 * Something that names the data source requests are served from.
 */
public interface HasDataSourceTarget {

    /**
     * @return the data source.
     */
    DataSourceTarget target();
}
