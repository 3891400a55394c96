/*
 * Starts a server from a temporary configuration folder whose default pool is an emulator, then
 * checks over HTTP who may reach the instance API, the database API and the legacy pool cache.
 * serve() writes the settings and four users of different roles into the folder before starting
 * the server. status() returns only the status code of a request sent with or without credentials.
 * get() always sends the System Administrator's credentials, requires a JSON reply and parses it.
 * One test runs with both APIs enabled; the other runs with both disabled.
 */
package oracle.dbtools.instanceapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.install.InstallConstants;

/**
 * The instance API under /_/instance-api/ on the server that serve starts, over a configuration
 * folder whose default pool is the emulator: the status of the server's database pools and the
 * cache of pools, for System Administrators; the database API's guard; and the legacy
 * /_/api/database-pools-cache/ that an administrator empties with DELETE.
 */
class InstanceAPITest {

    /**
     * JUnit gives each test a fresh folder, so the settings and users that serve() writes never
     * carry over between tests.
     */
    @TempDir
    Path config;

    /**
     * Both settings are always set to the same value, so a test cannot enable one API without the
     * other. The users are sys (System Administrator), sqla (SQL Administrator), scott (the SQL
     * Developer role) and admin (Listener Administrator).
     */
    private Program.Server serve(boolean apis) throws Exception {
        return new Program(config).emulatorPool("instanceapi").config("", "set", "--global", "instance.api.enabled", String.valueOf(apis))
            .config("", "set", "--global", "database.api.enabled", String.valueOf(apis)).user("sys", "sysadm", "System Administrator")
            .user("sqla", "sqladm", "SQL Administrator").user("scott", "tiger", InstallConstants.ORDS_SQLDEV_ROLE)
            .user("admin", "secret", "Listener Administrator").serve();
    }

    /**
     * When user is null the request goes out with no Authorization header; otherwise user is a
     * "name:password" pair passed to basic().
     */
    private static int status(Program.Server server, String path, String user) throws Exception {
        HttpRequest.Builder request = server.request(path);
        return server.send(user == null ? request : Program.Server.basic(request, user)).statusCode();
    }

    /**
     * The status body is used as the assertion message, so a failure shows the server's reply. The
     * Content-Type is compared only up to the first ';', so "application/json; charset=UTF-8"
     * still passes.
     */
    private static JsonObject get(Program.Server server, String path) throws Exception {
        HttpResponse<String> response = server.send(Program.Server.basic(server.request(path), "sys:sysadm"));
        assertEquals(200, response.statusCode(), response.body());
        assertEquals("application/json", response.headers().firstValue("Content-Type").get().split(";")[0]);
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    @Test
    void systemAdministratorsReadTheStatusAndCacheOfPools() throws Exception {
        try (Program.Server server = serve(true)) {
            String base = "http://localhost:" + server.port();
            // No credentials, the SQL Developer role and the SQL Administrator role all get 401,
            // so reading the status needs the System Administrator role.
            assertEquals(401, status(server, "/ords/_/instance-api/stable/status", null));
            assertEquals(401, status(server, "/ords/_/instance-api/stable/status", "scott:tiger"));
            assertEquals(401, status(server, "/ords/_/instance-api/stable/status", "sqla:sqladm"));
            // a request that carries the instance token's header is judged by the token
            assertEquals(401, server.send(Program.Server.basic(server.request("/ords/_/instance-api/stable/status"), "sys:sysadm")
                .header("X-ORDS-Instance-Auth-Token", "not-the-token")).statusCode());

            // The one valid pool is the emulator default pool that serve() configured, and no pool
            // is invalid.
            JsonObject status = get(server, "/ords/_/instance-api/stable/status");
            assertEquals(1, status.getInt("valid_pools_count"));
            assertEquals(0, status.getInt("invalid_pools_count"));
            // Links are read by position, so the cache link must stay third. Its href is absolute
            // and built from the server's own port.
            assertEquals(base + "/ords/_/instance-api/stable/database-pools-cache/", status.getJsonArray("links").getJsonObject(2).getString("href"));

            // The versioned path 20.2.0 gives the same cache as stable, and item 0 is the only
            // pool.
            JsonObject pool = get(server, "/ords/_/instance-api/20.2.0/database-pools-cache/").getJsonArray("items").getJsonObject(0);
            assertEquals("default", pool.getString("id"));
            assertEquals("valid", pool.getString("validity"));
            // The pool's first link ends in "default,lo". Stripping the base turns it back into
            // the path form that get() expects.
            String item = pool.getJsonArray("links").getJsonObject(0).getString("href");
            assertEquals(base + "/ords/_/instance-api/20.2.0/database-pools-cache/default,lo", item);
            JsonObject detail = get(server, item.substring(base.length()));
            assertEquals("life_cycle_running", detail.getString("lifecycleState"));
            // The top-level count must equal the same count under statistics.
            assertEquals(detail.getInt("availableConnectionsCount"), detail.getJsonObject("statistics").getInt("availableConnectionsCount"));
            // An unknown pool id gives 404 even with valid System Administrator credentials.
            assertEquals(404, status(server, "/ords/_/instance-api/stable/database-pools-cache/other,lo", "sys:sysadm"));

            // the database API: its environment for System Administrators, the rest for SQL Administrators too
            assertEquals(401, status(server, "/ords/_/db-api/stable/environment/", "sqla:sqladm"));
            // The environment resource accepts only the System Administrator, while the metadata
            // catalog below also accepts the SQL Administrator. Anonymous and SQL Developer
            // requests get 401.
            assertEquals(200, status(server, "/ords/_/db-api/stable/environment/", "sys:sysadm"));
            assertEquals(401, status(server, "/ords/_/db-api/stable/metadata-catalog/", null));
            assertEquals(401, status(server, "/ords/_/db-api/stable/metadata-catalog/", "scott:tiger"));
            assertEquals(200, status(server, "/ords/_/db-api/stable/metadata-catalog/", "sqla:sqladm"));
        }
    }

    @Test
    void withoutItsSettingTheInstanceAPIIsNotServedAndTheLegacyCacheIsEmptiedByAnAdministratorOnly() throws Exception {
        try (Program.Server server = serve(false)) {
            // With instance.api.enabled false, the path returns 404 rather than 401, even with
            // valid credentials.
            assertEquals(404, status(server, "/ords/_/instance-api/stable/status", "sys:sysadm"));
            String pools = "/ords/_/api/database-pools-cache/";
            // The legacy cache is still served with both APIs disabled. A DELETE with no
            // credentials or with the SQL Developer role gets 401. The Listener Administrator gets
            // 204, which has no body.
            assertEquals(401, server.send(server.request(pools).DELETE()).statusCode());
            assertEquals(401, server.send(Program.Server.basic(server.request(pools).DELETE(), "scott:tiger")).statusCode());
            assertEquals(204, server.send(Program.Server.basic(server.request(pools).DELETE(), "admin:secret")).statusCode());
        }
    }
}
