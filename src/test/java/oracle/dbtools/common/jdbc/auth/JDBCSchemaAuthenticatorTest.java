package oracle.dbtools.common.jdbc.auth;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.common.pools.DataSourceTarget;
import oracle.dbtools.common.pools.DataSourceTargets;
import oracle.dbtools.common.pools.PoolType;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Database users signing in against a pool of the database's stand-in, up to the PL/SQL check of
 * the schema that only the database can run.
 */
class JDBCSchemaAuthenticatorTest {

    @TempDir
    Path folder;

    private static CallbackHandler credentials(String user, String password) {
        return callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(user);
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                }
            }
        };
    }

    private static void save(Properties settings, Path file) throws Exception {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            settings.storeToXML(out, null);
        }
    }

    @Test
    void refusedCredentialsAreUnknownAndAcceptedOnesReachTheSchemaCheck() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:emulator:AUTHSVC", "ords_public_user", "secret");
             Statement stmt = conn.createStatement()) {
            stmt.execute("call syscs_util.syscs_create_user('ORDS_PUBLIC_USER', 'secret')");
            stmt.execute("call syscs_util.syscs_create_user('SCOTT', 'tiger')");
        }
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:derby:AUTHSVC;shutdown=true", "ords_public_user", "secret"));
        Properties pool = new Properties();
        pool.setProperty("jdbc.connectionFactory", "emulator");
        pool.setProperty("db.connectionType", "customurl");
        pool.setProperty("db.customURL", "jdbc:emulator:AUTHSVC");
        pool.setProperty("db.username", "ORDS_PUBLIC_USER");
        pool.setProperty("db.password", "secret");
        pool.setProperty("jdbc.auth.enabled", "true");
        save(new Properties(), folder.resolve("defaults.xml"));
        save(pool, folder.resolve("conf/apex_pu.xml"));

        Services.Builder builder = ApplicationContext.using(getClass().getClassLoader());
        ConfigurationContext.builder().using(folder).build().inject(builder);
        try (Services services = builder.build()) {
            DataSourceTarget target = services.acquire(DataSourceTargets.class).builder(PoolType.ORDS_PUBLIC_USER, "apex").build();
            JDBCSchemaAuthenticator authenticator = new JDBCSchemaAuthenticator(services.acquire(Log.class),
                services.acquire(JDBCAuthenticatedSchemas.class), target);
            assertTrue(authenticator.authenticate(credentials("ords_public_user", "secret")).isUnknown());
            assertTrue(authenticator.authenticate(credentials("scott", "wrong")).isUnknown());
            // the PL/SQL check of the schema is the stand-in's syntax error
            ConnectionPoolException check = assertThrows(ConnectionPoolException.class, () -> authenticator.authenticate(credentials("scott", "tiger")));
            assertTrue(check.getCause() instanceof SQLSyntaxErrorException, check.toString());
        }
    }
}
