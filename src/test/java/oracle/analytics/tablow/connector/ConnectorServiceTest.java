/*
 * Starts a server from a program configured in a temporary directory and asks it for the
 * spreadsheet connector with different User-Agent headers, checking the zip that comes back. A
 * second test asks for a Power BI file that cannot be built. get sends the authenticated request
 * with the given header. unzip turns the returned archive into a sorted map from entry name to
 * text, so the set of entries can be compared as one string.
 */
package oracle.analytics.tablow.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * The connector downloads: the spreadsheet add-in installer, packed for the system the browser
 * runs on, and the Power BI file, whose failure is reported as an error.
 */
class ConnectorServiceTest {

    /**
     * JUnit gives each test a fresh directory, so the server configuration of one test does not
     * reach another.
     */
    @TempDir
    Path config;

    private static HttpResponse<byte[]> get(Program.Server server, String userAgent) throws Exception {
        return server.send(Program.Server.basic(server.request("/ords/_adpanalytics/_excel/connector/v1"), "scott:tiger")
            .header("User-Agent", userAgent), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static Map<String, String> unzip(byte[] zip) throws Exception {
        // A TreeMap keeps entry names in alphabetical order, which the keySet string comparisons
        // below rely on.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            // Reads entries until getNextEntry returns null; readAllBytes reads only the data of
            // the current entry.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    void theInstallerIsChosenByTheUserAgent() throws Exception {
        try (Program.Server server = new Program(config).sdw("connectors").serve()) {
            HttpResponse<byte[]> windows = get(server, "Mozilla/5.0 (Windows NT 10.0; Win64; x64)");
            assertEquals(200, windows.statusCode());
            assertEquals("application/x-zip-compressed", windows.headers().firstValue("Content-Type").get());
            assertEquals("attachment; filename=\"oracleplugin.zip\"", windows.headers().firstValue("Content-Disposition").get());
            Map<String, String> files = unzip(windows.body());
            // A Windows agent gets install.cmd beside the manifest and readme.
            assertEquals("[install.cmd, manifest_localhost.xml, readme.txt]", files.keySet().toString());
            String manifest = files.get("manifest_localhost.xml");
            assertTrue(manifest.contains("<ProviderName>LOCALHOST</ProviderName>"), manifest);
            assertTrue(manifest.contains("<SourceLocation DefaultValue=\"http://localhost:" + server.port()
                + "/ords/_adpanalytics/js/aapanalytics/sheet-query/index.html\"/>"), manifest);
            assertTrue(manifest.contains("<Override Locale=\"fr-fr\" Value=\"Requête de feuille\"/>"), manifest);
            // No "{{" left means every placeholder in the manifest was filled, such as the port
            // and the localized name checked above.
            assertFalse(manifest.contains("{{"), manifest);

            HttpResponse<byte[]> mac = get(server, "Mozilla/5.0 (Macintosh; Intel Mac OS X 14_0)");
            assertEquals("[install.sh, manifest_localhost.xml, readme.txt]", unzip(mac.body()).keySet().toString());
            // A Mac agent gets install.sh instead, with the same manifest text.
            assertEquals(manifest, unzip(mac.body()).get("manifest_localhost.xml"));

            HttpResponse<byte[]> other = get(server, "Mozilla/5.0 (X11; Linux x86_64)");
            assertEquals(200, other.statusCode());
            // An agent for neither system still gets status 200, but with an empty body.
            assertEquals(0, other.body().length);
        }
    }

    @Test
    void aPowerBIFileThatCannotBeBuiltIsAnError() throws Exception {
        try (Program.Server server = new Program(config).sdw("connectors").serve()) {
            HttpResponse<byte[]> pbit = server.send(Program.Server.basic(server.request("/ords/_adpanalytics/_powerbi/connector/v1/NO_SUCH_AV"),
                "scott:tiger"), HttpResponse.BodyHandlers.ofByteArray());
            // For this name the file cannot be built, and the server answers 500 rather than an
            // empty success.
            assertEquals(500, pbit.statusCode());
        }
    }
}
