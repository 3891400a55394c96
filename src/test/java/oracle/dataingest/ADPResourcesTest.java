/*
 * Starts a server over a temporary configuration folder with feature.sdw set on or off, then
 * requests the data load and insights pages over HTTP. It checks the status, the content type and
 * a marker in each body. The start method chains the emulator pool setup, the global setting and
 * serve, so each test gets a fresh folder and a running server that try-with-resources closes.
 */
package oracle.dataingest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * Static files of the data load pages on /_adpdi/ and of the insights pages on /_adpins/, served
 * only while feature.sdw is on; insights opens a connection of the default pool (the database's
 * stand-in) first.
 */
class ADPResourcesTest {

    @TempDir
    Path config;

    private Program.Server start(String service, boolean sdw) throws Exception {
        // The setting is written with --global before serve runs, so the server already holds it
        // when it starts; String.valueOf turns the flag into "true" or "false".
        return new Program(config).emulator(service).config("", "set", "--global", "feature.sdw", String.valueOf(sdw)).serve();
    }

    @Test
    void pagesAreServedFromTheirFolders() throws Exception {
        try (Program.Server server = start("adpresources", true)) {
            HttpResponse<String> page = server.get("/ords/_adpdi/");
            assertEquals(200, page.statusCode());
            // Only the media type before any ";" parameter, such as a charset, is compared.
            assertEquals("text/html", page.headers().firstValue("Content-Type").get().split(";")[0]);
            // The body is passed as the failure message, so a failed check shows the page that was
            // served.
            assertTrue(page.body().contains("fetch('whereclausevalidation'"), page.body());
            HttpResponse<String> insights = server.get("/ords/_adpins/index.html");
            assertEquals(200, insights.statusCode());
            assertTrue(insights.body().contains("<title>Insights</title>"), insights.body());
            // A missing file under either folder answers 404 rather than some other page.
            assertEquals(404, server.get("/ords/_adpdi/missing.html").statusCode());
            assertEquals(404, server.get("/ords/_adpins/missing.html").statusCode());
        }
    }

    @Test
    void withoutTheFeatureThePagesAreNotServed() throws Exception {
        try (Program.Server server = start("adpresourcesoff", false)) {
            assertEquals(404, server.get("/ords/_adpdi/").statusCode());
            assertEquals(404, server.get("/ords/_adpins/").statusCode());
        }
    }
}
