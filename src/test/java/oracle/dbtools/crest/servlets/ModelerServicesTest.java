/*
 * Starts one server for every test in the class and closes it after them all. The server has the
 * sdw feature on, the "modeler" emulator database, and a user scott holding the SQL Developer
 * role. Every call goes through send, which adds basic credentials to a path under
 * /ords/_sdw/modeler/. send sets a JSON content type and a POST only when a body is given, and
 * otherwise sends the builder unchanged as a GET. The diagram test posts a layout and decodes the
 * Base64 SVG it gets back. The metadata test checks the exact shape of the answers that hold no
 * objects.
 */
package oracle.dbtools.crest.servlets;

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
import oracle.dbtools.common.install.InstallConstants;

/**
 * The modeler's services under /_sdw/modeler/ of the server that {@code serve} starts: the diagram
 * of a layout, as SVG; the schemas of the database, and the details, DDL, database DDL and report
 * of tables, which read the database's dictionary: the stand-in has none, so they answer with no
 * object.
 */
class ModelerServicesTest {

    @TempDir
    static Path config;
    private static Program.Server server;

    @BeforeAll
    static void serve() throws Exception {
        server = new Program(config).config("", "set", "feature.sdw", "true").emulator("modeler")
            .user("scott", "tiger", InstallConstants.ORDS_SQLDEV_ROLE).serve();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static HttpResponse<String> send(String path, String json) throws Exception {
        HttpRequest.Builder request = Program.Server.basic(server.request("/ords/_sdw/modeler/" + path), "scott:tiger");
        // A null json leaves the builder at its default GET; any other value is sent as a POST
        // with an application/json content type.
        return server.send(json == null ? request : request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
    }

    /**
     * Two tables side by side, DEPT at x 0 and EMP at x 200, each 100 wide and 60 high. A relation
     * runs from port (200,30) on EMP's left edge to port (100,30) on DEPT's right edge, and a view
     * sits below at y 100.
     */
    private static final String LAYOUT = "{\"items\":["
        + "{\"type\":\"TABLE\",\"name\":\"DEPT\",\"schema\":\"HR\",\"bounds\":{\"x\":0,\"y\":0,\"width\":100,\"height\":60},\"bgColor\":16777215,\"fgColor\":0},"
        + "{\"type\":\"TABLE\",\"name\":\"EMP\",\"schema\":\"HR\",\"bounds\":{\"x\":200,\"y\":0,\"width\":100,\"height\":60},\"bgColor\":16777215,\"fgColor\":0},"
        + "{\"type\":\"RELATION\",\"name\":\"EMP_DEPT_FK\",\"sourceID\":\"fk\",\"targetID\":\"pk\",\"sourceViewID\":\"v2\",\"targetViewID\":\"v1\","
        + "\"sourcePort\":{\"x\":200,\"y\":30},\"targetPort\":{\"x\":100,\"y\":30}},"
        + "{\"type\":\"VIEW\",\"name\":\"EMP_V\",\"schema\":\"HR\",\"bounds\":{\"x\":0,\"y\":100,\"width\":100,\"height\":50},\"bgColor\":16777215,\"fgColor\":0}]}";

    @Test
    void diagramOfALayoutIsItsSVGInBase64() throws Exception {
        // The layout travels as a JSON string field, not a nested object, beside the id d1, which
        // the SVG echoes as diagram_d1.
        HttpResponse<String> response = send("diagrams", Json.createObjectBuilder().add("id", "d1").add("layout", LAYOUT).build().toString());
        assertEquals(200, response.statusCode(), response.body());
        assertTrue(response.headers().firstValue("Content-Type").orElse("").startsWith("image/svg+xml"));
        String svg = new String(Base64.getDecoder().decode(response.body().trim()), StandardCharsets.UTF_8);
        assertTrue(svg.trim().startsWith("<svg id=\"diagram_d1\""), svg);
        // the shapes 5 pixels off the edge, the relation between them with an arrow, the view's corners rounded
        assertTrue(svg.contains("transform=\"translate(5,5)\"") && svg.contains("\nHR.DEPT\n"), svg);
        assertTrue(svg.contains("transform=\"translate(205,5)\"") && svg.contains("\nHR.EMP\n"), svg);
        // The relation's path is its ports shifted the same way: source (200,30) becomes M205 35
        // and target (100,30) becomes L105 35.
        assertTrue(svg.contains("d=\"M205 35 L105 35\"") && svg.contains("<polygon"), svg);
        assertTrue(svg.contains("rx=\"20\" ry=\"20\"") && svg.contains("\nHR.EMP_V\n"), svg);

        // Without a layout field the service answers 400 with a plain-text message, not an SVG.
        HttpResponse<String> noLayout = send("diagrams", "{\"id\":\"d1\"}");
        assertEquals(400, noLayout.statusCode());
        assertEquals("layout is missing", noLayout.body());
    }

    @Test
    void schemasAndMetadataOfTablesReachTheDictionaryOfTheStandIn() throws Exception {
        HttpResponse<String> schemas = send("metadata/schemas/", null);
        assertEquals(200, schemas.statusCode(), schemas.body());
        JsonObject page = Json.createReader(new StringReader(schemas.body())).readObject();
        assertEquals(0, page.getJsonArray("items").size());
        assertEquals(0, page.getInt("offset"));
        // Comparing the first and last positions of "offset" in the raw text shows the key is
        // written once, which the parsed object alone would not reveal.
        assertEquals(schemas.body().indexOf("\"offset\""), schemas.body().lastIndexOf("\"offset\""), "one offset");
        // A page with no items still carries three links.
        assertEquals(3, page.getJsonArray("links").size(), schemas.body());

        String tables = "{\"tables\":[\"HR.DEPT\"]}";
        // The details answer is compared byte for byte, including the newline after the opening
        // brace.
        assertEquals("{\n\"items\":[]}", send("metadata_cp/details", tables).body());
        HttpResponse<String> ddl = send("metadata_cp/ddl", tables);
        assertEquals(200, ddl.statusCode());
        assertEquals("", ddl.body().trim());
        // the database's own DDL: its error as a comment of the script
        assertTrue(send("metadata_cp/mdddl", tables).body().startsWith("--ERROR "));
        HttpResponse<String> report = send("metadata_cp/report", tables);
        assertEquals("text/html", report.headers().firstValue("Content-Type").orElse(null));
        // The report comes back as HTML and names the model Relational_1 even with no table found.
        assertTrue(report.body().contains("<th>ModelName</th><td>Relational_1</td>"), report.body());
    }
}
