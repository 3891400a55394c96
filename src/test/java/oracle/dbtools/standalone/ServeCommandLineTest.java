package oracle.dbtools.standalone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.common.install.InstallConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.CommandLine;
import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.entrypoint.SystemState;

/**
 * The serve command: the standalone server on a port of this machine, over a configuration folder
 * whose users "config user add" made, answering until an administrator asks it to stop.
 */
class ServeCommandLineTest {

    @TempDir
    Path config;

    private final HttpClient client = HttpClient.newHttpClient();

    private ExitStatus run(String stdin, String... args) throws Exception {
        AtomicReference<ExitStatus> exit = new AtomicReference<>();
        String[] all = new String[args.length + 2];
        all[0] = "--config";
        all[1] = config.toString();
        System.arraycopy(args, 0, all, 2, args.length);
        PrintStream out = new PrintStream(PrintStream.nullOutputStream(), true, StandardCharsets.UTF_8);
        SystemState system = SystemState.using(new StringReader(stdin), out, out, all);
        CommandLine.using(system).services(ApplicationContext.using(getClass().getClassLoader())).onExit(exit::set).build().execute(all);
        return exit.get();
    }

    private HttpResponse<String> send(HttpRequest.Builder request, String user) throws Exception {
        if (user != null) {
            request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void serveAnswersUntilAnAdministratorStopsIt() throws Exception {
        run("secret\n", "config", "user", "add", "--password-stdin", "admin", "Listener Administrator");
        run("tiger\n", "config", "user", "add", "--password-stdin", "scott", InstallConstants.ORDS_SQLDEV_ROLE);
        run("", "config", "set", "--global", "security.httpsHeaderCheck", "X-Forwarded-Proto:https");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FutureTask<ExitStatus> served = new FutureTask<>(() -> run("", "serve", "--port", Integer.toString(port)));
        new Thread(served).start();
        while (!listening(port)) {
            if (served.isDone()) {
                fail("not started: " + served.get().error());
            }
            Thread.onSpinWait();
        }
        String base = "http://localhost:" + port;

        HttpResponse<String> json = send(HttpRequest.newBuilder(URI.create(base + "/ords/no/such/thing")).header("Accept", "application/json"), null);
        assertEquals(404, json.statusCode());
        assertEquals("application/problem+json", json.headers().firstValue("Content-Type").get());
        assertTrue(json.body().contains("\"code\": \"NotFound\""), json.body());
        HttpResponse<String> html = send(HttpRequest.newBuilder(URI.create(base + "/ords/no/such/thing")).header("Accept", "text/html"), null);
        assertEquals("text/html", html.headers().firstValue("Content-Type").get());
        assertTrue(html.body().contains("<h1>404 Not Found</h1>"), html.body());
        assertEquals(base + "/ords/", send(HttpRequest.newBuilder(URI.create(base + "/")), null).headers().firstValue("Location").get());
        // of the forwarding headers, the one the settings name alone is believed
        HttpResponse<String> forwarded = send(HttpRequest.newBuilder(URI.create(base + "/")).header("X-Forwarded-Proto", "https")
            .header("X-Forwarded-Host", "elsewhere.example").header("X-Forwarded-Port", "8443"), null);
        assertEquals("https://localhost:" + port + "/ords/", forwarded.headers().firstValue("Location").get());

        // the users of the configuration, by their roles
        URI pools = URI.create(base + "/ords/_/api/database-pools-cache/");
        assertEquals(401, send(HttpRequest.newBuilder(pools), null).statusCode());
        assertEquals(401, send(HttpRequest.newBuilder(pools), "admin:wrong").statusCode());
        assertEquals(401, send(HttpRequest.newBuilder(pools), "scott:tiger").statusCode());
        assertEquals(200, send(HttpRequest.newBuilder(pools), "admin:secret").statusCode());

        HttpRequest.Builder stop = HttpRequest.newBuilder(URI.create(base + "/?shutdown=true")).POST(HttpRequest.BodyPublishers.noBody());
        assertEquals(401, send(stop, "scott:tiger").statusCode());
        assertEquals(204, send(stop, "admin:secret").statusCode());
        assertEquals(0, served.get().status());
        assertFalse(listening(port));
    }
}
