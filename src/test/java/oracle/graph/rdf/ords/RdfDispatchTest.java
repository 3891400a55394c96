package oracle.graph.rdf.ords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;

import oracle.dbtools.common.jdbc.ora.emulator.OracleEmulator;
import oracle.dbtools.common.logging.LogRecorder;
import oracle.dbtools.http.dispatch.LocalDispatch;
import oracle.dbtools.http.dispatch.PathTemplatesProvider;
import oracle.dbtools.json.JSONStreamsProvider;

/**
 * The RDF resources under /database/rdf/networks/, as dispatched: SPARQL to SQL runs without the
 * database; the resources that read the network's tables reach the database's stand-in, which
 * has none.
 */
class RdfDispatchTest {

    private static final String MODEL = "/ords/database/rdf/networks/SCOTT,NET1/models/M1";

    @Test
    void sparqlToSqlAndTheRoutesToTheNetwork() throws Exception {
        try (Connection conn = OracleEmulator.connect("jdbc:emulator:rdfrest", "SCOTT", "tiger");
             LocalDispatch rdf = new LocalDispatch(new RdfDispatch(conn, new PathTemplatesProvider(), null,
                 new JSONStreamsProvider(), new LogRecorder()))) {
            String query = "SELECT ?s WHERE { ?s <http://e.org/p> ?o OPTIONAL { ?s <http://e.org/q> ?x } FILTER (?o > 3) }";
            HttpTester.Response sql = rdf.send("GET", MODEL + "/sparql2sql/1.1?query=" + encode(query), null, null);
            assertEquals(200, sql.getStatus(), sql.getContent());
            assertTrue(sql.getContent().startsWith("SELECT V4.VALUE_NAME \"S\","), sql.getContent());
            assertTrue(sql.getContent().contains("FROM \"SCOTT\".NET1#RDF_LINK$ T0\n  LEFT OUTER JOIN"), sql.getContent());

            HttpTester.Response invalid = rdf.send("POST", MODEL + "/sparql2sql/1.1", "application/x-www-form-urlencoded",
                "query=" + encode("SELECT ?s WHERE { ?s"));
            assertEquals(400, invalid.getStatus());
            assertTrue(invalid.getContent().contains("Invalid SPARQL syntax"), invalid.getContent());

            HttpTester.Response networks = rdf.send("GET", "/ords/database/rdf/networks/", null, null);
            assertEquals(500, networks.getStatus());
            assertTrue(networks.getContent().contains("Unexpected SQL error when retrieving collection"), networks.getContent());
            HttpTester.Response create = rdf.send("PUT", MODEL, "application/json", "{\"tablespace_name\":\"TS\"}");
            assertEquals(500, create.getStatus());
            assertTrue(create.getContent().contains("Unexpected SQL error when processing SEM_APIS request"), create.getContent());
            HttpTester.Response dropAll = rdf.send("DELETE", "/ords/database/rdf/networks/SCOTT,NET1/models/", null, null);
            assertEquals(405, dropAll.getStatus());
        }
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
