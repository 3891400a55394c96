/*
 * Each test writes an apex_release row into an emulator database and points a configuration
 * folder's pool at it in direct gateway mode. It then applies extra settings and starts the
 * server. Requests go over HTTP and are judged by status and by a phrase of the error page. The
 * upload test also runs a LocalICAPServer and, for the unreachable case, uses a port with no
 * listener.
 */
package oracle.dbtools.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.icap.LocalICAPServer;

/**
 * The PL/SQL gateway of the server that {@code serve} starts, on a pool of the database's stand-in
 * in direct mode, which has APEX installed (its release table) but none of its packages: requests
 * naming a procedure and static files of applications reach the database, uploads are scanned
 * first, and procedures are not found.
 */
class ModApexTest {

    @TempDir
    Path config;

    /**
     * The release row is written through a direct emulator connection before any configuration
     * exists, so the pool sees APEX installed once the server starts.
     */
    private Program program(String service, String... settings) throws Exception {
        try (Connection conn = OracleEmulator.connect("jdbc:emulator:" + service, "HR", "hr"); Statement stmt = conn.createStatement()) {
            stmt.execute("create table apex_release (version_no varchar(30))");
            stmt.execute("insert into apex_release values ('24.1.0')");
        }
        Program program = new Program(config).emulator(service).config("", "set", "plsql.gateway.mode", "direct");
        // The settings are name and value pairs, so ("icap.port", "1344") makes one config set
        // call. An odd count throws at settings[i + 1]. The loop uses run rather than config, so a
        // failed setting does not throw here.
        for (int i = 0; i < settings.length; i += 2) {
            program.run("", "config", "set", settings[i], settings[i + 1]);
        }
        return program;
    }

    /** The failure's reason, as the error page shows it. */
    private static void assertAnswer(int status, String reason, HttpResponse<String> response) {
        assertEquals(status, response.statusCode(), response.body());
        assertTrue(response.body().contains(reason), response.body());
    }

    private static HttpResponse<String> upload(Program.Server server, byte[] file) throws Exception {
        // The multipart body uses the boundary "b" and holds two parts: a plain p_flow_id field of
        // 100, and a file field p_t01 whose filename carries a Windows path. ISO-8859-1 maps each
        // byte to one char and back, so the file bytes reach the server unchanged.
        String body = "--b\r\nContent-Disposition: form-data; name=\"p_flow_id\"\r\n\r\n100\r\n"
            + "--b\r\nContent-Disposition: form-data; name=\"p_t01\"; filename=\"C:\\docs\\a.txt\"\r\nContent-Type: text/plain\r\n\r\n"
            + new String(file, StandardCharsets.ISO_8859_1) + "\r\n--b--\r\n";
        return server.send(server.request("/ords/hr.upload").header("Content-Type", "multipart/form-data; boundary=b")
            .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.ISO_8859_1)));
    }

    @Test
    void procedureRequestsAndStaticFilesReachTheDatabase() throws Exception {
        try (Program.Server server = program("plsqlgateway", "misc.defaultPage", "landing").serve()) {
            // Three forms of a procedure name: schema, package and procedure with a query string;
            // a leading "!"; and a quoted schema. Each is taken as a procedure call and then not
            // found.
            for (String procedure : new String[] { "hr.emp_pkg.show?p_id=7", "!hr.search?q=x", "%22Hr%22.show" }) {
                assertAnswer(404, "cannot be run: it is not declared", server.get("/ords/" + procedure));
            }
            // Names the gateway does not take as procedure calls get the general not-found page
            // instead.
            for (String other : new String[] { "bad-name!", "a.b.c.d" }) {
                assertAnswer(404, "No resource is found for the request URL", server.get("/ords/" + other));
            }
            // static files of an application are the gateway's: its PL/SQL, which the stand-in can't run
            assertEquals(500, server.get("/ords/r/hr/100/files/app.css").statusCode());

            // With misc.defaultPage set to landing, the root redirects to /ords/_/landing on the
            // same port.
            HttpResponse<String> landing = server.get("/ords/");
            assertEquals(302, landing.statusCode());
            assertEquals("http://localhost:" + server.port() + "/ords/_/landing", landing.headers().firstValue("Location").orElse(null));
            // PUT is not a method the gateway accepts, hence 405.
            assertEquals(405, server.send(server.request("/ords/hr.show").PUT(HttpRequest.BodyPublishers.noBody())).statusCode());
        }
    }

    @Test
    void uploadedFilesAreScannedBeforeTheyAreStored() throws Exception {
        try (LocalICAPServer icap = new LocalICAPServer(null);
             Program.Server server = program("plsqlscanned", "icap.server", "localhost", "icap.port", Integer.toString(icap.port())).serve()) {
            // The infected sample that LocalICAPServer supplies is refused with 400 before the
            // gateway runs. A plain file passes the scan and reaches the undeclared upload
            // procedure, hence 404.
            assertAnswer(400, "File Infected.", upload(server, LocalICAPServer.EICAR));
            assertAnswer(404, "cannot be run: it is not declared", upload(server, "an ordinary file".getBytes(StandardCharsets.US_ASCII)));
        }
        int closed;
        // Binding port 0 on loopback and then closing the socket yields a free port, so the ICAP
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        try (Program.Server server = program("plsqlunscanned", "icap.server", "localhost", "icap.port", Integer.toString(closed)).serve()) {
            // When the scanner cannot be reached, the upload fails with 503 and is not passed on
            // unscanned.
            assertEquals(503, upload(server, "an ordinary file".getBytes(StandardCharsets.US_ASCII)).statusCode());
        }
    }
}
