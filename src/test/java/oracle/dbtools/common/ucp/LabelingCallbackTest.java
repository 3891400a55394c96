/*
 * Builds a UCP pool through the application's services, with a labeling callback from Connections.
 * It borrows a plain connection to create a schema, then borrows one labelled for that schema and
 * checks that it arrives proxied there with the requested labels. The second test reads the cost
 * the callback gives for relabelling between pairs of labels.
 */
package oracle.dbtools.common.ucp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.common.di.Services;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.LabelableConnection;
import oracle.ucp.jdbc.PoolDataSource;

/**
 * The pool the program builds with its defaults and its labeling callback: a borrowed connection
 * is brought to the schema and cleanup mode its labels ask for.
 */
class LabelingCallbackTest {

    private final Connections connections = Connections.getInstance();

    /**
     * This callback is built the same way as the pool's. SYS is in the set of schemas it is given,
     * and a label asking for sys is refused below.
     */
    private final ConnectionLabelingCallback callback = connections.callback(RetryStrategy.builder().build(), Set.of("SYS"));

    @Test
    void borrowedConnectionIsProxiedToTheLabelledSchema() throws Exception {
        try (Services services = ApplicationContext.using(getClass().getClassLoader()).build()) {
            UniversalConnectionPools.Builder builder = services.acquire(UniversalConnectionPools.class).builder()
                .connectionFactoryClassName(oracle.jdbc.datasource.impl.OracleDataSource.class.getName())
                .connectionPoolName("labeltest")
                .connectionLabelingCallback(services.acquire(Connections.class).callback(RetryStrategy.builder().build(), Set.of("SYS")));
            builder.url("jdbc:oracle:thin:@localhost:1521/labeltest").user("scott").password("tiger");
            PoolDataSource pool = builder.build();
            // These are the builder's defaults: every borrow validates the connection, and no idle
            // connection is trusted without a check.
            assertTrue(pool.getValidateConnectionOnBorrow());
            assertEquals(0, pool.getSecondsToTrustIdleConnection());
            try (Connection conn = pool.getConnection(); Statement stmt = conn.createStatement()) {
                // An unlabelled borrow creates the schema that the labelled borrow will be moved
                // into.
                stmt.execute("create schema hr");
            }

            // The label has no first part and names schema hr, with DISPOSE added as its cleanup
            // mode.
            Properties hr = ConnectionCleanupMode.DISPOSE.addLabel(connections.label(null, "hr"));
            try (Connection conn = pool.getConnection(hr); Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("values current schema")) {
                assertTrue(rs.next());
                // The schema asked for as hr reports as HR.
                assertEquals("HR", rs.getString(1));
                assertTrue(connections.isProxied(conn));
                // The labelled connection comes back with auto-commit off.
                assertFalse(conn.getAutoCommit());
                assertEquals(hr, JDBCTypes.downcast(conn, LabelableConnection.class).getConnectionLabels());
            }
            // Asking for sys, which is in the callback's set, throws ConnectionLabelingException
            // instead of returning a connection.
            assertThrows(ConnectionLabelingException.class, () -> pool.getConnection(connections.label(null, "sys")));
        }
    }

    @Test
    void costRanksTheWorkOfRelabelling() {
        Properties hr = connections.label(null, "HR");
        assertEquals(0, callback.cost(hr, connections.label(null, "HR")));
        // Identical labels, or no labels on either side, cost nothing.
        assertEquals(0, callback.cost(null, null));
        // Dropping the schema or changing it costs 11.
        assertEquals(11, callback.cost(hr, null));
        assertEquals(11, callback.cost(hr, connections.label(null, "SCOTT")));
        // A different first part costs 7, and when both parts differ the costs add up: 7 + 11 =
        // 18.
        assertEquals(7, callback.cost(connections.label("PDB1", null), connections.label("PDB2", null)));
        assertEquals(18, callback.cost(connections.label("PDB1", "HR"), connections.label("PDB2", "HR")));
        // When only the cleanup mode differs, the cost is 1.
        assertEquals(1, callback.cost(ConnectionCleanupMode.RECYCLE.addLabel(hr), hr));
    }
}
