package oracle.json.ords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.EnumSet;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.dispatch.PathTemplatesProvider;
import oracle.dbtools.http.dispatch.PatternDispatchScore;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;

/**
 * SODA for REST: the servlet dispatched for /soda/*, on a schema of the database's stand-in.
 */
class SodaDispatchTest {

    private final Server server = new Server();
    private final LocalConnector connector = new LocalConnector(server);
    private Connection conn;

    @BeforeEach
    void start() throws Exception {
        conn = OracleEmulator.connect("jdbc:emulator:sodarest", "SODA", "soda");
        SodaShared shared = new SodaShared(ConfigurationMap.from(Map.of("soda.disableDropCollection", "true")));
        shared.startup();
        SodaDispatch soda = new SodaDispatch(conn, new PathTemplatesProvider(), shared);
        // what the dispatcher does before it calls the servlet: the template it matched, on the request
        String template = SodaDispatch.class.getAnnotation(Dispatches.class).value()[0].value();
        PatternDispatchScore score = new PatternDispatchScore(RoutePatterns.getInstance().routePattern(template), null, false);
        Filter dispatcher = (request, response, chain) -> {
            request.setAttribute("oracle.dbtools.http.servlet.dispatch.score", score);
            chain.doFilter(request, response);
        };
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        context.addFilter(new FilterHolder(dispatcher), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(soda), "/*");
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        conn.close();
    }

    @Test
    void createInsertGetAndDelete() throws Exception {
        assertEquals(201, send("PUT", "/ords/soda/latest/emp", null).getStatus());

        HttpTester.Response inserted = send("POST", "/ords/soda/latest/emp", "{\"name\":\"Ann\",\"salary\":1000}");
        assertEquals(201, inserted.getStatus(), inserted.getContent());
        String key = inserted.get("Location");
        assertTrue(inserted.getContent().contains("\"id\":\"" + key + "\""), inserted.getContent());

        HttpTester.Response got = send("GET", "/ords/soda/latest/emp/" + key, null);
        assertEquals(200, got.getStatus());
        assertEquals("{\"name\":\"Ann\",\"salary\":1000}", got.getContent());
        assertEquals(inserted.get("ETag"), got.get("ETag"));

        assertEquals(200, send("DELETE", "/ords/soda/latest/emp/" + key, null).getStatus());
        HttpTester.Response gone = send("GET", "/ords/soda/latest/emp/" + key, null);
        assertEquals(404, gone.getStatus());
        assertTrue(gone.getContent().startsWith("{\"status\":404,\"title\":"), gone.getContent());
    }

    @Test
    void collectionsListedKeptAndRefused() throws Exception {
        assertEquals(201, send("PUT", "/ords/soda/latest/dept", null).getStatus());
        assertEquals(200, send("PUT", "/ords/soda/latest/dept", null).getStatus());
        HttpTester.Response list = send("GET", "/ords/soda/latest/", null);
        assertTrue(list.getContent().contains("{\"name\":\"dept\",\"properties\":{"), list.getContent());

        assertEquals(403, send("DELETE", "/ords/soda/latest/dept", null).getStatus());
        assertEquals(404, send("GET", "/ords/soda/latest/nosuch/1", null).getStatus());
        assertEquals(400, send("POST", "/ords/soda/latest/dept?action=bogus", "{}").getStatus());
        assertEquals(405, send("POST", "/ords/soda/latest/", "{}").getStatus());
    }

    private HttpTester.Response send(String method, String uri, String json) throws Exception {
        HttpTester.Request request = HttpTester.newRequest();
        request.setMethod(method);
        request.setURI(uri);
        request.setHeader("Host", "localhost");
        if (json != null) {
            request.setHeader("Content-Type", "application/json");
            request.setContent(json);
        }
        return HttpTester.parseResponse(connector.getResponse(request.generate()));
    }
}
