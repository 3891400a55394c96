package oracle.dbtools.apex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.util.List;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;

import oracle.dbtools.apex.security.ValidatedProceduresCache;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.logging.LogRecorder;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.entrypoint.LocalWebApplication;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * What the gateway makes of a request and gives back: the fields of a multipart form as the
 * parameters of the procedure, and the page a procedure generated (OWA's header block and body) as
 * the response.
 */
class ModApexContextTest {

    interface Page {
        void serve(ModApexContext ctx) throws Exception;
    }

    /** Serves the request within the gateway's context of it, on a schema of the database's stand-in. */
    private static HttpTester.Response serve(HttpTester.Request request, Page page) throws Exception {
        try (Connection conn = OracleEmulator.connect("jdbc:emulator:owapage", "HR", "hr")) {
            return LocalWebApplication.serve(null, new HttpServlet() {
                @Override
                protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                    try (ModApexContext ctx = new ModApexContext(new LogRecorder(), req.getServletContext(), req, resp, ConfigurationMap.empty(),
                        new ValidatedProceduresCache(10, TimeDuration.disabled(), TimeDuration.disabled()), new OWAProcedures(), conn)) {
                        page.serve(ctx);
                    } catch (Exception e) {
                        throw new ServletException(e);
                    }
                }
            }, request);
        }
    }

    interface Results {
        OWAResults of(Connection conn) throws Exception;
    }

    /** The response to a page, as the gateway gives it once a procedure has run. */
    private static HttpTester.Response page(Results page) throws Exception {
        return serve(LocalWebApplication.request("GET", "/ords/hr.page"), ctx -> {
            try (OWAResults results = page.of(ctx.getConnection())) {
                HeaderUtils.processHeaders(results, ctx);
                ctx.write(results);
            }
        });
    }

    @Test
    void multipartFieldsBecomeParametersAndAFileTheDatabaseCannotStoreNone() throws Exception {
        HttpTester.Request request = LocalWebApplication.request("POST", "/ords/hr.upload");
        request.setHeader("Content-Type", "multipart/form-data; boundary=b");
        request.setContent(("--b\r\nContent-Disposition: form-data; name=\"p_flow_id\"\r\n\r\n100\r\n"
            + "--b\r\nContent-Disposition: form-data; name=\"note\"\r\n\r\nhéllo wörld\r\n"
            + "--b\r\nContent-Disposition: form-data; name=\"p_t01\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\ncontent\r\n"
            + "--b\r\nContent-Disposition: form-data; name=\"p_t02\"; filename=\"\"\r\n\r\n\r\n--b--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpTester.Response response = serve(request, ctx -> {
            new FileUpload(ctx).loadFiles();
            TreeMap<String, List<String>> parameters = new TreeMap<>();
            ctx.getParameterNames().forEach(name -> parameters.put(name, List.copyOf(ctx.getParameterCollection(name))));
            ctx.getHttpServletResponse().setContentType("text/plain; charset=UTF-8");
            ctx.getHttpServletResponse().getWriter().print(parameters);
        });
        assertEquals("{note=[héllo wörld], p_flow_id=[100], p_t02=[]}", response.getContent());
    }

    @Test
    void headerBlockGivesStatusTypeAndHeadersOfTheBody() throws Exception {
        HttpTester.Response response = page(conn -> new OWAResults(null,
            "Content-type: text/plain; charset=utf-8\nStatus: 201 Created\nSet-Cookie: a=1\nSet-Cookie: b=2\nX-ORACLE-IGNORE: IGNORE\nX-Custom: v",
            "héllo body"));
        assertEquals(201, response.getStatus());
        assertEquals("text/plain;charset=utf-8", response.get("Content-Type").toLowerCase());
        assertEquals(List.of("a=1", "b=2"), response.getValuesList("Set-Cookie"));
        assertEquals(null, response.get("X-ORACLE-IGNORE"));
        assertEquals("v", response.get("X-Custom"));
        assertEquals("héllo body", new String(response.getContentBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void locationRedirectsUnlessAStatusIsGivenAndTheBodyFollowsTheHeadersInTheCLOB() throws Exception {
        HttpTester.Response redirect = page(conn -> {
            // as OWA hands back a page in a CLOB
            Clob page = conn.createClob();
            page.setString(1, "Location: http://localhost/ords/next\nContent-type: text/html\n\n<p>body</p>");
            long end = page.position("\n\n", 1);
            return new OWAResults(null, page.getSubString(1, (int) end), page, end + 1);
        });
        assertEquals(302, redirect.getStatus());
        assertEquals("http://localhost/ords/next", redirect.get("Location"));
        assertEquals("<p>body</p>", redirect.getContent());
        assertEquals(303, page(conn -> new OWAResults(null, "Status: 303 See Other\nLocation: http://localhost/ords/next", "")).getStatus());
    }
}
