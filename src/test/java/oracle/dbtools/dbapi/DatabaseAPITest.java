/*
 * Starts one shared server from program(config, "dbapi", true) and closes it after all tests.
 * program writes its settings through the command line: the global database.api.enabled flag, the
 * pool's service name, the user DBAPI, the administrator DBAPIADMIN, their passwords read from
 * standard input, and a dba user with two administrator roles. send authenticates every call as
 * dba and can use any HTTP method. json asserts a 200 status before parsing, so a failed call
 * reports its body. The disabled test builds a second server in its own temporary directory with
 * the flag off and another service name.
 */
package oracle.dbtools.dbapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * The database API under /_/db-api/VERSION/ of the server that {@code serve} starts, over a
 * configuration whose default pool is the database's stand-in (no container database), its
 * administrator another user than its own: the pool, full of idle connections of its user, makes
 * room for the administrator's.
 */
class DatabaseAPITest {

    @TempDir
    static Path config;
    private static Program.Server server;

    @BeforeAll
    static void serve() throws Exception {
        server = program(config, "dbapi", true).serve();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * The first argument of each run is the text given on standard input, which the
     * --password-stdin commands read and the set commands ignore.
     */
    private static Program program(Path config, String service, boolean databaseAPI) throws Exception {
        Program program = new Program(config);
        program.run("", "config", "set", "--global", "database.api.enabled", String.valueOf(databaseAPI));
        // The shared server and the disabled one get different service names, dbapi and dbapioff,
        // so their pools are kept apart.
        program.run("", "config", "set", "db.servicename", service);
        program.run("", "config", "set", "db.username", "DBAPI");
        program.run("secret\n", "config", "secret", "--password-stdin", "db.password");
        program.run("", "config", "set", "db.adminUser", "DBAPIADMIN");
        program.run("secret\n", "config", "secret", "--password-stdin", "db.adminUser.password");
        // The roles go as one comma-separated argument, giving dba both SQL Administrator and
        // System Administrator.
        program.run("secret\n", "config", "user", "add", "--password-stdin", "dba", "SQL Administrator,System Administrator");
        return program;
    }

    private static HttpResponse<String> send(Program.Server server, String method, String path, String json) throws Exception {
        HttpRequest.Builder request = Program.Server.basic(server.request("/ords/_/db-api/" + path), "dba:secret");
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        // method() needs a body publisher even for GET, so noBody() is passed when there is no
        // JSON; this lets GET, PUT and POST share one path.
        return server.send(request.method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
    }

    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    @Test
    void environmentAndItsHomesAreServedUnderTheVersionsThatHaveThem() throws Exception {
        // Links come back as absolute URLs, so the expected base is built from the port the server
        // actually bound.
        String base = "http://localhost:" + server.port() + "/ords/_/db-api/";
        JsonObject environment = json(send(server, "GET", "stable/environment/", null));
        // The third environment item (index 2) links to the homes under the same version segment
        // as the request, stable here.
        assertEquals(base + "stable/environment/homes/",
            environment.getJsonArray("items").getJsonObject(2).getJsonArray("links").getJsonObject(0).getString("href"));
        JsonObject homes = json(send(server, "GET", "19.2.0/environment/homes/", null));
        // Requested under 19.2.0, the homes list links back to itself under 19.2.0, so the version
        // in the path is carried into the links.
        assertEquals(base + "19.2.0/environment/homes/", homes.getJsonArray("links").getJsonObject(0).getString("href"));
        // the homes came with 19.2.0
        assertEquals(404, send(server, "GET", "19.1.0/environment/homes/", null).statusCode());
    }

    @Test
    void withoutItsSettingTheDatabaseAPIIsNotServed(@TempDir Path off) throws Exception {
        // The second server uses its own temporary directory so the shared server keeps the API
        // on, and try-with-resources closes it even when the assertion fails.
        try (Program.Server disabled = program(off, "dbapioff", false).serve()) {
            assertEquals(404, send(disabled, "GET", "stable/environment/", null).statusCode());
        }
    }

    @Test
    void openServiceBrokerOffersSchemasOfThePoolsDatabase() throws Exception {
        JsonObject service = json(send(server, "GET", "stable/openservicebroker/v2/catalog", null)).getJsonArray("services").getJsonObject(0);
        assertEquals("database-schema", service.getString("name"));
        // The expected plan ID is the pool name "default" in URL-safe Base64 without padding,
        // followed by "-schema-default".
        String pool = Base64.getUrlEncoder().withoutPadding().encodeToString("default".getBytes(StandardCharsets.UTF_8));
        assertEquals(pool + "-schema-default", service.getJsonArray("plans").getJsonObject(0).getString("id"));
        // an instance without its password is refused before any statement
        assertEquals(400, send(server, "PUT", "stable/openservicebroker/v2/service_instances/i-1", "{\"parameters\":{}}").statusCode());
        // A parameters value that is a number rather than an object is refused with 400 as well.
        assertEquals(400, send(server, "PUT", "stable/openservicebroker/v2/service_instances/i-1", "{\"parameters\":5}").statusCode());
    }

    @Test
    void pluggableDatabasesAreRefusedForADatabaseThatIsNoContainer() throws Exception {
        // Both the list (GET) and a create request (POST) answer 403 on this pool.
        assertEquals(403, send(server, "GET", "stable/database/pdbs/", null).statusCode());
        assertEquals(403, send(server, "POST", "stable/database/pdbs/", "{\"method\":\"create\"}").statusCode());
    }

    @Test
    void jobsOfTheSchedulerAndOfDataPumpAreReadFromTheDictionary() throws Exception {
        // Two job lists under stable and the Data Pump list again under latest. Each one is
        // expected to fail with status 555 and the resource error message.
        for (String jobs : new String[] { "stable/database/scheduler/jobs/", "stable/database/datapump/jobs/", "latest/database/datapump/jobs/" }) {
            HttpResponse<String> response = send(server, "GET", jobs, null);
            // the statement of the module reaches the stand-in, which can't run it
            assertEquals(555, response.statusCode(), jobs);
            assertTrue(response.body().contains("The statement of the resource failed with error"), response.body());
        }
    }
}
