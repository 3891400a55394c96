package oracle.dbtools.jdbc.pools;

/**
 * Completes a pool once it is loaded, for example with the privileges and resource modules its
 * configuration folder defines.
 */
public interface JDBCPoolFilter {

    /**
     * Leaves the pool as it is.
     */
    JDBCPoolFilter NONE = existing -> existing;

    /**
     * @param existing the pool as loaded.
     * @return the completed pool.
     */
    JDBCPool apply(JDBCPool existing);
}
