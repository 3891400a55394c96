// Stand-in for the vendor connection pool's UniversalConnectionPoolAdapter: only the members this program calls.
package oracle.ucp;

/**
 * What a pool is made from: a pool data source makes its pool.
 */
public interface UniversalConnectionPoolAdapter {

    UniversalConnectionPool createUniversalConnectionPool() throws UniversalConnectionPoolException;
}
