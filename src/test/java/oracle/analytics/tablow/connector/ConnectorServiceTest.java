package oracle.analytics.tablow.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.EnumSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServletRequest;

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
import oracle.dbtools.common.logging.LogRecorder;
import oracle.dbtools.http.dispatch.PathTemplatesProvider;
import oracle.dbtools.http.dispatch.PatternDispatchScore;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;

/**
 * The connector downloads: the spreadsheet add-in installer, packed for the system the browser
 * runs on.
 */
class ConnectorServiceTest {

    private final Server server = new Server();
    private final LocalConnector connector = new LocalConnector(server);
    private Connection conn;

    @BeforeEach
    void start() throws Exception {
        conn = OracleEmulator.connect("jdbc:emulator:connectors", "AV", "av");
        // what the dispatcher does before it calls the servlet: the named template it matched
        Filter dispatcher = (request, response, chain) -> {
            for (PathTemplate template : ConnectorService.class.getAnnotation(Dispatches.class).value()) {
                RoutePattern pattern = RoutePatterns.getInstance().routePattern(template.value());
                if (pattern.matches((HttpServletRequest) request) != null) {
                    request.setAttribute("oracle.dbtools.http.servlet.dispatch.score", new PatternDispatchScore(pattern, template.name(), false));
                }
            }
            chain.doFilter(request, response);
        };
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/ords");
        context.addFilter(new FilterHolder(dispatcher), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new ConnectorService(conn, new LogRecorder(), new PathTemplatesProvider())), "/*");
        server.addConnector(connector);
        server.setHandler(context);
        server.start();
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        conn.close();
    }

    private HttpTester.Response get(String userAgent) throws Exception {
        HttpTester.Request request = HttpTester.newRequest();
        request.setURI("/ords/_adpanalytics/_excel/connector/v1");
        request.setHeader("Host", "db-host1.example:8443");
        request.setHeader("User-Agent", userAgent);
        return HttpTester.parseResponse(connector.getResponse(request.generate()));
    }

    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    void theInstallerIsChosenByTheUserAgent() throws Exception {
        HttpTester.Response windows = get("Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
        assertEquals(200, windows.getStatus());
        assertEquals("application/x-zip-compressed", windows.get("Content-Type"));
        assertEquals("attachment; filename=\"oracleplugin.zip\"", windows.get("Content-Disposition"));
        Map<String, String> files = unzip(windows.getContentBytes());
        assertEquals("[install.cmd, manifest_host1.xml, readme.txt]", files.keySet().toString());
        String manifest = files.get("manifest_host1.xml");
        assertTrue(manifest.contains("<ProviderName>HOST1</ProviderName>"), manifest);
        assertTrue(manifest.contains("<SourceLocation DefaultValue=\"http://db-host1.example:8443/ords/_adpanalytics/js/aapanalytics/sheet-query/index.html\"/>"), manifest);
        assertTrue(manifest.contains("<Override Locale=\"fr-fr\" Value=\"Requête de feuille\"/>"), manifest);
        assertFalse(manifest.contains("{{"), manifest);

        HttpTester.Response mac = get("Mozilla/5.0 (Macintosh; Intel Mac OS X 14_0)");
        assertEquals("[install.sh, manifest_host1.xml, readme.txt]", unzip(mac.getContentBytes()).keySet().toString());
        assertEquals(manifest, unzip(mac.getContentBytes()).get("manifest_host1.xml"));

        HttpTester.Response other = get("Mozilla/5.0 (X11; Linux x86_64)");
        assertEquals(200, other.getStatus());
        assertEquals(0, other.getContentBytes() == null ? 0 : other.getContentBytes().length);
    }
}
