package oracle.dbtools.common.jdbc.ora.emulator;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.function.Function;

import oracle.jdbc.OracleConnection;

/**
 * The database's stand-in: sessions of an embedded Java DB database presented as
 * {@link OracleConnection}s. The session queries the database would answer are answered by the
 * emulator, and SQL is rewritten for Java DB, see {@link OracleEmulatorConnection}. Services and
 * containers are named by {@link OracleEmulatorUrl}s.
 */
public final class OracleEmulator {

    private OracleEmulator() {
        /* prevent instantiation */
    }

    /**
     * Opens a session of the service a URL names.
     *
     * @param url the emulator URL, may be null.
     * @param user the user, may be null.
     * @param password the password, may be null.
     * @return the session.
     * @throws SQLException if the URL names no service, the credentials are refused, or the
     *         database can not be opened.
     */
    public static OracleConnection connect(final String url, final String user, final String password) throws SQLException {
        // A null URL is reported like an unknown instance rather than reaching the parser.
        if (url == null) {
            throw OracleEmulatorException.couldNotFindInstance();
        }
        final OracleEmulatorUrl emulatorUrl = OracleEmulatorUrl.of(url);
        // Any nonzero code means the URL was rejected; the exception is built from the parsed URL
        // so it carries that code.
        if (emulatorUrl.errorCode() != 0) {
            throw new OracleEmulatorException(emulatorUrl);
        }
        final OracleEmulatorContainer container = OracleEmulatorContainer.of(emulatorUrl);
        // The first session opens with true, while container switches below pass false.
        final Connection conn = container.open(user, password, true);
        // A container switch opens a session of the other container with the same credentials. A
        // Function can not throw an SQLException, so it travels wrapped, and the switch
        // statement unwraps it.
        final Function<String, Connection> containers = name -> {
            try {
                return container.container(name).open(user, password, false);
            } catch (final SQLException e) {
                throw new UndeclaredThrowableException(e);
            }
        };
        return OracleEmulatorConnection.connection(containers, container.name(), conn);
    }

    /**
     * Whether a connection is a session of the emulator, directly or through a pool: an
     * {@link OracleConnection} whose database is a Java DB one.
     *
     * @param conn the connection, may be null.
     * @return true for an emulator session.
     */
    public static boolean isEmulated(final Connection conn) {
        // This also returns false for null, since instanceof never matches null.
        if (!(conn instanceof OracleConnection)) {
            return false;
        }
        // Any failure reading the metadata, checked or unchecked, counts as not emulated, so this
        // check never throws.
        try {
            final DatabaseMetaData metaData = conn.getMetaData();
            final String url = metaData == null ? null : metaData.getURL();
            // Java DB URLs begin with this prefix; a missing URL or metadata counts as not
            // emulated.
            return url != null && url.startsWith(JAVADB_URL_PREFIX);
        } catch (final SQLException | RuntimeException e) {
            return false;
        }
    }

    /**
     * @param service the service, not null.
     * @return the URL of the service, a non-container one.
     */
    public static String url(final String service) {
        return OracleEmulatorUrl.service(service).toString();
    }

    private static final String JAVADB_URL_PREFIX = "jdbc:derby:";
}
