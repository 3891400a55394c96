/*
 * Runs a server in a child JVM over a configuration folder with an emulator pool, then drives the
 * pool command from this process against the child's process id. The child gets the same class
 * path and derby.system.home and reads the folder through --config. The test polls the landing
 * page until it answers, lists the pools, destroys the only one, and lists again to check it is
 * gone. The finally block always stops the child.
 */
package oracle.dbtools.jdbc.pools.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.Program;

/**
 * The pool command, listing and destroying the connection pools of a server the program runs in
 * another process (a process can't attach to itself), found by its process identifier.
 */
class JMXPoolCommandTest {

    /**
     * Both processes share this folder: this process writes the emulator pool into it and the
     * child serves from it.
     */
    @TempDir
    Path config;

    /** The names of the running pools that "pool list" prints. */
    private String[] list(Program program, long pid) throws Exception {
        // The command must exit with status 0, with stderr as the failure message. The pool names
        // are the whitespace-separated words after the "Available pools:" marker.
        Program.Run run = program.run("", "pool", "--pid", Long.toString(pid), "list");
        assertEquals(0, run.status(), run.err());
        return run.out().substring(run.out().indexOf("Available pools:") + "Available pools:".length()).trim().split("\\s+");
    }

    @Test
    void poolsOfAServerAreListedAndDestroyed() throws Exception {
        Program program = new Program(config).emulator("jmxpools");
        // Binding to port 0 makes the system pick a free port. The socket is closed before the
        // child binds the same port itself.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Output is discarded so that a pipe buffer that nobody reads can never stall the child.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dderby.system.home=" + System.getProperty("derby.system.home"), "-cp", System.getProperty("java.class.path"),
            CommandLine.class.getName(), "--config", config.toString(), "serve", "--port", Integer.toString(port))
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest landing = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/ords/_/landing")).build();
            // A connection refused while the child starts throws IOException and the loop retries.
            // If the child has exited, the assertion fails instead of spinning forever.
            while (true) {
                try {
                    // answered once the server has started, its pools with it
                    assertEquals(200, client.send(landing, HttpResponse.BodyHandlers.discarding()).statusCode());
                    break;
                } catch (IOException e) {
                    assertTrue(server.isAlive(), "the server stopped");
                    Thread.onSpinWait();
                }
            }
            // Exactly one pool is expected, named with the prefix "default-".
            String[] pools = list(program, server.pid());
            assertEquals(1, pools.length, Arrays.toString(pools));
            assertTrue(pools[0].startsWith("default-"), pools[0]);

            // Destroying the pool prints a confirmation with its full name, and a fresh listing no
            // longer includes it.
            assertTrue(program.run("", "pool", "--pid", Long.toString(server.pid()), "destroy", pools[0]).out()
                .contains("The pool " + pools[0] + " was destroyed."));
            assertFalse(Arrays.asList(list(program, server.pid())).contains(pools[0]));
        } finally {
            // waitFor() ensures the child has actually exited before the test returns.
            server.destroy();
            server.waitFor();
        }
    }
}
