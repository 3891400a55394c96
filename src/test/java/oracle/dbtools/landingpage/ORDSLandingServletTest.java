/*
 * Checks the landing page with and without a database configured. With the emulator database, the
 * page is served at once, its PDB field is disabled and its cards carry no container class. With
 * no database, the first request redirects to ?redirect=true. The page then served leaves the PDB
 * field optional and marks its cards card--cdb.
 */
package oracle.dbtools.landingpage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * GET /_/landing: the landing page, its cards marked for a container database or not.
 */
class ORDSLandingServletTest {

    /**
     * A fresh folder for each test; the second test leaves it with no database at all.
     */
    @TempDir
    Path config;

    @Test
    void pageOfADatabaseThatIsNoContainerAsksForNoPluggableDatabase() throws Exception {
        try (Program.Server server = new Program(config).emulator("landingpage").serve()) {
            HttpResponse<String> page = server.get("/ords/_/landing");
            assertEquals(200, page.statusCode());
            // Only the media type before ';' is compared.
            assertEquals("text/html", page.headers().firstValue("Content-Type").get().split(";")[0]);
            assertTrue(page.body().contains("<input id=\"pdb\" disabled>"), page.body());
            assertTrue(page.body().contains("<li class=\"\"><a href=\"../oauth/\""), page.body());
        }
    }

    @Test
    void withoutADatabaseThePageMayBeForAContainerAndRedirectsOnce() throws Exception {
        // No emulator is configured, so the server has no database to ask.
        try (Program.Server server = new Program(config).serve()) {
            HttpResponse<String> first = server.get("/ords/_/landing");
            assertEquals(302, first.statusCode());
            // The Location is absolute and adds redirect=true. Requesting it gives 200 rather than
            // a second redirect.
            assertEquals("http://localhost:" + server.port() + "/ords/_/landing?redirect=true", first.headers().firstValue("Location").get());
            HttpResponse<String> page = server.get("/ords/_/landing?redirect=true");
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("<input id=\"pdb\" optional>"), page.body());
            assertTrue(page.body().contains("<li class=\"card--cdb\"><a href=\"../oauth/\""), page.body());
        }
    }
}
