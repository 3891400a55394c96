/*
 * Starts an in-process server from a Program that uses a temporary configuration folder, an
 * emulated database and three users. It sends HTTP requests to the GeoRaster REST paths and checks
 * status codes, the basic-auth challenge and bodies. The other tests call CORSFilter,
 * OpParam.fomJSON and SdoGeorRestDataAPI.Filter directly, with proxies for the JAX-RS request and
 * response contexts.
 */
package oracle.spatial.georaster.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.spatial.georaster.util.JsonParser;

/**
 * The GeoRaster REST API as its servlet serves it: sign-in, the check of the user's roles, then the
 * JAX-RS application, on the default pool, and the condition that a listing's filter gives. No
 * request here reaches the database.
 */
class SdoGeorRSDispatchTest {

    /**
     * JUnit injects a temporary folder that serves as the program's configuration and is removed
     * afterwards.
     */
    @TempDir
    Path config;

    @Test
    void signInAndRolesGuardTheApi() throws Exception {
        // All three users share one password. Each user's role is the last argument: admin gets
        // Admin, reader gets mydb, the datasource named in the paths, and other gets someone,
        // which matches nothing.
        Program program = new Program(config).emulator("georasterrest").user("admin", "secret", "Admin").user("reader", "secret", "mydb")
            .user("other", "secret", "someone");
        // try-with-resources stops the server even when an assertion fails.
        try (Program.Server server = program.serve()) {
            HttpResponse<String> unsigned = get(server, "/ords/georaster/v1/mydb/jobs", null);
            // Without credentials the reply is 401 with a Basic challenge naming the realm. A
            // wrong password is also 401.
            assertEquals(401, unsigned.statusCode());
            assertEquals("Basic realm=\"GeoRaster REST API\"", unsigned.headers().firstValue("WWW-Authenticate").get());
            assertEquals(401, get(server, "/ords/georaster/v1/mydb/jobs", "admin:wrong").statusCode());
            // A user who signs in correctly but whose role names no datasource in the path gets
            // 401 with the plain text "User is unauthorized".
            HttpResponse<String> otherRole = get(server, "/ords/georaster/v1/mydb/jobs", "other:secret");
            assertEquals(401, otherRole.statusCode());
            assertEquals("User is unauthorized", otherRole.body());
            // the API's root names no datasource, so no role of the user's admits it
            assertEquals(401, get(server, "/ords/georaster/v1/", "reader:secret").statusCode());

            // reader's role matches mydb, so the listing succeeds, and no jobs yields an empty
            // items array. The body is the failure message.
            HttpResponse<String> jobs = get(server, "/ords/georaster/v1/mydb/jobs", "reader:secret");
            assertEquals(200, jobs.statusCode(), jobs.body());
            assertEquals("{\"items\":[]}", jobs.body());
            // admin can fetch openapi.json, while the unknown version v2 gives 404.
            HttpResponse<String> openapi = get(server, "/ords/georaster/v1/openapi.json", "admin:secret");
            assertEquals(200, openapi.statusCode());
            assertTrue(openapi.body().contains("\"title\": \"GeoRaster REST API\""), openapi.body());
            assertEquals(404, get(server, "/ords/georaster/v2/mydb", "admin:secret").statusCode());
            // a cross-origin DELETE, one of the methods the API allows, reaches its resource
            HttpResponse<String> crossOrigin = server.send(Program.Server.basic(server.request("/ords/georaster/v1/mydb/jobs/1"), "reader:secret")
                .header("Origin", "http://example.com").DELETE());
            assertEquals("Task does not exist", crossOrigin.body());
        }
    }

    @Test
    void corsFilterGrantsNoCredentialsToAnyOrigin() throws Exception {
        // The method answers GET and the Origin header answers a fixed origin. Every other call
        // returns null.
        ContainerRequestContext request = (ContainerRequestContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ContainerRequestContext.class }, (proxy, method, args) -> "getMethod".equals(method.getName()) ? "GET"
                : "getHeaderString".equals(method.getName()) && "Origin".equals(args[0]) ? "http://example.com" : null);
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        // Every response method returns the same headers map, so whatever the filter writes
        // through getHeaders lands there.
        ContainerResponseContext response = (ContainerResponseContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ContainerResponseContext.class }, (proxy, method, args) -> headers);
        new CORSFilter().filter(request, response);
        // The request's origin is echoed back as allowed, and no credentials header is set.
        assertEquals(List.of("http://example.com"), headers.get("Access-Control-Allow-Origin"));
        assertNull(headers.get("Access-Control-Allow-Credentials"));
    }

    @Test
    void opParamPassesOverKeysItDoesNotKnow() throws Exception {
        // The unknown options key, with its nested array, is passed over, and outSRID after it is
        // still read.
        OpParam param = OpParam.fomJSON(new JsonParser(new StringReader("{\"options\":{\"a\":[1,2]},\"outSRID\":4326}")));
        assertEquals(4326, param.getOutSRID());
    }

    @Test
    void filtersKeepTheirGroupsAndJoiners() throws Exception {
        // Each case pairs a filter with its expected WHERE text. Top-level keys are joined by AND,
        // an $or group is parenthesised with OR, and $between takes two placeholders. A $date
        // operand takes one placeholder.
        String[][] cases = { { "{\"a\":1,\"$or\":[{\"b\":2},{\"c\":3}]}", "\"A\" = ? AND (\"B\" = ? OR \"C\" = ?)" },
            { "{\"a\":{\"$between\":[1,2]},\"b\":1}", "\"A\" BETWEEN ? AND ? AND \"B\" = ?" },
            { "{\"a\":{\"$gt\":{\"$date\":\"2020-01-01\"}},\"b\":1}", "\"A\" > ? AND \"B\" = ?" } };
        for (String[] c : cases) {
            // A new Filter for each case keeps conditions from one case out of the next.
            SdoGeorRestDataAPI.Filter filter = new SdoGeorRestDataAPI.Filter(null);
            filter.processFilter(c[0]);
            assertEquals(c[1], filter.getWhereConditions());
        }
    }

    /**
     * user is a name:password pair that basic turns into credentials. null sends the request
     * unauthenticated.
     */
    private static HttpResponse<String> get(Program.Server server, String path, String user) throws Exception {
        return server.send(user == null ? server.request(path) : Program.Server.basic(server.request(path), user));
    }
}
