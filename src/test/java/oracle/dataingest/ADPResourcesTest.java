package oracle.dataingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.entrypoint.LocalWebApplication;

/**
 * Static files of the data load pages on /_adpdi/ and of the insights pages on /_adpins/, served
 * only while feature.sdw is on; insights opens a connection of the default pool (the database's
 * stand-in) first.
 */
class ADPResourcesTest {

    @TempDir
    Path config;

    private LocalWebApplication start(String service, boolean sdw) throws Exception {
        Properties global = new Properties();
        global.setProperty("feature.sdw", String.valueOf(sdw));
        Properties pool = new Properties();
        pool.putAll(Map.of("db.connectionType", "basic", "db.hostname", "localhost", "db.port", "1521", "db.servicename", service,
            "db.username", "HR", "db.password", "hr"));
        ConfigFiles.save(global, Files.createDirectories(config.resolve("global")).resolve("settings.xml"));
        ConfigFiles.save(pool, Files.createDirectories(config.resolve("databases/default")).resolve("pool.xml"));
        return new LocalWebApplication(config);
    }

    private static HttpTester.Response get(LocalWebApplication app, String uri) throws Exception {
        return app.send(LocalWebApplication.request("GET", uri));
    }

    @Test
    void pagesAreServedFromTheirFolders() throws Exception {
        try (LocalWebApplication app = start("adpresources", true)) {
            for (String uri : new String[] { "/ords/_adpdi/", "/ords/_adpdi/index.html" }) {
                HttpTester.Response page = get(app, uri);
                assertEquals(200, page.getStatus(), uri);
                assertEquals("text/html", page.get("Content-Type").split(";")[0]);
                assertTrue(page.getContent().contains("fetch('whereclausevalidation'"), page.getContent());
            }
            HttpTester.Response insights = get(app, "/ords/_adpins/index.html");
            assertEquals(200, insights.getStatus());
            assertEquals("text/html", insights.get("Content-Type").split(";")[0]);
            assertTrue(insights.getContent().contains("<title>Insights</title>"), insights.getContent());
            assertTrue(get(app, "/ords/_adpins/").getContent().contains("<title>Insights</title>"));
            assertEquals(404, get(app, "/ords/_adpdi/missing.html").getStatus());
            assertEquals(404, get(app, "/ords/_adpins/missing.html").getStatus());
        }
    }

    @Test
    void withoutTheFeatureThePagesAreNotServed() throws Exception {
        try (LocalWebApplication app = start("adpresourcesoff", false)) {
            assertEquals(404, get(app, "/ords/_adpdi/").getStatus());
            assertEquals(404, get(app, "/ords/_adpins/").getStatus());
        }
    }
}
