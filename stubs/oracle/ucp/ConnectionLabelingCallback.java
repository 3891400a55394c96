// Stand-in for the vendor connection pool's ConnectionLabelingCallback: only the members this program calls.
package oracle.ucp;

import java.util.Properties;

/**
 * Chooses and prepares pooled connections for a borrow that asks for labels.
 */
public interface ConnectionLabelingCallback {

    /**
     * The cost of turning a connection with the current labels into one with the requested labels;
     * 0 is a match.
     */
    int cost(Properties requestedLabels, Properties currentLabels);

    /**
     * Brings the connection to the requested labels; false when it could not.
     */
    boolean configure(Properties requestedLabels, Object connection);
}
