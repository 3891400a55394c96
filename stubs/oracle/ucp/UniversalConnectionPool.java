// Stand-in for the vendor connection pool's UniversalConnectionPool: only the members this program calls.
package oracle.ucp;

import java.util.Properties;

/**
 * A pool of connections, as its manager sees it.
 */
public interface UniversalConnectionPool {

    String getName();

    UniversalConnectionPoolLifeCycleState getLifeCycleState();

    /**
     * The connections borrowed and not yet given back.
     */
    int getBorrowedConnectionsCount();

    void start() throws UniversalConnectionPoolException;

    /**
     * Closes the available connections; borrowed ones are closed when they come back.
     */
    void stop() throws UniversalConnectionPoolException;

    /**
     * Closes every connection (borrowed ones when they come back); the pool stays running.
     */
    void purge() throws UniversalConnectionPoolException;

    /**
     * Replaces every connection with a new one (borrowed ones when they come back).
     */
    void refresh() throws UniversalConnectionPoolException;

    /**
     * Replaces the connections that are no longer valid.
     */
    void recycle() throws UniversalConnectionPoolException;

    /**
     * Applies settings by their property names, e.g. minPoolSize.
     */
    void reconfigure(Properties properties) throws UniversalConnectionPoolException;

    void setMetricsCollection(boolean collect);
}
