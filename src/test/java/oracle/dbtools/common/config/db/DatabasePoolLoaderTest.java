package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Clock;

import org.junit.jupiter.api.Test;

import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.pools.ConnectionType;
import oracle.dbtools.common.ucp.Connections;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;

/**
 * Pools made from a data source's settings with the connection factory type emulator: they serve
 * sessions of the database's stand-in, the same database the stand-in driver reaches.
 */
class DatabasePoolLoaderTest {

    private final Log log = FallbackLog.log();

    private DatabasePool pool(String name, ConfigurationMap.Builder settings) throws Exception {
        Clock clock = Clock.systemUTC();
        ConfigurationMap conf = settings.add("jdbc.connectionFactory", "emulator").add("db.username", "ORDS_PUBLIC_USER")
            .add("db.password", "secret").add("jdbc.InitialLimit", "1").add("jdbc.MinLimit", "1").build();
        DatabasePoolDestroyer destroyer = new DatabasePoolDestroyer(log, clock, UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager());
        ConfiguredPoolDataSourceImplLoader loader = new ConfiguredPoolDataSourceImplLoader(log, ConfigurationMap.empty(), new DatabaseURLs(),
            new Connections(log), destroyer, null);
        return new DatabasePoolLoader(log, clock, loader).load(new DatabasePoolConfiguration(DataSourceIdentifier.builder(name).build(), clock.instant(), conf));
    }

    private static void execute(String url, String... statements) throws Exception {
        try (Connection conn = DriverManager.getConnection(url, "ORDS_PUBLIC_USER", "secret"); Statement stmt = conn.createStatement()) {
            for (String sql : statements) {
                stmt.execute(sql);
            }
        }
    }

    private static String first(Connection conn, String sql) throws Exception {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    @Test
    void poolOfBasicSettingsServesSessionsOfTheServicesDatabase() throws Exception {
        execute("jdbc:oracle:thin:@localhost:1521/poolsvc", "create table items (name varchar(20))", "insert into items values ('one')");
        DatabasePool pool = pool("basic", ConfigurationMap.builder().add("db.connectionType", "basic").add("db.hostname", "localhost")
            .add("db.port", "1521").add("db.servicename", "poolsvc"));
        try {
            assertTrue(pool.isValid());
            assertEquals("ConnectionDescriptor [oracleType=NON_CONTAINER, schema=ORDS_PUBLIC_USER, type=EMULATOR]", pool.descriptor().toString());
            try (Connection conn = pool.getConnection()) {
                assertEquals(ConnectionType.EMULATOR, ConnectionType.type(conn));
                assertEquals("one", first(conn, "select name from items"));
            }
        } finally {
            pool.close();
        }
    }

    @Test
    void poolOfTheRootContainerServesSessionsOfItsPluggableDatabases() throws Exception {
        execute("jdbc:oracle:thin:@localhost:1521/POOLPDB", "create table items (name varchar(20))", "insert into items values ('pdb')");
        DatabasePool pool = pool("cdb", ConfigurationMap.builder().add("db.connectionType", "customurl")
            .add("db.customURL", "jdbc:emulator:poolcdb?container=CDB$ROOT"));
        try {
            assertTrue(pool.descriptor().supportsContainerSwitch());
            assertTrue(pool.containerExists("POOLPDB"));
            assertFalse(pool.containerExists("NOPDB"));
            try (Connection conn = pool.getConnection(pool.id().modify().container("POOLPDB").build().label())) {
                assertEquals("pdb", first(conn, "select name from items"));
            }
        } finally {
            pool.close();
        }
    }
}
