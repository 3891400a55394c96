package oracle.dbtools.common.pools;

import java.sql.SQLException;

/**
 * Raised when an operation that needs one kind of connection met another kind, see
 * {@link ConnectionType#verify(java.sql.Connection, SQLException)}.
 */
public class UnsupportedConnectionType extends SQLException {

    private final ConnectionType actual;
    private final ConnectionType expected;

    public UnsupportedConnectionType(final ConnectionType expected, final ConnectionType actual, final Throwable cause) {
        // Both types are also kept in fields, so callers can inspect them without parsing this
        // message.
        super("Expected a connection of type: " + expected + " but found: " + actual, cause);
        this.expected = expected;
        this.actual = actual;
    }

    public ConnectionType actual() {
        return actual;
    }

    public ConnectionType expected() {
        return expected;
    }

    private static final long serialVersionUID = 2893040154813317762L;
}
