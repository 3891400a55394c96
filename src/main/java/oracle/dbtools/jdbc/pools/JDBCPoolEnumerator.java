package oracle.dbtools.jdbc.pools;

/**
 * Lists the pools that are configured.
 */
public interface JDBCPoolEnumerator {

    /**
     * @return the locators of the pools, never null.
     */
    Iterable<JDBCPoolLocator> poolLocators();
}
