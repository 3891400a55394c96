/*
 * Creates two Derby users in the emulator database AUTHSVC and shuts that database down. It then
 * serves the program with a pool on AUTHSVC and jdbc.auth.enabled, posting REST-enabled SQL with
 * each set of credentials. The pool's own user is refused just like a wrong password, while a
 * valid schema user gets past the password check and fails later with 503.
 */
package oracle.dbtools.common.jdbc.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * Database users signing in against a pool of the database's stand-in (jdbc.auth.enabled), up to
 * the PL/SQL check of the schema that only the database can run.
 */
class JDBCSchemaAuthenticatorTest {

    @TempDir
    Path config;

    private static HttpResponse<String> sql(Program.Server server, String credentials) throws Exception {
        return server.send(server.post("/ords/_/sql", credentials, "application/sql", "values 1").header("X-Forwarded-Proto", "https"));
    }

    @Test
    void refusedCredentialsAreUnknownAndAcceptedOnesReachTheSchemaCheck() throws Exception {
        // The emulator URL and the Derby database share the name AUTHSVC, so the users created
        // here are the ones the pool later signs in against.
        try (Connection conn = DriverManager.getConnection("jdbc:emulator:AUTHSVC", "ords_public_user", "secret");
             Statement stmt = conn.createStatement()) {
            stmt.execute("call syscs_util.syscs_create_user('ORDS_PUBLIC_USER', 'secret')");
            stmt.execute("call syscs_util.syscs_create_user('SCOTT', 'tiger')");
        }
        // Derby reports even a successful shutdown of one database by throwing SQLException, so
        // the throw is expected; the next connection boots the database again.
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:derby:AUTHSVC;shutdown=true", "ords_public_user", "secret"));
        Program program = new Program(config).emulatorPool("AUTHSVC").config("", "set", "db.username", "ORDS_PUBLIC_USER")
            .config("secret\n", "secret", "--password-stdin", "db.password").config("", "set", "jdbc.auth.enabled", "true")
            .config("", "set", "--global", "security.httpsHeaderCheck", "X-Forwarded-Proto:https");
        try (Program.Server server = program.serve()) {
            // The pool's own user is refused even with its correct password.
            assertEquals(401, sql(server, "ords_public_user:secret").statusCode());
            assertEquals(401, sql(server, "scott:wrong").statusCode());
            // the PL/SQL check of the schema is the stand-in's syntax error
            assertEquals(503, sql(server, "scott:tiger").statusCode());
        }
    }
}
