/*
 * Before each test a layout is written under a temporary folder: a web archive holding a page, a
 * web.xml with one context parameter and the program jar with scripts, plus an extension jar under
 * lib/ext beside it. A system property then points at the archive, and it is cleared after each
 * test. run executes a command with empty input, asserts that it exited with 0 and returns its
 * output. The tests open the archives and folders the commands write and check what was kept,
 * added or left out, and one deploys the written archive into an embedded Jetty server.
 */
package oracle.dbtools.installer.war;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.entrypoint.SystemState;

/**
 * The commands that work on the archive the program was started from (named by the launcher's
 * system property): war, which makes a web archive configured for the configuration folder, and
 * extract scripts, which copies the database scripts out of the program's jar in it.
 */
class ArchiveCommandsTest {

    /**
     * The property the commands read to find the archive; archive sets it and noArchive clears it,
     * so it does not carry over to other tests in the same JVM.
     */
    private static final String ARCHIVE = "oracle.dbtools.launcher.executable.jar.path";

    @TempDir
    Path folder;

    private final AtomicReference<ExitStatus> exit = new AtomicReference<>();
    /**
     * Kept so that it can be compared byte for byte with the jar inside the archive that war
     * writes.
     */
    private byte[] programJar;

    /**
     * Entries are written in the map's iteration order, so the LinkedHashMaps below fix the order
     * inside each zip.
     */
    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        // The zip stream is closed before toByteArray, so the central directory has been written
        // and the bytes form a complete archive.
        return bytes.toByteArray();
    }

    /** The archive as the README lays it out, the program's jar holding its db/ scripts. */
    @BeforeEach
    void archive() throws IOException {
        Map<String, byte[]> jar = new LinkedHashMap<>();
        // install.sql is what extract must copy; install.xml and the export folder are what it
        // must leave out.
        jar.put("db/core/install.sql", "create table t (c int);".getBytes(StandardCharsets.UTF_8));
        jar.put("db/core/install.xml", "<scripts/>".getBytes(StandardCharsets.UTF_8));
        jar.put("db/export/export.sql", "--".getBytes(StandardCharsets.UTF_8));
        programJar = zip(jar);
        Map<String, byte[]> war = new LinkedHashMap<>();
        war.put("index.html", "<html/>".getBytes(StandardCharsets.UTF_8));
        war.put("WEB-INF/web.xml", ("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\"><context-param><param-name>a</param-name>"
            + "<param-value>b</param-value></context-param></web-app>").getBytes(StandardCharsets.UTF_8));
        // The whole program jar is nested as one entry, so war and extract find it inside the
        // archive.
        war.put("WEB-INF/lib/backend.jar", programJar);
        Files.write(Files.createDirectories(folder.resolve("product")).resolve("backend.war"), zip(war));
        // The extension sits in lib/ext next to the archive, and war is expected to add it to
        // WEB-INF/lib.
        Files.write(Files.createDirectories(folder.resolve("product/lib/ext")).resolve("extension.jar"), zip(Map.of("x", new byte[1])));
        System.setProperty(ARCHIVE, folder.resolve("product/backend.war").toString());
    }

    @AfterEach
    void noArchive() {
        System.clearProperty(ARCHIVE);
    }

    private String run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(out, true, StandardCharsets.UTF_8);
        SystemState system = SystemState.using(new StringReader(""), stream, stream, args);
        CommandLine.using(system).services(ApplicationContext.using(getClass().getClassLoader())).onExit(exit::set).build().execute(args);
        // Every command run through here must succeed; its output becomes the failure message.
        assertEquals(0, exit.get().status(), out.toString(StandardCharsets.UTF_8));
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void warKeepsTheWebApplicationAndItsExtensionsConfiguredForTheConfigurationFolder() throws Exception {
        Path config = Files.createDirectories(folder.resolve("config"));
        run("--config", config.toString(), "war", "--weblogic-auth", folder.resolve("configured.war").toString());
        try (ZipFile war = new ZipFile(folder.resolve("configured.war").toFile())) {
            // The page from the source archive is not carried into the written one.
            assertNull(war.getEntry("index.html"));
            assertArrayEquals(programJar, war.getInputStream(war.getEntry("WEB-INF/lib/backend.jar")).readAllBytes());
            assertTrue(war.getEntry("WEB-INF/lib/extension.jar") != null);
            String webXML = new String(war.getInputStream(war.getEntry("WEB-INF/web.xml")).readAllBytes(), StandardCharsets.UTF_8);
            // The config.url parameter, holding the folder's absolute path, comes first, ahead of
            // the archive's own parameter a.
            assertTrue(webXML.contains("<context-param><param-name>config.url</param-name><param-value>" + config.toAbsolutePath()
                + "</param-value></context-param><context-param><param-name>a</param-name>"), webXML);
            // The authentication option adds a CLIENT-CERT login config at the end of web-app.
            assertTrue(webXML.contains("<login-config><auth-method>CLIENT-CERT</auth-method></login-config></web-app>"), webXML);
        }
    }

    @Test
    void theWarDeployedByAnApplicationServerAnswersFromTheConfigurationFolderItNames() throws Exception {
        // Replaces the archive with one holding only the project's web.xml, read by a path
        // relative to the working directory.
        Map<String, byte[]> product = Map.of("WEB-INF/web.xml", Files.readAllBytes(Path.of("src/main/webapp/WEB-INF/web.xml")));
        Files.write(folder.resolve("product/backend.war"), zip(product));
        // The configuration folder gets a pool through emulatorPool and the user HR before war
        // writes out.war from it.
        new Program(Files.createDirectories(folder.resolve("config"))).emulatorPool("deployed").config("", "set", "db.username", "HR")
            .run("", "war", folder.resolve("out.war").toString());
        // Port 0 lets Jetty pick a free port; getURI then gives the address actually bound.
        Server server = new Server(0);
        server.setHandler(new WebAppContext(folder.resolve("out.war").toString(), "/ords"));
        server.start();
        try {
            HttpResponse<String> landing = HttpClient.newHttpClient().send(HttpRequest.newBuilder(server.getURI().resolve("/ords/_/landing")).build(),
                HttpResponse.BodyHandlers.ofString());
            // the pool of the configuration folder reached its database, which is no container
            assertTrue(landing.statusCode() == 200 && landing.body().contains("<input id=\"pdb\" disabled>"), landing.body());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    void extractScriptsCopiesTheInstallScriptsOfTheProgramsJar() throws Exception {
        Path target = folder.resolve("out");
        // extract reads the scripts from the program jar inside the archive that the property
        // names.
        String text = run("extract", "scripts", "--script-folder", target.toString());
        assertEquals("create table t (c int);", Files.readString(target.resolve("scripts/core/install.sql")));
        // Only the SQL under core is copied: the XML file, the export folder and the jar itself
        // stay out.
        assertFalse(Files.exists(target.resolve("scripts/core/install.xml")));
        assertFalse(Files.exists(target.resolve("scripts/export")));
        assertFalse(Files.exists(target.resolve("backend.jar")));
        // The output names the folder the scripts went to.
        assertTrue(text.contains(target.toString()), text);
    }

    @Test
    void extractScriptsFailsWhenTheArchiveIsMissing() throws Exception {
        // Overrides the property for this test only; noArchive clears it afterwards.
        System.setProperty(ARCHIVE, folder.resolve("product/missing.war").toString());
        String[] args = {"extract", "scripts", "--script-folder", folder.resolve("out").toString()};
        PrintStream stream = new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8);
        // Built by hand instead of through run, because run asserts a zero status.
        CommandLine.using(SystemState.using(new StringReader(""), stream, stream, args)).services(ApplicationContext.using(getClass().getClassLoader()))
            .onExit(exit::set).build().execute(args);
        // Any nonzero status passes; the exact code is not pinned.
        assertTrue(exit.get().status() != 0);
    }
}
