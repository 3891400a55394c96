package oracle.dbtools.apex.support.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.logging.LogRecorder;
import oracle.dbtools.http.servlet.HttpRequests;

/**
 * An APEX session named by the _apex_session query parameter, as a link to a static file of an
 * application gives it, reaches the later filters and servlets as the Apex-Session header.
 */
class ApexSessionQueryRewriteFilterTest {

    private static final Server server = new Server();
    private static final LocalConnector connector = new LocalConnector(server);

    @BeforeAll
    static void start() throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        context.addFilter(new FilterHolder(new ApexSessionQueryRewriteFilter(new LogRecorder(), HttpRequests.getInstance())),
            "/*", EnumSet.of(DispatcherType.REQUEST));
        // what the request looks like to what comes after the filter
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                resp.getWriter().print(req.getHeader("Apex-Session") + "|" + req.getParameter("_apex_session") + "|" + req.getParameter("x"));
            }
        }), "/*");
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String seen(String uri, String apexSession) throws Exception {
        HttpTester.Request request = HttpTester.newRequest();
        request.setURI(uri);
        request.setHeader("Host", "localhost");
        if (apexSession != null) {
            request.setHeader("Apex-Session", apexSession);
        }
        return HttpTester.parseResponse(connector.getResponse(request.generate())).getContent();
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
