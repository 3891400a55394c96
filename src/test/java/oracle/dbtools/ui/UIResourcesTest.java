package oracle.dbtools.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.LocalWebApplication;

/**
 * Static files: GET /_/ui/ (the components folder that the pages load) and GET /oauth/.
 */
class UIResourcesTest {

    @TempDir
    static Path config;
    private static LocalWebApplication app;

    @BeforeAll
    static void start() throws Exception {
        app = new LocalWebApplication(config);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    private static HttpTester.Response get(String uri, String ifNoneMatch) throws Exception {
        HttpTester.Request request = LocalWebApplication.request("GET", uri);
        if (ifNoneMatch != null) {
            request.setHeader("If-None-Match", ifNoneMatch);
        }
        return app.send(request);
    }

    @Test
    void scriptOfTheSignInPageIsServed() throws Exception {
        assertTrue(get("/ords/sign-in/", null).getContent().contains("<script src=\"/ords/_/ui/sign-in.js\""));
        HttpTester.Response script = get("/ords/_/ui/sign-in.js", null);
        assertEquals(200, script.getStatus());
        assertEquals("application/javascript", script.get("Content-Type").split(";")[0]);
        assertTrue(script.getContent().contains("addEventListener"), script.getContent());
        assertEquals(404, get("/ords/_/ui/missing.js", null).getStatus());
    }

    @Test
    void unchangedFileIsNotSentAgain() throws Exception {
        String etag = get("/ords/_/ui/sign-in.js", null).get("ETag");
        assertEquals(304, get("/ords/_/ui/sign-in.js", etag).getStatus());
        assertEquals(200, get("/ords/_/ui/sign-in.js", "\"other\"").getStatus());
    }

    @Test
    void imageOfTheOAuthPagesIsServed() throws Exception {
        HttpTester.Response image = get("/ords/oauth/images/ords.png", null);
        assertEquals(200, image.getStatus());
        assertEquals("image/png", image.get("Content-Type"));
    }
}
