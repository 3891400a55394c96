package oracle.dbtools.landingpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;

import javax.servlet.Filter;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.conf.ConfigurationContext;
import oracle.dbtools.entrypoint.LocalWebApplication;
import oracle.dbtools.http.dispatch.PatternDispatchScore;
import oracle.dbtools.http.routes.RoutePatterns;

/**
 * GET /_/landing: the landing page, its cards marked for a container database or not.
 */
class ORDSLandingServletTest {

    @TempDir
    Path config;

    /** GET /_/landing from the servlet the application's services build, as dispatched to it. */
    private HttpTester.Response landing(Connection conn, String query) throws Exception {
        Services.Builder builder = ApplicationContext.using(ORDSLandingServletTest.class.getClassLoader());
        ConfigurationContext.builder().using(config).build().inject(builder);
        if (conn != null) {
            builder.set(Connection.class, conn);
        }
        try (Services services = builder.build()) {
            PatternDispatchScore score = new PatternDispatchScore(RoutePatterns.getInstance().routePattern("/_/landing"), "index", false);
            Filter dispatcher = (request, response, chain) -> {
                request.setAttribute(Services.SERVICES_ATTRIBUTE, services);
                request.setAttribute("oracle.dbtools.http.servlet.dispatch.score", score);
                chain.doFilter(request, response);
            };
            return LocalWebApplication.serve(dispatcher, services.newInstance(ORDSLandingServlet.class),
                LocalWebApplication.request("GET", "/ords/_/landing" + query));
        }
    }

    @Test
    void pageOfADatabaseThatIsNoContainerAsksForNoPluggableDatabase() throws Exception {
        try (Connection conn = OracleEmulator.connect("jdbc:emulator:landingpage", "HR", "hr")) {
            HttpTester.Response page = landing(conn, "");
            assertEquals(200, page.getStatus());
            assertEquals("text/html", page.get("Content-Type").split(";")[0]);
            assertTrue(page.getContent().contains("<input id=\"pdb\" disabled>"), page.getContent());
            assertTrue(page.getContent().contains("<li class=\"\"><a href=\"../oauth/\""), page.getContent());
        }
    }

    @Test
    void withoutADatabaseThePageMayBeForAContainerAndRedirectsOnce() throws Exception {
        HttpTester.Response first = landing(null, "");
        assertEquals(302, first.getStatus());
        assertEquals("http://localhost/ords/_/landing?redirect=true", first.get("Location"));
        HttpTester.Response page = landing(null, "?redirect=true");
        assertEquals(200, page.getStatus());
        assertTrue(page.getContent().contains("<input id=\"pdb\" optional>"), page.getContent());
        assertTrue(page.getContent().contains("<li class=\"card--cdb\"><a href=\"../oauth/\""), page.getContent());
    }
}
