package oracle.dbtools.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.entrypoint.LocalWebApplication;

/**
 * The GraphiQL pages on /_/graphiql/ (the page for the signed-in user, its status check, its
 * files), closed by feature.graphql; /_/graphql/admin/protected.json, which answers only an
 * authenticated user.
 */
class GraphiqlServletTest {

    @TempDir
    Path config;

    private LocalWebApplication start(String graphql) throws Exception {
        Properties global = new Properties();
        global.setProperty("feature.graphql", graphql);
        ConfigFiles.save(global, Files.createDirectories(config.resolve("global")).resolve("settings.xml"));
        return new LocalWebApplication(config);
    }

    private static HttpTester.Response get(LocalWebApplication app, String uri, String authorization) throws Exception {
        HttpTester.Request request = LocalWebApplication.request("GET", uri);
        if (authorization != null) {
            request.setHeader("Authorization", authorization);
        }
        return app.send(request);
    }

    @Test
    void thePageNamesTheSignedInUser() throws Exception {
        try (LocalWebApplication app = start("enabled")) {
            HttpTester.Response page = get(app, "/ords/_/graphiql/", "Basic c2NvdHQ6dGlnZXI=");
            assertEquals(200, page.getStatus());
            assertEquals("text/html", page.get("Content-Type").split(";")[0]);
            assertTrue(page.getContent().contains("Schema: <b>scott</b>"), page.getContent());
            assertTrue(get(app, "/ords/_/graphiql/", null).getContent().contains("Schema: <b></b>"));
            HttpTester.Response status = get(app, "/ords/_/graphiql/status/", null);
            assertEquals("application/json", status.get("Content-Type").split(";")[0]);
            assertEquals("{\"status\" : \"success\" }", status.getContent());
            assertEquals(404, get(app, "/ords/_/graphiql/missing.js", null).getStatus());
        }
    }

    @Test
    void theSettingClosesGraphiqlOnly() throws Exception {
        try (LocalWebApplication app = start("disable_graphiql")) {
            assertEquals(404, get(app, "/ords/_/graphiql/", null).getStatus());
            assertEquals(404, get(app, "/ords/_/graphiql/status/", null).getStatus());
            assertEquals(200, get(app, "/ords/_/graphql/admin/protected.json", "Basic c2NvdHQ6dGlnZXI=").getStatus());
        }
    }

    @Test
    void protectedJsonAnswersAnAuthenticatedUserOnly() throws Exception {
        try (LocalWebApplication app = start("enabled")) {
            HttpTester.Response signedIn = get(app, "/ords/_/graphql/admin/protected.json", "Basic c2NvdHQ6dGlnZXI=");
            assertEquals(200, signedIn.getStatus());
            assertEquals("application/json", signedIn.get("Content-Type").split(";")[0]);
            assertEquals("{\"success\": true}", signedIn.getContent());
            assertEquals(401, get(app, "/ords/_/graphql/admin/protected.json", null).getStatus());
            assertEquals(401, get(app, "/ords/_/graphql/admin/protected.json", "Basic c2NvdHQ6d3Jvbmc=").getStatus());
        }
    }
}
