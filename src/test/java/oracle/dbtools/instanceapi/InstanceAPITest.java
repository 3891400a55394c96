package oracle.dbtools.instanceapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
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
 * The instance API under /_/instance-api/: the status of the server's database pools and the cache
 * of pools, over a configuration folder whose default pool is the database's stand-in; and the
 * legacy /_/api/database-pools-cache/ that an administrator empties with DELETE.
 */
class InstanceAPITest {

    @TempDir
    Path config;

    private LocalWebApplication app(boolean instanceAPI) throws Exception {
        Properties global = new Properties();
        global.setProperty("instance.api.enabled", String.valueOf(instanceAPI));
        Properties pool = new Properties();
        pool.putAll(Map.of("db.connectionType", "basic", "db.hostname", "localhost", "db.port", "1521",
            "db.servicename", "instanceapi", "db.username", "ORDS_PUBLIC_USER", "db.password", "secret"));
        Files.createDirectories(config.resolve("databases/default"));
        ConfigFiles.save(global, Files.createDirectories(config.resolve("global")).resolve("settings.xml"));
        ConfigFiles.save(pool, config.resolve("databases/default/pool.xml"));
        return new LocalWebApplication(config);
    }

    private static JsonObject get(LocalWebApplication app, String uri) throws Exception {
        HttpTester.Response response = app.send(LocalWebApplication.request("GET", uri));
        assertEquals(200, response.getStatus(), response.getContent());
        assertEquals("application/json", response.get("Content-Type").split(";")[0]);
        return Json.createReader(new StringReader(response.getContent())).readObject();
    }

    @Test
    void statusCountsTheCachedPoolsAndLinksToTheirCache() throws Exception {
        try (LocalWebApplication app = app(true)) {
            JsonObject status = get(app, "/ords/_/instance-api/stable/status");
            assertEquals(1, status.getInt("valid_pools_count"));
            assertEquals(0, status.getInt("invalid_pools_count"));
            assertEquals("http://localhost/ords/_/instance-api/stable/database-pools-cache/",
                status.getJsonArray("links").getJsonObject(2).getString("href"));
        }
    }

    @Test
    void poolsCacheListsEachPoolWithALinkToItsItem() throws Exception {
        try (LocalWebApplication app = app(true)) {
            JsonObject pool = get(app, "/ords/_/instance-api/20.2.0/database-pools-cache/").getJsonArray("items").getJsonObject(0);
            assertEquals("default", pool.getString("id"));
            assertEquals("valid", pool.getString("validity"));
            String item = pool.getJsonArray("links").getJsonObject(0).getString("href");
            assertEquals("http://localhost/ords/_/instance-api/20.2.0/database-pools-cache/default,lo", item);

            JsonObject detail = get(app, item.substring("http://localhost".length()));
            assertEquals("life_cycle_running", detail.getString("lifecycleState"));
            assertEquals(detail.getInt("availableConnectionsCount"), detail.getJsonObject("statistics").getInt("availableConnectionsCount"));
            assertEquals(404, app.send(LocalWebApplication.request("GET", "/ords/_/instance-api/stable/database-pools-cache/other,lo")).getStatus());
        }
    }

    @Test
    void withoutItsSettingTheInstanceAPIIsNotServed() throws Exception {
        try (LocalWebApplication app = app(false)) {
            assertEquals(404, app.send(LocalWebApplication.request("GET", "/ords/_/instance-api/stable/status")).getStatus());
        }
    }

    @Test
    void legacyPoolsCacheIsEmptiedByAnAdministratorOnly() throws Exception {
        try (LocalWebApplication app = app(false)) {
            HttpTester.Request delete = LocalWebApplication.request("DELETE", "/ords/_/api/database-pools-cache/");
            assertEquals(401, app.send(delete).getStatus());
            delete.setHeader("Authorization", "Basic YWRtaW46d2VsY29tZQ==");
            assertEquals(204, app.send(delete).getStatus());
        }
    }
}
