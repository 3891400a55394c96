/*
 * Starts the program over a temporary config folder with the emulator connection factory and
 * checks REST-enabled SQL requests against pools built from basic and custom URL settings, then
 * tests pool refresh on its own. execute seeds a database as HR through DriverManager. serve
 * writes the shared settings and any extra key/value pairs before serving. sql posts one statement
 * with credentials and the forwarded-proto header. The refresh test builds the pool as a dynamic
 * proxy and uses a loader that always throws, so only the decision to keep or replace the pool is
 * exercised.
 */
package oracle.dbtools.common.config.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Clock;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.di.FallbackLog;
import oracle.dbtools.common.install.InstallConstants;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Pools made from a data source's settings with the connection factory type emulator: REST-enabled
 * SQL runs on sessions of the database's stand-in, the same database the stand-in driver reaches,
 * and a pool of the root container serves its pluggable databases under their names.
 */
class DatabasePoolLoaderTest {

    /**
     * JUnit fills this instance field with a fresh empty folder for each test, so settings written
     * by one test never reach another.
     */
    @TempDir
    Path config;

    /**
     * Connects as HR with password hr, the same user and password serve gives the pool, and runs
     * each statement in order on one Statement; the connection is closed even when a statement
     * fails.
     */
    private static void execute(String url, String... statements) throws Exception {
        try (Connection conn = DriverManager.getConnection(url, "HR", "hr"); Statement stmt = conn.createStatement()) {
            for (String sql : statements) {
                stmt.execute(sql);
            }
        }
    }

    /**
     * The scott/tiger user gets the SQL Developer role that REST-enabled SQL requests sign in
     * with. The pool password goes in through stdin to the secret command, and the header check is
     * the only global setting. Extra settings are read as key/value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private Program.Server serve(String... settings) throws Exception {
        Program program = new Program(config).user("scott", "tiger", InstallConstants.ORDS_SQLDEV_ROLE).config("", "set", "jdbc.connectionFactory", "emulator")
            .config("", "set", "db.username", "HR").config("hr\n", "secret", "--password-stdin", "db.password")
            .config("", "set", "restEnabledSql.active", "true")
            .config("", "set", "--global", "security.httpsHeaderCheck", "X-Forwarded-Proto:https");
        for (int i = 0; i < settings.length; i += 2) {
            program.config("", "set", settings[i], settings[i + 1]);
        }
        return program.serve();
    }

    /**
     * The X-Forwarded-Proto: https header matches the value serve sets for
     * security.httpsHeaderCheck.
     */
    private static HttpResponse<String> sql(Program.Server server, String path, String sql) throws Exception {
        return server.send(server.post(path, "scott:tiger", "application/sql", sql).header("X-Forwarded-Proto", "https"));
    }

    @Test
    void poolOfBasicSettingsServesSessionsOfTheServicesDatabase() throws Exception {
        // The thin URL names service poolsvc, the same service the basic settings below point the
        // pool at, so the REST request can see this table.
        execute("jdbc:oracle:thin:@localhost:1521/poolsvc", "create table items (name varchar(20))", "insert into items values ('one')");
        try (Program.Server server = serve("db.connectionType", "basic", "db.hostname", "localhost", "db.port", "1521", "db.servicename", "poolsvc")) {
            HttpResponse<String> items = sql(server, "/ords/_/sql", "select name from items");
            assertEquals(200, items.statusCode(), items.body());
            assertTrue(items.body().contains("\"items\":[{\"name\":\"one\"}]"), items.body());
        }
    }

    @Test
    void poolOfTheRootContainerServesSessionsOfItsPluggableDatabases() throws Exception {
        execute("jdbc:oracle:thin:@localhost:1521/POOLPDB", "create table items (name varchar(20))", "insert into items values ('pdb')");
        // The pool opens the root container; the poolpdb segment of the request path selects the
        // POOLPDB database seeded above, despite the difference in case.
        try (Program.Server server = serve("db.connectionType", "customurl", "db.customURL", "jdbc:emulator:poolcdb?container=CDB$ROOT")) {
            HttpResponse<String> items = sql(server, "/ords/poolpdb/_/sql", "select name from items");
            assertEquals(200, items.statusCode(), items.body());
            assertTrue(items.body().contains("\"items\":[{\"name\":\"pdb\"}]"), items.body());
            // A pluggable database name with nothing behind it gives 404.
            assertEquals(404, sql(server, "/ords/nopdb/_/sql", "select name from items").statusCode());
        }
    }

    @Test
    void refreshKeepsTheServingPoolWhenTheConfigurationIsUnchangedOrTheNewPoolFailsToLoad() throws Exception {
        // The serving pool's configuration holds only db.servicename=one. The second refresh
        // offers an equal map of that setting, and the third changes the service name, which
        // reaches the failing loader.
        DatabasePoolConfiguration conf = new DatabasePoolConfiguration(DataSourceIdentifier.builder("refreshed").build(), Instant.now(),
            ConfigurationMap.builder().add("db.servicename", "one").build());
        AtomicInteger closed = new AtomicInteger();
        // The proxy answers only conf, isValid and close, and any other call throws, so the test
        // fails if refresh uses the pool beyond these. close is counted to prove the serving pool
        // is never closed.
        ConfiguredPoolDataSource pool = (ConfiguredPoolDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {ConfiguredPoolDataSource.class}, (proxy, method, args) -> switch (method.getName()) {
                case "conf" -> conf;
                case "isValid" -> true;
                case "close" -> closed.incrementAndGet();
                default -> throw new UnsupportedOperationException(method.getName());
            });
        // Every load throws, so any refresh that decides to build a new pool fails.
        ConfiguredPoolDataSourceLoader<ConfiguredPoolDataSource> loader = new ConfiguredPoolDataSourceLoader<>(null) {
            @Override
            public ConfiguredPoolDataSource load(DatabasePoolConfiguration latest) {
                throw new IllegalArgumentException("the new pool can't be made");
            }
        };
        // Refresh reads the configuration through latest::get, so setting this reference changes
        // what the next refresh sees.
        AtomicReference<Configuration> latest = new AtomicReference<>(conf);
        RefreshablePoolDataSource refreshable = new RefreshablePoolDataSource(FallbackLog.log(), Clock.systemUTC(), pool, latest::get, loader);

        // The first refresh sees the very same configuration object the pool was made from.
        refreshable.refresh();
        latest.set(ConfigurationMap.builder().add("db.servicename", "one").build());
        refreshable.refresh();
        latest.set(ConfigurationMap.builder().add("db.servicename", "two").build());
        // The loader's IllegalArgumentException comes out as SQLException. The assertions after it
        // check that the old configuration still serves, that no pool was closed and that none of
        // the three refreshes counted.
        assertThrows(SQLException.class, refreshable::refresh);
        assertSame(conf, refreshable.conf());
        assertEquals(0, closed.get());
        assertEquals(0, refreshable.refreshCount());
    }
}
