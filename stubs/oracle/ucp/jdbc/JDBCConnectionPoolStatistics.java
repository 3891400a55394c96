// Stand-in for the vendor connection pool's JDBCConnectionPoolStatistics: only the members this program calls.
package oracle.ucp.jdbc;

/**
 * Counts of a pool: its connections now, and what happened to them since it started.
 */
public interface JDBCConnectionPoolStatistics {

    int getBorrowedConnectionsCount();

    int getAvailableConnectionsCount();

    int getTotalConnectionsCount();

    int getPeakConnectionsCount();

    long getCumulativeConnectionBorrowedCount();

    long getCumulativeConnectionReturnedCount();

    long getConnectionsCreatedCount();

    long getConnectionsClosedCount();
}
