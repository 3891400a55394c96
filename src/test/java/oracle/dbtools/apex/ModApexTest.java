package oracle.dbtools.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.entrypoint.LocalWebApplication;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.icap.LocalICAPServer;
import oracle.dbtools.plugin.api.types.TypeQualifier;

/**
 * The PL/SQL gateway on a schema of the database's stand-in, which has APEX installed (its release
 * table) but none of its packages: requests are recognised, uploads scanned, and procedures not
 * found.
 */
class ModApexTest {

    @TempDir
    static Path config;
    private static Connection conn;

    @BeforeAll
    static void database() throws Exception {
        conn = OracleEmulator.connect("jdbc:emulator:plsqlgateway", "HR", "hr");
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("create table apex_release (version_no varchar(30))");
            stmt.execute("insert into apex_release values ('24.1.0')");
        }
    }

    @AfterAll
    static void close() throws Exception {
        conn.close();
    }

    /**
     * Sends the request to the gateway as the dispatcher does: to its service when it can dispatch
     * it, the failure it raises given as its status and name.
     */
    private static HttpTester.Response send(Map<String, String> settings, HttpTester.Request request) throws Exception {
        Services.Builder builder = ApplicationContext.using(ModApexTest.class.getClassLoader());
        ConfigurationContext.Builder conf = ConfigurationContext.builder().using(config);
        settings.forEach(conf::override);
        conf.build().inject(builder);
        try (Services services = builder.add(TypeQualifier.named(Connection.class, "plsql"), conn).build()) {
            ModApex gateway = services.newInstance(ModApex.class);
            return LocalWebApplication.serve(null, new HttpServlet() {
                @Override
                public void init() throws ServletException {
                    gateway.init(getServletConfig());
                }

                @Override
                protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                    DispatchScore score = gateway.canDispatch(req);
                    try {
                        if (score.isMatch()) {
                            gateway.service(score, req, resp);
                        } else {
                            resp.setStatus(404);
                            resp.getWriter().print("not dispatched");
                        }
                    } catch (ServletResponseException e) {
                        resp.setStatus(e.statusCode());
                        resp.getWriter().print(e.getClass().getSimpleName());
                    }
                }
            }, request);
        }
    }

    private static HttpTester.Response upload(Map<String, String> settings, byte[] file) throws Exception {
        HttpTester.Request request = LocalWebApplication.request("POST", "/ords/hr.upload");
        request.setHeader("Content-Type", "multipart/form-data; boundary=b");
        request.setContent("--b\r\nContent-Disposition: form-data; name=\"p_flow_id\"\r\n\r\n100\r\n"
            + "--b\r\nContent-Disposition: form-data; name=\"p_t01\"; filename=\"C:\\docs\\a.txt\"\r\nContent-Type: text/plain\r\n\r\n"
            + new String(file, StandardCharsets.ISO_8859_1) + "\r\n--b--\r\n");
        return send(settings, request);
    }

    @Test
    void requestsNamingAProcedureAreTheGatewaysAndItsPackagesAreNotFound() throws Exception {
        for (String procedure : new String[] { "hr.emp_pkg.show?p_id=7", "!hr.search?q=x", "\"Hr\".show" }) {
            HttpTester.Response response = send(Map.of(), LocalWebApplication.request("GET", "/ords/" + procedure));
            assertEquals(404, response.getStatus(), procedure);
            assertEquals("ProcedureNotFoundException", response.getContent(), procedure);
        }
        for (String other : new String[] { "bad-name!", "a.b.c.d", "r/hr/100/files/app.css" }) {
            assertEquals("not dispatched", send(Map.of(), LocalWebApplication.request("GET", "/ords/" + other)).getContent(), other);
        }
    }

    @Test
    void rootGoesToTheLandingPageAndOnlyFourMethodsAreServed() throws Exception {
        HttpTester.Response landing = send(Map.of("misc.defaultPage", "landing"), LocalWebApplication.request("GET", "/ords/"));
        assertEquals(302, landing.getStatus());
        assertEquals("http://localhost/ords/_/landing", landing.get("Location"));

        assertEquals(405, send(Map.of(), LocalWebApplication.request("PUT", "/ords/hr.show")).getStatus());
    }

    @Test
    void uploadedFilesAreScannedBeforeTheyAreStored() throws Exception {
        try (LocalICAPServer icap = new LocalICAPServer(null)) {
            Map<String, String> scanned = Map.of("icap.server", "localhost", "icap.port", Integer.toString(icap.port()));
            HttpTester.Response infected = upload(scanned, LocalICAPServer.EICAR);
            assertEquals(400, infected.getStatus());
            assertEquals("BadRequestException", infected.getContent());
            assertEquals("ProcedureNotFoundException", upload(scanned, "an ordinary file".getBytes(StandardCharsets.US_ASCII)).getContent());
        }
        int closed;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        HttpTester.Response unavailable = upload(Map.of("icap.server", "localhost", "icap.port", Integer.toString(closed)), "an ordinary file".getBytes(StandardCharsets.US_ASCII));
        assertEquals(503, unavailable.getStatus());
    }
}
