package oracle.dbtools.common.pools;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.ucp.JDBCTypes;
import oracle.jdbc.OracleConnection;

/**
 * The kinds of database connection: to the database, to its stand-in (the emulator), or to any
 * other database.
 */
public enum ConnectionType {
    /** A connection of the database's driver. */
    ORACLE(true),
    /** A session of the emulator, see {@link OracleEmulator}. */
    EMULATOR(true),
    /** A connection to any other database. */
    OTHER(false);

    private final boolean supportsSchemaProxy;

    private ConnectionType(final boolean supportsSchemaProxy) {
        this.supportsSchemaProxy = supportsSchemaProxy;
    }

    /**
     * @param conn the connection, may be null.
     * @return true if the connection is of this kind.
     */
    public boolean matches(final Connection conn) {
        // A null connection is OTHER, so OTHER.matches(null) is true.
        return this == type(conn);
    }

    /**
     * @return true if connections of this kind can open proxy sessions for other schemas.
     */
    public boolean supportsSchemaProxy() {
        return supportsSchemaProxy;
    }

    /**
     * Checks that a connection that raised an error is of this kind.
     *
     * @param conn the connection.
     * @param cause the error the connection raised.
     * @throws UnsupportedConnectionType if the connection is of another kind, with the error as
     *         its cause.
     */
    public void verify(final Connection conn, final SQLException cause) throws UnsupportedConnectionType {
        final ConnectionType actual = type(conn);
        // A matching kind returns quietly. The error is not rethrown here, so the caller still has
        // to handle it.
        if (this != actual) {
            throw new UnsupportedConnectionType(this, actual, cause);
        }
    }

    /**
     * @param conn the connection, may be null.
     * @return the kind of the connection; OTHER for null.
     */
    public static ConnectionType type(final Connection conn) {
        if (conn == null || !JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
            return OTHER;
        }
        // The emulator is only looked for among connections that pass the driver's type check; any
        // other connection is OTHER.
        return OracleEmulator.isEmulated(conn) ? EMULATOR : ORACLE;
    }
}
