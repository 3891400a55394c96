/*
 * Starts one server for the whole class from a temporary configuration folder and checks the
 * static files it serves: the sign-in page's script and its content type, a 404 for an absent
 * file, conditional requests by ETag, and a PNG under /oauth/.
 */
package oracle.dbtools.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * Static files: GET /_/ui/ (the components folder that the pages load) and GET /oauth/.
 */
class UIResourcesTest {

    @TempDir
    static Path config;
    private static Program.Server server;

    @BeforeAll
    static void start() throws Exception {
        server = new Program(config).serve();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    @Test
    void scriptOfTheSignInPageIsServed() throws Exception {
        assertTrue(server.get("/ords/sign-in/").body().contains("<script src=\"/ords/_/ui/sign-in.js\""));
        HttpResponse<String> script = server.get("/ords/_/ui/sign-in.js");
        assertEquals(200, script.statusCode());
        // The header may carry parameters such as a charset, so only the part before the first
        // semicolon is compared.
        assertEquals("application/javascript", script.headers().firstValue("Content-Type").get().split(";")[0]);
        assertTrue(script.body().contains("addEventListener"), script.body());
        assertEquals(404, server.get("/ords/_/ui/missing.js").statusCode());
    }

    @Test
    void unchangedFileIsNotSentAgain() throws Exception {
        String etag = server.get("/ords/_/ui/sign-in.js").headers().firstValue("ETag").get();
        // An If-None-Match equal to the ETag of the earlier response yields 304; any other tag, as
        // in the next line, gets the full 200 response.
        assertEquals(304, server.send(server.request("/ords/_/ui/sign-in.js").header("If-None-Match", etag)).statusCode());
        assertEquals(200, server.send(server.request("/ords/_/ui/sign-in.js").header("If-None-Match", "\"other\"")).statusCode());
    }

    @Test
    void imageOfTheOAuthPagesIsServed() throws Exception {
        HttpResponse<String> image = server.get("/ords/oauth/images/ords.png");
        assertEquals(200, image.statusCode());
        assertEquals("image/png", image.headers().firstValue("Content-Type").get());
    }
}
