package oracle.dbtools.crest.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import jakarta.json.Json;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.sdw.LocalSDW;

/**
 * The modeler's services under /_sdw/modeler/ of the web application: the diagram of a layout, as
 * SVG; the details, DDL, database DDL and report of tables, which import the tables from the
 * database's dictionary: the stand-in has none, so they answer with no object.
 */
class ModelerServicesTest {

    @TempDir
    Path config;

    private static final String LAYOUT = "{\"items\":["
        + "{\"type\":\"TABLE\",\"name\":\"DEPT\",\"schema\":\"HR\",\"bounds\":{\"x\":0,\"y\":0,\"width\":100,\"height\":60},\"bgColor\":16777215,\"fgColor\":0},"
        + "{\"type\":\"TABLE\",\"name\":\"EMP\",\"schema\":\"HR\",\"bounds\":{\"x\":200,\"y\":0,\"width\":100,\"height\":60},\"bgColor\":16777215,\"fgColor\":0},"
        + "{\"type\":\"RELATION\",\"name\":\"EMP_DEPT_FK\",\"sourceID\":\"fk\",\"targetID\":\"pk\",\"sourceViewID\":\"v2\",\"targetViewID\":\"v1\","
        + "\"sourcePort\":{\"x\":200,\"y\":30},\"targetPort\":{\"x\":100,\"y\":30}},"
        + "{\"type\":\"VIEW\",\"name\":\"EMP_V\",\"schema\":\"HR\",\"bounds\":{\"x\":0,\"y\":100,\"width\":100,\"height\":50},\"bgColor\":16777215,\"fgColor\":0}]}";

    @Test
    void diagramOfALayoutIsItsSVGInBase64() throws Exception {
        try (LocalSDW sdw = new LocalSDW(config, "modelerdiagram", true)) {
            HttpTester.Response response = sdw.send("POST", "modeler/diagrams",
                Json.createObjectBuilder().add("id", "d1").add("layout", LAYOUT).build().toString());
            assertEquals(200, response.getStatus(), response.getContent());
            assertTrue(response.get("Content-Type").startsWith("image/svg+xml"));
            String svg = new String(Base64.getDecoder().decode(response.getContent().trim()), StandardCharsets.UTF_8);
            assertTrue(svg.trim().startsWith("<svg id=\"diagram_d1\""), svg);
            // the shapes 5 pixels off the edge, the relation between them with an arrow, the view's corners rounded
            assertTrue(svg.contains("transform=\"translate(5,5)\"") && svg.contains("\nHR.DEPT\n"), svg);
            assertTrue(svg.contains("transform=\"translate(205,5)\"") && svg.contains("\nHR.EMP\n"), svg);
            assertTrue(svg.contains("d=\"M205 35 L105 35\"") && svg.contains("<polygon"), svg);
            assertTrue(svg.contains("rx=\"20\" ry=\"20\"") && svg.contains("\nHR.EMP_V\n"), svg);

            HttpTester.Response noLayout = sdw.send("POST", "modeler/diagrams", "{\"id\":\"d1\"}");
            assertEquals(400, noLayout.getStatus());
            assertEquals("layout is missing", noLayout.getContent());
        }
    }

    @Test
    void metadataOfTablesReachesTheDictionaryOfTheStandIn() throws Exception {
        try (LocalSDW sdw = new LocalSDW(config, "modelermetadata", true)) {
            String tables = "{\"tables\":[\"HR.DEPT\"]}";
            HttpTester.Response details = sdw.send("POST", "modeler/metadata_cp/details", tables);
            assertEquals("{\n\"items\":[]}", details.getContent());
            HttpTester.Response ddl = sdw.send("POST", "modeler/metadata_cp/ddl", tables);
            assertEquals(200, ddl.getStatus());
            assertEquals("", ddl.getContent().trim());
            // the database's own DDL: its error as a comment of the script
            assertTrue(sdw.send("POST", "modeler/metadata_cp/mdddl", tables).getContent().startsWith("--ERROR "));
            HttpTester.Response report = sdw.send("POST", "modeler/metadata_cp/report", tables);
            assertEquals("text/html", report.get("Content-Type"));
            assertTrue(report.getContent().contains("<th>ModelName</th><td>Relational_1</td>"), report.getContent());
        }
    }
}
