/*
 * Builds a server configuration with the database API enabled, the database user SCOTT and an
 * administrator "dba", then sends requests under the RDF networks path. A SPARQL query sent to the
 * sparql2sql resource as a query parameter, as a raw body or as a form must give the same SQL
 * text, and a bad or absent query gives 400. The resources that read the network's tables, listing
 * networks and creating a model, answer 500 with a SQL error, and DELETE on the models collection
 * gives 405.
 */
package oracle.graph.rdf.ords;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.install.InstallConstants;

/**
 * The RDF resources under /_/db-api/stable/database/rdf/networks/ of the server that {@code serve}
 * starts: SPARQL to SQL runs without the database; the resources that read the network's tables
 * reach the database's stand-in, which has none.
 */
class RdfDispatchTest {

    @TempDir
    Path config;

    private static final String NETWORKS = "/ords/_/db-api/stable/database/rdf/networks/";
    /**
     * The segment "SCOTT,NET1" names the owner and the network, as the generated SQL shows when it
     * reads "SCOTT".NET1#RDF_LINK$.
     */
    private static final String MODEL = NETWORKS + "SCOTT,NET1/models/M1";
    /**
     * The OPTIONAL clause is what becomes the LEFT OUTER JOIN checked below.
     */
    private static final String QUERY = "SELECT ?s WHERE { ?s <http://e.org/p> ?o OPTIONAL { ?s <http://e.org/q> ?x } FILTER (?o > 3) }";

    private static HttpResponse<String> send(Program.Server server, String method, String path, String contentType, String body) throws Exception {
        // Every request carries the basic credentials of the dba user created in the test.
        HttpRequest.Builder request = Program.Server.basic(server.request(path), "dba:secret");
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        // A null body is sent as an empty request body, so the same helper serves GET, PUT and
        // DELETE.
        return server.send(request.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body)));
    }

    @Test
    void sparqlToSqlAndTheRoutesToTheNetwork() throws Exception {
        // The first argument of each config call is the text given on standard input, and
        // --password-stdin reads the password tiger from it.
        Program program = new Program(config).config("", "set", "--global", "database.api.enabled", "true").emulatorPool("rdfrest")
            .config("", "set", "db.username", "SCOTT").config("tiger\n", "secret", "--password-stdin", "db.password")
            .user("dba", "secret", "SQL Administrator," + InstallConstants.ORDS_SQLDEV_ROLE);
        try (Program.Server server = program.serve()) {
            HttpResponse<String> sql = send(server, "GET", MODEL + "/sparql2sql/1.1?query=" + encode(QUERY), null, null);
            assertEquals(200, sql.statusCode(), sql.body());
            assertTrue(sql.body().startsWith("SELECT V4.VALUE_NAME \"S\","), sql.body());
            assertTrue(sql.body().contains("FROM \"SCOTT\".NET1#RDF_LINK$ T0\n  LEFT OUTER JOIN"), sql.body());
            // the body is read whatever the charset of its type
            assertEquals(sql.body(), send(server, "POST", MODEL + "/sparql2sql/1.1", "application/sparql-query; charset=UTF-8", QUERY).body());
            assertEquals(sql.body(), send(server, "POST", MODEL + "/sparql2sql/1.1", "application/x-www-form-urlencoded; charset=UTF-8",
                "query=" + encode(QUERY)).body());

            HttpResponse<String> invalid = send(server, "POST", MODEL + "/sparql2sql/1.1", "application/x-www-form-urlencoded",
                "query=" + encode("SELECT ?s WHERE { ?s"));
            assertEquals(400, invalid.statusCode());
            assertTrue(invalid.body().contains("Invalid SPARQL syntax"), invalid.body());
            for (String method : new String[] { "GET", "POST" }) {
                // An empty form holds no query parameter, whether it is sent with GET or with
                // POST.
                HttpResponse<String> none = send(server, method, MODEL + "/sparql2sql/1.1", "application/x-www-form-urlencoded", "");
                assertEquals(400, none.statusCode(), none.body());
                assertTrue(none.body().startsWith("No query found in SPARQL request"), none.body());
            }

            HttpResponse<String> networks = send(server, "GET", NETWORKS, null, null);
            assertEquals(500, networks.statusCode());
            assertTrue(networks.body().contains("Unexpected SQL error when retrieving collection"), networks.body());
            HttpResponse<String> create = send(server, "PUT", MODEL, "application/json", "{\"tablespace_name\":\"TS\"}");
            assertEquals(500, create.statusCode());
            assertTrue(create.body().contains("Unexpected SQL error when processing SEM_APIS request"), create.body());
            // The models path without a model name does not accept DELETE.
            assertEquals(405, send(server, "DELETE", NETWORKS + "SCOTT,NET1/models/", null, null).statusCode());
        }
    }

    /**
     * Form-encodes the text as UTF-8, so spaces become plus signs and braces and question marks
     * are percent-escaped.
     */
    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
