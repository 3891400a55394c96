// Stand-in for the vendor connection pool's LabelableConnection: only the members this program calls.
package oracle.ucp.jdbc;

import java.sql.SQLException;
import java.util.Properties;

/**
 * A pooled connection that carries labels: names and values that say how it was set up.
 */
public interface LabelableConnection {

    void applyConnectionLabel(String key, String value) throws SQLException;

    void removeConnectionLabel(String key) throws SQLException;

    /**
     * A copy of the labels, or null when there are none.
     */
    Properties getConnectionLabels() throws SQLException;
}
