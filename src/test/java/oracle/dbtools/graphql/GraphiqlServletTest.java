/*
 * start builds a server in the per-test temporary directory with user scott (SQL Developer role)
 * and the given global feature.graphql value. Each test closes its own server through
 * try-with-resources. get sends no credentials when user is null and basic credentials in
 * "name:password" form otherwise. The first test runs with "enabled". The second runs with
 * "disable_graphiql" and shows that this value hides the GraphiQL routes while protected.json
 * still answers.
 */
package oracle.dbtools.graphql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.install.InstallConstants;

/**
 * The GraphiQL pages on /_/graphiql/ (the page for the signed-in user, its status check, its
 * files), closed by feature.graphql; /_/graphql/admin/protected.json, which answers only an
 * authenticated user.
 */
class GraphiqlServletTest {

    @TempDir
    Path config;

    private Program.Server start(String graphql) throws Exception {
        return new Program(config).user("scott", "tiger", InstallConstants.ORDS_SQLDEV_ROLE).config("", "set", "--global", "feature.graphql", graphql).serve();
    }

    private static HttpResponse<String> get(Program.Server server, String path, String user) throws Exception {
        return server.send(user == null ? server.request(path) : Program.Server.basic(server.request(path), user));
    }

    @Test
    void thePageNamesTheSignedInUser() throws Exception {
        try (Program.Server server = start("enabled")) {
            HttpResponse<String> page = get(server, "/ords/_/graphiql/", "scott:tiger");
            assertEquals(200, page.statusCode());
            // Splitting on ";" drops any charset parameter, so only the media type is compared.
            assertEquals("text/html", page.headers().firstValue("Content-Type").get().split(";")[0]);
            assertTrue(page.body().contains("Schema: <b>scott</b>"), page.body());
            // Without credentials the page still renders, with an empty schema name.
            assertTrue(get(server, "/ords/_/graphiql/", null).body().contains("Schema: <b></b>"));
            HttpResponse<String> status = get(server, "/ords/_/graphiql/status/", null);
            assertEquals("application/json", status.headers().firstValue("Content-Type").get().split(";")[0]);
            assertEquals("{\"status\" : \"success\" }", status.body());
            // A file that does not exist under /_/graphiql/ answers 404.
            assertEquals(404, get(server, "/ords/_/graphiql/missing.js", null).statusCode());

            HttpResponse<String> signedIn = get(server, "/ords/_/graphql/admin/protected.json", "scott:tiger");
            assertEquals(200, signedIn.statusCode());
            assertEquals("{\"success\": true}", signedIn.body());
            assertEquals(401, get(server, "/ords/_/graphql/admin/protected.json", null).statusCode());
            // No credentials and a wrong password both give 401.
            assertEquals(401, get(server, "/ords/_/graphql/admin/protected.json", "scott:wrong").statusCode());
        }
    }

    @Test
    void theSettingClosesGraphiqlOnly() throws Exception {
        try (Program.Server server = start("disable_graphiql")) {
            assertEquals(404, get(server, "/ords/_/graphiql/", null).statusCode());
            assertEquals(404, get(server, "/ords/_/graphiql/status/", null).statusCode());
            // protected.json still answers 200 to scott while both GraphiQL routes are 404.
            assertEquals(200, get(server, "/ords/_/graphql/admin/protected.json", "scott:tiger").statusCode());
        }
    }
}
