/*
 * Writes a JSON document into the configuration folder and sets public.properties.url globally to
 * its file URI. The server is then started on that folder, and each answer is compared as a parsed
 * tree, so key order and spacing do not matter. A second server without the setting shows how an
 * unknown key is answered then.
 */
package oracle.dbtools.rest.userproperties;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.cmdline.Program;

/**
 * GET /_/public-properties/: the global public properties, read from the document the
 * public.properties.url setting names, all of them or one by its key.
 */
class PublicPropertiesServletTest {

    /**
     * This mapper is only used to parse the expected and the actual JSON.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @TempDir
    Path config;

    @Test
    void globalPropertiesListedAndOneByKey() throws Exception {
        Path document = Files.writeString(Files.createTempFile(config, "public", ".json"), "{\"theme\":\"dark\",\"limits\":{\"rows\":10}}");
        try (Program.Server server = new Program(config).config("", "set", "--global", "public.properties.url", document.toUri().toString())
            .serve()) {
            // The nested object limits is returned as a value holding JSON text, not as an object.
            assertEquals(JSON.readTree("{\"items\":[{\"key\":\"theme\",\"value\":\"dark\",\"scope\":\"GLOBAL\",\"visibility\":\"PUBLIC\"},"
                + "{\"key\":\"limits\",\"value\":\"{\\\"rows\\\":10}\",\"scope\":\"GLOBAL\",\"visibility\":\"PUBLIC\"}],"
                + "\"count\":2,\"hasMore\":false}"), JSON.readTree(server.get("/ords/_/public-properties/").body()));
            // The key THEME finds theme, so lookup by key ignores case.
            assertEquals(JSON.readTree("{\"key\":\"theme\",\"value\":\"dark\",\"scope\":\"GLOBAL\",\"visibility\":\"PUBLIC\"}"),
                JSON.readTree(server.get("/ords/_/public-properties/THEME").body()));
            // With the document set, an unknown key gives an empty body rather than an error.
            assertEquals("", server.get("/ords/_/public-properties/nosuch").body());
        }
    }

    @Test
    void unknownKeyIsNotFound() throws Exception {
        // No public.properties.url is set here.
        try (Program.Server server = new Program(config).serve()) {
            // Without the setting, the same unknown key gives 404.
            assertEquals(404, server.get("/ords/_/public-properties/nosuch").statusCode());
        }
    }
}
