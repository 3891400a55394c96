package oracle.dbtools.jdbc.pools.jmx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.entrypoint.SystemState;

/**
 * The pool command, listing and destroying the connection pools of a server the program runs in
 * another process (a process can't attach to itself), found by its process identifier.
 */
class JMXPoolCommandTest {

    @TempDir
    Path config;

    private final AtomicReference<ExitStatus> exit = new AtomicReference<>();

    private String run(String... args) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(out, true, StandardCharsets.UTF_8);
        String[] all = new String[args.length + 2];
        all[0] = "--config";
        all[1] = config.toString();
        System.arraycopy(args, 0, all, 2, args.length);
        SystemState system = SystemState.using(new StringReader(""), stream, stream, all);
        CommandLine.using(system).services(ApplicationContext.using(getClass().getClassLoader())).onExit(exit::set).build().execute(all);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The names of the running pools that "pool list" prints. */
    private String[] list(long pid) throws Exception {
        String text = run("pool", "--pid", Long.toString(pid), "list");
        assertEquals(0, exit.get().status(), () -> exit.get().error().toString());
        return text.substring(text.indexOf("Available pools:") + "Available pools:".length()).trim().split("\\s+");
    }

    @Test
    void poolsOfAServerAreListedAndDestroyed() throws Exception {
        run("config", "set", "db.servicename", "jmxpools");
        run("config", "set", "jdbc.connectionFactory", "emulator");
        run("config", "set", "db.username", "ORDS_PUBLIC_USER");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dderby.system.home=" + System.getProperty("derby.system.home"), "-cp", System.getProperty("java.class.path"),
            CommandLine.class.getName(), "--config", config.toString(), "serve", "--port", Integer.toString(port))
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest landing = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/ords/_/landing")).build();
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
            String[] pools = list(server.pid());
            assertEquals(1, pools.length, Arrays.toString(pools));
            assertTrue(pools[0].startsWith("default-"), pools[0]);

            assertTrue(run("pool", "--pid", Long.toString(server.pid()), "destroy", pools[0]).contains("The pool " + pools[0] + " was destroyed."));
            assertFalse(Arrays.asList(list(server.pid())).contains(pools[0]));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }
}
