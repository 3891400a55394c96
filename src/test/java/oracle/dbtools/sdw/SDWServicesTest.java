/*
 * Each test starts its own server over a fresh folder, with feature.sdw set as given, an emulator
 * named for the test and scott holding the SQL Developer role. post sends a POST with basic
 * authentication under /ords/_sdw/_services/. insight posts JSON with the cursor at the end of the
 * text, and autotrace posts raw SQL and parses the JSON answer.
 */
package oracle.dbtools.sdw;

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
 * The web development services under /_sdw/_services/ of the server that {@code serve} starts,
 * served only while feature.sdw is on: keyword completion of SQL text (insight), and the plan a
 * statement ran with (autotrace), read from a dictionary the stand-in has not.
 */
class SDWServicesTest {

    @TempDir
    Path config;

    /**
     * Each test passes its own emulator name, so their databases stay apart.
     */
    private Program.Server serve(String service, boolean sdw) throws Exception {
        return new Program(config).config("", "set", "feature.sdw", String.valueOf(sdw)).emulator(service)
            .user("scott", "tiger", InstallConstants.ORDS_SQLDEV_ROLE).serve();
    }

    private static HttpResponse<String> post(Program.Server server, String service, String contentType, String body) throws Exception {
        return server.send(Program.Server.basic(server.request("/ords/_sdw/_services/" + service), "scott:tiger")
            .header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    private static String insight(Program.Server server, String sql) throws Exception {
        // The text is put into the JSON unescaped, so it must hold no quote or backslash. The
        // position is the text's length, so for "sel" it is 3, the cursor at its end.
        HttpResponse<String> response = post(server, "insight/", "application/json", "{\"input\":\"" + sql + "\",\"position\":" + sql.length() + "}");
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static JsonObject autotrace(Program.Server server, String sql) throws Exception {
        HttpResponse<String> response = post(server, "autotrace/", "application/sql", sql);
        assertEquals(200, response.statusCode(), response.body());
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    @Test
    void insightCompletesTheKeywordAndAutotraceGivesThePlansError() throws Exception {
        try (Program.Server server = serve("sdwservices", true)) {
            // Each answer completes only the last, unfinished word.
            assertEquals("{\"items\":[{\"keyword\":\"SELECT\",\"type\":\"KEYWORD\"}]}", insight(server, "sel"));
            assertEquals("{\"items\":[{\"keyword\":\"FROM\",\"type\":\"KEYWORD\"}]}", insight(server, "select * fr"));
            assertEquals("{\"items\":[{\"keyword\":\"WHERE\",\"type\":\"KEYWORD\"}]}", insight(server, "select * from dual wh"));
            // the cursor's position is required
            assertEquals(400, post(server, "insight/", "application/json", "{\"input\":\"sel\"}").statusCode());

            // The query itself returns its one row, while the plan is empty and its lookup's error
            // is reported beside it.
            JsonObject traced = autotrace(server, "select 1 from sysibm.sysdummy1");
            assertEquals(1, traced.getInt("rows"));
            assertEquals(0, traced.getJsonArray("plan").size());
            assertEquals("Schema 'DBMS_XPLAN' does not exist", traced.getString("error"));
            // When the statement itself fails, the answer holds only the error.
            assertEquals("{\"error\":\"Table/View 'SYSIBM.NOSUCHTABLE' does not exist.\"}", autotrace(server, "select * from sysibm.nosuchtable").toString());
        }
    }

    @Test
    void withoutTheFeatureTheServicesAreNotServed() throws Exception {
        try (Program.Server server = serve("sdwservicesoff", false)) {
            // A request that the enabled server would accept gets 404 when the feature is off.
            assertEquals(404, post(server, "insight/", "application/json", "{\"input\":\"sel\",\"position\":3}").statusCode());
        }
    }
}
