package oracle.spatial.georaster.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.security.Password;
import org.junit.jupiter.api.Test;

/**
 * The GeoRaster REST API as its servlet serves it: sign-in, the check of the user's roles, then the
 * JAX-RS application. No request here reaches the database.
 */
class SdoGeorRSDispatchTest {

    @Test
    void signInAndRolesGuardTheApi() throws Exception {
        Server server = new Server();
        LocalConnector connector = new LocalConnector(server);
        server.addConnector(connector);
        UserStore users = new UserStore();
        users.addUser("admin", new Password("secret"), new String[] {"Admin"});
        users.addUser("reader", new Password("secret"), new String[] {"mydb"});
        users.addUser("other", new Password("secret"), new String[] {"someone"});
        HashLoginService login = new HashLoginService("GeoRaster REST API");
        login.setUserStore(users);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
        context.setContextPath("/ords");
        ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
        security.setLoginService(login);
        security.setAuthenticator(new BasicAuthenticator());
        context.addServlet(new ServletHolder(new SdoGeorRSDispatch(null)), "/*");
        server.addBean(login);
        server.setHandler(context);
        server.start();
        try {
            HttpTester.Response unsigned = get(connector, "/ords/pool1/georaster/v1/mydb/jobs", null);
            assertEquals(401, unsigned.getStatus());
            assertEquals("Basic realm=\"GeoRaster REST API\"", unsigned.get("WWW-Authenticate"));
            assertEquals(401, get(connector, "/ords/pool1/georaster/v1/mydb/jobs", "admin:wrong").getStatus());
            HttpTester.Response otherRole = get(connector, "/ords/pool1/georaster/v1/mydb/jobs", "other:secret");
            assertEquals(401, otherRole.getStatus());
            assertEquals("User is unauthorized", otherRole.getContent());

            HttpTester.Response jobs = get(connector, "/ords/pool1/georaster/v1/mydb/jobs", "reader:secret");
            assertEquals(200, jobs.getStatus(), jobs.getContent());
            assertEquals("{\"items\":[]}", jobs.getContent());
            HttpTester.Response openapi = get(connector, "/ords/pool1/georaster/v1/openapi.json", "admin:secret");
            assertEquals(200, openapi.getStatus());
            assertTrue(openapi.getContent().contains("\"title\": \"GeoRaster REST API\""), openapi.getContent());
            assertEquals(404, get(connector, "/ords/pool1/georaster/v2/mydb", "admin:secret").getStatus());
        } finally {
            server.stop();
        }
    }

    private static HttpTester.Response get(LocalConnector connector, String uri, String user) throws Exception {
        HttpTester.Request request = HttpTester.newRequest();
        request.setURI(uri);
        request.setHeader("Host", "localhost");
        if (user != null) {
            request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return HttpTester.parseResponse(connector.getResponse(request.generate()));
    }
}
