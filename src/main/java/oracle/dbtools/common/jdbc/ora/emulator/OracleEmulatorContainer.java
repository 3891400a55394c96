package oracle.dbtools.common.jdbc.ora.emulator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;

import org.apache.derby.jdbc.EmbeddedDriver;

/**
 * A container of an emulated database and the embedded Java DB database that holds its data:
 * <code>jdbc:derby:&lt;name&gt;</code>, the name relative to Java DB's own
 * <code>derby.system.home</code>. A non-container database and the root container are held by
 * the database of their service, a pluggable database by the database of its own name.
 */
final class OracleEmulatorContainer {

    /**
     * The kinds of container a session can be in.
     */
    enum Kind {
        /** A session of a non-container database: it has no container. */
        NON_CONTAINER(0),
        /** A session in the root container, CDB$ROOT. */
        ROOT(1),
        /** A session in a pluggable database. */
        PDB(3);

        private final int containerId;

        private Kind(final int containerId) {
            this.containerId = containerId;
        }

        /**
         * @return the container id the session reports: 0 without a container, 1 for the root,
         *         3 for a pluggable database.
         */
        int containerId() {
            return containerId;
        }

        /**
         * @param containerName the container name, may be null.
         * @return NON_CONTAINER for null, ROOT for CDB$ROOT in any case, PDB for any other name.
         */
        static Kind kind(final String containerName) {
            if (containerName == null) {
                return NON_CONTAINER;
            }
            return ROOT_CONTAINER.equalsIgnoreCase(containerName) ? ROOT : PDB;
        }
    }

    private final Kind kind;
    private final String name;
    /**
     * name is null for a non-container database. Through of and container it is always upper case.
     */
    private final String service;

    private OracleEmulatorContainer(final String service, final String name) {
        this.service = service;
        this.name = name;
        this.kind = Kind.kind(name);
    }

    /**
     * @param containerName the name of another container of the same database.
     * @return that container.
     */
    OracleEmulatorContainer container(final String containerName) {
        // A null name stays null, giving a non-container session on the service's database.
        return new OracleEmulatorContainer(service, containerName == null ? null : containerName.toUpperCase(Locale.ROOT));
    }

    /**
     * @return the name of the Java DB database holding this container. Service and container
     *         names are not case sensitive, so the name is in upper case.
     */
    String database() {
        // Locale.ROOT keeps case mapping independent of the default locale. For example, service
        // "orcl" with container "pdb1" gives "PDB1", while CDB$ROOT or no container gives "ORCL".
        return (Kind.PDB == kind ? name : service).toUpperCase(Locale.ROOT);
    }

    Kind kind() {
        return kind;
    }

    /**
     * @return the container name, null for a non-container database.
     */
    String name() {
        return name;
    }

    /**
     * Opens a session of this container.
     *
     * @param user the user, may be null.
     * @param password the password, may be null.
     * @param create whether the database is created when it does not exist yet. Without it, a
     *        missing database fails as a container that does not exist.
     * @return the connection to the Java DB database.
     * @throws SQLException if the database can not be opened, or refuses the credentials.
     */
    Connection open(final String user, final String password, final boolean create) throws SQLException {
        final Properties properties = new Properties();
        // An empty user is sent as no user at all.
        if (user != null && !user.isEmpty()) {
            // "SYS AS SYSDBA": the role is part of the user name, the user is SYS
            properties.setProperty("user", user.replaceFirst("(?i)\\s+as\\s+sys\\w+$", ""));
        }
        if (password != null) {
            properties.setProperty("password", password);
        }
        try {
            final Connection conn = DRIVER.connect(JAVADB_URL_PREFIX + database() + (create ? ";create=true" : ""), properties);
            final SQLWarning existed = conn.getWarnings();
            // Java DB warns with 01J01 when create=true finds an existing database. Only a
            // database made by this call gets the version table, so an existing one does not fail
            // on create table. Only the first warning is checked.
            if (create && (existed == null || !DATABASE_EXISTS.equals(existed.getSQLState()))) {
                holdVersion(conn);
            }
            return conn;
        } catch (final SQLException e) {
            if (DATABASE_NOT_FOUND.equals(e.getSQLState())) {
                // Without a container name, the error reports the service's database name.
                throw OracleEmulatorException.containerDoesNotExist(name == null ? database() : name);
            } else if (INVALID_AUTHENTICATION.equals(e.getSQLState())) {
                throw OracleEmulatorException.invalidCredentials();
            }
            throw e;
        }
    }

    /**
     * A database made now holds the version banner of the database it stands in for, in the table
     * that <code>from v$version</code> is rewritten to. The table is in the schema PUBLIC, which
     * every user reads and Java DB lets the first user, SYS among them, create.
     */
    private static void holdVersion(final Connection conn) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("create table \"PUBLIC\".\"v$version\" (banner varchar(80))");
        }
        try (PreparedStatement stmt = conn.prepareStatement("insert into \"PUBLIC\".\"v$version\" values (?)")) {
            stmt.setString(1, VERSION_BANNER);
            stmt.executeUpdate();
        }
    }

    @Override
    public String toString() {
        return "OracleEmulatorContainer [service=" + service + ", name=" + name + ", kind=" + kind + "]";
    }

    /**
     * @param url a URL naming a service.
     * @return the container sessions of the URL start in.
     */
    static OracleEmulatorContainer of(final OracleEmulatorUrl url) {
        return new OracleEmulatorContainer(url.service(), url.container());
    }

    static final String ROOT_CONTAINER = "CDB$ROOT";

    private static final String DATABASE_EXISTS = "01J01";
    private static final String DATABASE_NOT_FOUND = "XJ004";
    /**
     * One driver instance, called directly instead of through DriverManager.
     */
    private static final EmbeddedDriver DRIVER = new EmbeddedDriver();
    private static final String INVALID_AUTHENTICATION = "08004";
    private static final String JAVADB_URL_PREFIX = "jdbc:derby:";
    /** The first line names the database, the second its version, the lowest the code supports. */
    private static final String VERSION_BANNER = "Embedded database\nVersion 19.0.0";
}
