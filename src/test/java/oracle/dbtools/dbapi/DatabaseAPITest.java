package oracle.dbtools.dbapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.util.ConfigFiles;
import oracle.dbtools.entrypoint.LocalWebApplication;

/**
 * The database API under /_/db-api/VERSION/ of the web application, over a configuration folder
 * whose default pool is the database's stand-in (no container database), its administrator another
 * user than its own: the pool, full of idle connections of its user, makes room for the
 * administrator's.
 */
class DatabaseAPITest {

    @TempDir
    Path config;

    private LocalWebApplication app(boolean databaseAPI) throws Exception {
        Properties global = new Properties();
        global.setProperty("database.api.enabled", String.valueOf(databaseAPI));
        Properties pool = new Properties();
        pool.putAll(Map.of("db.connectionType", "basic", "db.hostname", "localhost", "db.port", "1521", "db.servicename", "dbapi",
            "db.username", "DBAPI", "db.password", "secret", "db.adminUser", "DBAPIADMIN", "db.adminUser.password", "secret"));
        Files.createDirectories(config.resolve("databases/default"));
        ConfigFiles.save(global, Files.createDirectories(config.resolve("global")).resolve("settings.xml"));
        ConfigFiles.save(pool, config.resolve("databases/default/pool.xml"));
        return new LocalWebApplication(config);
    }

    private static HttpTester.Response send(LocalWebApplication app, String method, String uri, String json) throws Exception {
        HttpTester.Request request = LocalWebApplication.request(method, uri);
        if (json != null) {
            request.setHeader("Content-Type", "application/json");
            request.setContent(json);
        }
        return app.send(request);
    }

    private static JsonObject json(HttpTester.Response response) {
        assertEquals(200, response.getStatus(), response.getContent());
        return Json.createReader(new StringReader(response.getContent())).readObject();
    }

    @Test
    void environmentAndItsHomesAreServedUnderTheVersionsThatHaveThem() throws Exception {
        try (LocalWebApplication app = app(true)) {
            JsonObject environment = json(send(app, "GET", "/ords/_/db-api/stable/environment/", null));
            assertEquals("http://localhost/ords/_/db-api/stable/environment/homes/",
                environment.getJsonArray("items").getJsonObject(2).getJsonArray("links").getJsonObject(0).getString("href"));
            JsonObject homes = json(send(app, "GET", "/ords/_/db-api/19.2.0/environment/homes/", null));
            assertEquals("http://localhost/ords/_/db-api/19.2.0/environment/homes/", homes.getJsonArray("links").getJsonObject(0).getString("href"));
            // the homes came with 19.2.0
            assertEquals(404, send(app, "GET", "/ords/_/db-api/19.1.0/environment/homes/", null).getStatus());
        }
    }

    @Test
    void withoutItsSettingTheDatabaseAPIIsNotServed() throws Exception {
        try (LocalWebApplication app = app(false)) {
            assertEquals(404, send(app, "GET", "/ords/_/db-api/stable/environment/", null).getStatus());
        }
    }

    @Test
    void openServiceBrokerOffersSchemasOfThePoolsDatabase() throws Exception {
        try (LocalWebApplication app = app(true)) {
            JsonObject service = json(send(app, "GET", "/ords/_/db-api/stable/openservicebroker/v2/catalog", null)).getJsonArray("services").getJsonObject(0);
            assertEquals("database-schema", service.getString("name"));
            String pool = Base64.getUrlEncoder().withoutPadding().encodeToString("default".getBytes(StandardCharsets.UTF_8));
            assertEquals(pool + "-schema-default", service.getJsonArray("plans").getJsonObject(0).getString("id"));
            // an instance without its password is refused before any statement
            assertEquals(400, send(app, "PUT", "/ords/_/db-api/stable/openservicebroker/v2/service_instances/i-1", "{\"parameters\":{}}").getStatus());
            assertEquals(400, send(app, "PUT", "/ords/_/db-api/stable/openservicebroker/v2/service_instances/i-1", "{\"parameters\":5}").getStatus());
        }
    }

    @Test
    void pluggableDatabasesAreRefusedForADatabaseThatIsNoContainer() throws Exception {
        try (LocalWebApplication app = app(true)) {
            assertEquals(403, send(app, "GET", "/ords/_/db-api/stable/database/pdbs/", null).getStatus());
            assertEquals(403, send(app, "POST", "/ords/_/db-api/stable/database/pdbs/", "{\"method\":\"create\"}").getStatus());
        }
    }
}
