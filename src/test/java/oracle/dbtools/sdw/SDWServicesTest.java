package oracle.dbtools.sdw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web development services under /_sdw/_services/ of the web application: keyword completion
 * of SQL text (insight), served only while feature.sdw is on.
 */
class SDWServicesTest {

    @TempDir
    Path config;

    private static String insight(LocalSDW sdw, String sql) throws Exception {
        HttpTester.Response response = sdw.send("POST", "_services/insight/", "{\"input\":\"" + sql + "\",\"position\":" + sql.length() + "}");
        assertEquals(200, response.getStatus(), response.getContent());
        return response.getContent();
    }

    @Test
    void insightCompletesTheKeywordAtTheCursor() throws Exception {
        try (LocalSDW sdw = new LocalSDW(config, "sdwservices", true)) {
            assertEquals("{\"items\":[{\"keyword\":\"SELECT\",\"type\":\"KEYWORD\"}]}", insight(sdw, "sel"));
            assertEquals("{\"items\":[{\"keyword\":\"FROM\",\"type\":\"KEYWORD\"}]}", insight(sdw, "select * fr"));
            assertEquals("{\"items\":[{\"keyword\":\"WHERE\",\"type\":\"KEYWORD\"}]}", insight(sdw, "select * from dual wh"));
            // the cursor's position is required
            assertEquals(400, sdw.send("POST", "_services/insight/", "{\"input\":\"sel\"}").getStatus());
        }
    }

    @Test
    void withoutTheFeatureTheServicesAreNotServed() throws Exception {
        try (LocalSDW sdw = new LocalSDW(config, "sdwservicesoff", false)) {
            assertEquals(404, sdw.send("POST", "_services/insight/", "{\"input\":\"sel\",\"position\":3}").getStatus());
        }
    }
}
