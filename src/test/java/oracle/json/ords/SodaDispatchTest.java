package oracle.json.ords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Map;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.dispatch.LocalDispatch;
import oracle.dbtools.http.dispatch.PathTemplatesProvider;

/**
 * SODA for REST: the servlet dispatched for /soda/*, on a schema of the database's stand-in.
 */
class SodaDispatchTest {

    private Connection conn;
    private LocalDispatch soda;

    @BeforeEach
    void start() throws Exception {
        conn = OracleEmulator.connect("jdbc:emulator:sodarest", "SODA", "soda");
        SodaShared shared = new SodaShared(ConfigurationMap.from(Map.of("soda.disableDropCollection", "true")));
        shared.startup();
        soda = new LocalDispatch(new SodaDispatch(conn, new PathTemplatesProvider(), shared));
    }

    @AfterEach
    void stop() throws Exception {
        soda.close();
        conn.close();
    }

    @Test
    void createInsertGetAndDelete() throws Exception {
        assertEquals(201, send("PUT", "/ords/soda/latest/emp", null).getStatus());

        HttpTester.Response inserted = send("POST", "/ords/soda/latest/emp", "{\"name\":\"Ann\",\"salary\":1000}");
        assertEquals(201, inserted.getStatus(), inserted.getContent());
        String key = inserted.get("Location");
        assertTrue(inserted.getContent().contains("\"id\":\"" + key + "\""), inserted.getContent());

        HttpTester.Response got = send("GET", "/ords/soda/latest/emp/" + key, null);
        assertEquals(200, got.getStatus());
        assertEquals("{\"name\":\"Ann\",\"salary\":1000}", got.getContent());
        assertEquals(inserted.get("ETag"), got.get("ETag"));

        assertEquals(200, send("DELETE", "/ords/soda/latest/emp/" + key, null).getStatus());
        HttpTester.Response gone = send("GET", "/ords/soda/latest/emp/" + key, null);
        assertEquals(404, gone.getStatus());
        assertTrue(gone.getContent().startsWith("{\"status\":404,\"title\":"), gone.getContent());
    }

    @Test
    void collectionsListedKeptAndRefused() throws Exception {
        assertEquals(201, send("PUT", "/ords/soda/latest/dept", null).getStatus());
        assertEquals(200, send("PUT", "/ords/soda/latest/dept", null).getStatus());
        HttpTester.Response list = send("GET", "/ords/soda/latest/", null);
        assertTrue(list.getContent().contains("{\"name\":\"dept\",\"properties\":{"), list.getContent());

        assertEquals(403, send("DELETE", "/ords/soda/latest/dept", null).getStatus(), "drop is disabled");
        assertEquals(404, send("GET", "/ords/soda/latest/nosuch/1", null).getStatus());
        assertEquals(400, send("POST", "/ords/soda/latest/dept?action=bogus", "{}").getStatus());
        assertEquals(405, send("POST", "/ords/soda/latest/", "{}").getStatus());
    }

    private HttpTester.Response send(String method, String uri, String json) throws Exception {
        return soda.send(method, uri, "application/json", json);
    }
}
