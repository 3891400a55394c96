/*
 * All tests share one server over an emulator pool, with an admin holding the Listener
 * Administrator role and scott holding the SQL Developer role. Global settings switch on the HTTPS
 * header check, REST-enabled SQL and feature.sdw before serve starts. send adds basic
 * authentication when a user is given.
 */
package oracle.dbtools.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.install.InstallConstants;

/**
 * The serve command: the standalone server on a port of this machine, over plain HTTP, over a
 * configuration folder with an emulator pool and users that "config user add" made, answering
 * until an administrator asks it to stop.
 */
class ServeCommandLineTest {

    @TempDir
    static Path config;
    private static Program.Server server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        server = new Program(config).emulatorPool("serve").user("admin", "secret", "Listener Administrator")
            .user("scott", "tiger", InstallConstants.ORDS_SQLDEV_ROLE).config("", "set", "--global", "security.httpsHeaderCheck", "X-Forwarded-Proto:https")
            .config("", "set", "--global", "restEnabledSql.active", "true").config("", "set", "--global", "feature.sdw", "true").serve();
        // base stops before /ords, since the redirect of / is checked against it.
        base = "http://localhost:" + server.port();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static HttpResponse<String> send(HttpRequest.Builder request, String user) throws Exception {
        return server.send(user == null ? request : Program.Server.basic(request, user));
    }

    @Test
    void serveAnswersUntilAnAdministratorStopsIt() throws Exception {
        // The same missing path answers as problem JSON or as HTML, as the Accept header asks.
        HttpResponse<String> json = send(server.request("/ords/no/such/thing").header("Accept", "application/json"), null);
        assertEquals(404, json.statusCode());
        assertEquals("application/problem+json", json.headers().firstValue("Content-Type").get());
        assertTrue(json.body().contains("\"code\": \"NotFound\""), json.body());
        HttpResponse<String> html = send(server.request("/ords/no/such/thing").header("Accept", "text/html"), null);
        assertEquals("text/html", html.headers().firstValue("Content-Type").get());
        assertTrue(html.body().contains("<h1>404 Not Found</h1>"), html.body());
        assertEquals(base + "/ords/", server.get("/").headers().firstValue("Location").get());
        // of the forwarding headers, the one the settings name alone is believed
        HttpResponse<String> forwarded = send(server.request("/").header("X-Forwarded-Proto", "https")
            .header("X-Forwarded-Host", "elsewhere.example").header("X-Forwarded-Port", "8443"), null);
        // The proto header is followed because the setting names it, while the forwarded host and
        // port are ignored, so localhost and the real port stay.
        assertEquals("https://localhost:" + server.port() + "/ords/", forwarded.headers().firstValue("Location").get());

        // the users of the configuration, by their roles
        String pools = "/ords/_/api/database-pools-cache/";
        assertEquals(401, send(server.request(pools), null).statusCode());
        assertEquals(401, send(server.request(pools), "admin:wrong").statusCode());
        assertEquals(401, send(server.request(pools), "scott:tiger").statusCode());
        // Only the admin with the right password gets 200; scott's role is not enough.
        assertEquals(200, send(server.request(pools), "admin:secret").statusCode());
        // scott's shutdown request is refused, so the server keeps running for the other tests.
        assertEquals(401, send(server.request("/?shutdown=true").POST(HttpRequest.BodyPublishers.noBody()), "scott:tiger").statusCode());
    }

    @Test
    void restEnabledSQLRunsOverPlainHTTPWithoutAnHTTPSPort() throws Exception {
        // Sent without X-Forwarded-Proto, yet still answered.
        HttpResponse<String> sql = send(server.request("/ords/_/sql").header("Content-Type", "application/sql")
            .POST(HttpRequest.BodyPublishers.ofString("select 1 as one from dual")), "scott:tiger");
        assertEquals(200, sql.statusCode(), sql.body());
        assertTrue(sql.body().contains("\"items\":[{\"one\":1}]"), sql.body());
    }

    @Test
    void aWarningLoggedWithoutAConsoleLeavesTheAnswer() throws Exception {
        // The landing page is requested first.
        assertEquals(200, server.get("/ords/_/landing").statusCode());
        HttpResponse<String> format = send(server.request("/ords/_sdw/_services/format/").header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString("{}")), "scott:tiger");
        // The format service refuses the empty object with 400, and that status reaches the
        // client.
        assertEquals(400, format.statusCode(), format.body());
    }
}
