package oracle.dbtools.apex.support.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.logging.LogRecorder;
import oracle.dbtools.entrypoint.LocalWebApplication;
import oracle.dbtools.http.servlet.HttpRequests;

/**
 * An APEX session named by the _apex_session query parameter, as a link to a static file of an
 * application gives it, reaches what comes after the filter as the Apex-Session header.
 */
class ApexSessionQueryRewriteFilterTest {

    /** The Apex-Session header and the parameters _apex_session and x, as seen behind the filter. */
    private static String seen(String uri, String apexSession) throws Exception {
        HttpTester.Request request = LocalWebApplication.request("GET", uri);
        if (apexSession != null) {
            request.setHeader("Apex-Session", apexSession);
        }
        HttpServlet behind = new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print(req.getHeader("Apex-Session") + "|" + req.getParameter("_apex_session") + "|" + req.getParameter("x"));
            }
        };
        return LocalWebApplication.serve(new ApexSessionQueryRewriteFilter(new LogRecorder(), HttpRequests.getInstance()), behind, request)
            .getContent();
    }

    @Test
    void parameterBecomesTheHeader() throws Exception {
        assertEquals("100,12345|null|1", seen("/ords/r/hr/app/files/app.css?_apex_session=100,12345&x=1", null));
    }

    @Test
    void headerGivenWinsAndRequestsWithoutTheParameterPassUnchanged() throws Exception {
        assertEquals("3,4|null|null", seen("/ords/r/hr/app/files/app.css?_apex_session=1,2", "3,4"));
        assertEquals("3,4|null|1", seen("/ords/r/hr/app/files/app.css?x=1", "3,4"));
    }
}
