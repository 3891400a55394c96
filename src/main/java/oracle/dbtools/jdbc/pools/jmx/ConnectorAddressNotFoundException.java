package oracle.dbtools.jdbc.pools.jmx;

import oracle.dbtools.common.TranslatableExceptionBase;
import oracle.dbtools.jdbc.pools.JDBCPoolMessages;

/**
 * The exception thrown when the connector address is not found for a specified
 * pid
 *
 */
public class ConnectorAddressNotFoundException extends TranslatableExceptionBase {
    private static final long serialVersionUID = -6318057137754580507L;

    /**
     * Thrown when the target JVM still reports no local connector address after its management
     * agent was started. pid must be non-null.
     */
    ConnectorAddressNotFoundException(Integer pid) {
        super(JDBCPoolMessages.from("CONNECTOR_ADDRESS_NOT_FOUND", pid.toString()));
    }
}
