package oracle.dbtools.cmdline;

import java.io.ByteArrayOutputStream;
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
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.cmdline.CommandLineInterface.ExitStatus;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.entrypoint.SystemState;
import oracle.dbtools.common.install.InstallConstants;

/**
 * The program as its users start it: the command line over a configuration folder, as
 * {@link CommandLine#main} runs it, and the server that its {@code serve} command starts, spoken to
 * over HTTP.
 */
public final class Program {

    private final Path config;

    public Program(Path config) {
        this.config = config;
    }

    public Path config() {
        return config;
    }

    /** What a run of the command line ended with, and what it printed. */
    public record Run(ExitStatus exit, String out, String err) {
        public int status() {
            return exit.status();
        }
    }

    /** Runs the command line with {@code --config} and the arguments, reading the standard input given. */
    public Run run(String stdin, String... args) throws Exception {
        AtomicReference<ExitStatus> exit = new AtomicReference<>();
        // Every run gets --config and the folder first, so runs of one Program share their
        // settings.
        String[] all = new String[args.length + 2];
        all[0] = "--config";
        all[1] = config.toString();
        System.arraycopy(args, 0, all, 2, args.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        // Standard output and error are kept apart so config can report the error text alone.
        SystemState system = SystemState.using(new StringReader(stdin), new PrintStream(out, true, StandardCharsets.UTF_8),
            new PrintStream(err, true, StandardCharsets.UTF_8), all);
        CommandLine.using(system).services(ApplicationContext.using(getClass().getClassLoader())).onExit(exit::set).build().execute(all);
        return new Run(exit.get(), out.toString(StandardCharsets.UTF_8), err.toString(StandardCharsets.UTF_8));
    }

    /** Runs {@code config} with the arguments, failing unless it succeeds. */
    public Program config(String stdin, String... args) throws Exception {
        String[] all = new String[args.length + 1];
        all[0] = "config";
        System.arraycopy(args, 0, all, 1, args.length);
        Run run = run(stdin, all);
        // A failed setup step throws with the command and its error output, so it surfaces where
        // it was made.
        if (run.status() != 0) {
            throw new IllegalStateException(String.join(" ", all) + ": " + run.err());
        }
        return this;
    }

    /** Sets the default pool on the database's stand-in for the service named, with no user of its own. */
    public Program emulatorPool(String service) throws Exception {
        return config("", "set", "jdbc.connectionFactory", "emulator").config("", "set", "db.servicename", service);
    }

    /** Sets the default pool on the database's stand-in as the README does: the service named, user HR, password hr. */
    public Program emulator(String service) throws Exception {
        // The password goes through standard input with a trailing newline, never as an argument.
        return emulatorPool(service).config("", "set", "db.username", "HR").config("hr\n", "secret", "--password-stdin", "db.password");
    }

    /** The web development services on (feature.sdw) over the default pool of {@link #emulator}, for scott, password tiger, in the developer role. */
    public Program sdw(String service) throws Exception {
        return emulator(service).user("scott", "tiger", InstallConstants.ORDS_SQLDEV_ROLE).config("", "set", "--global", "feature.sdw", "true");
    }

    /** Adds a user of the credentials file with the roles given, separated by commas. */
    public Program user(String name, String password, String roles) throws Exception {
        return config(password + "\n", "user", "add", "--password-stdin", name, roles);
    }

    /** Runs {@code serve --port P} and the arguments given, until the server answers. */
    public Server serve(String... args) throws Exception {
        // A random name gives each server its own listener administrator, whose password is the
        // same string. close uses it to stop the server.
        String stopper = "stop-" + UUID.randomUUID();
        run(stopper + "\n", "config", "user", "add", "--password-stdin", stopper, "Listener Administrator");
        int port;
        // Binding port 0 yields a free port number. The socket is closed before serve binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String[] all = new String[args.length + 3];
        all[0] = "serve";
        all[1] = "--port";
        all[2] = Integer.toString(port);
        System.arraycopy(args, 0, all, 3, args.length);
        // serve returns only on shutdown, so it runs on its own thread. The FutureTask keeps its
        // Run for close and for start-up failures.
        FutureTask<Run> served = new FutureTask<>(() -> run("", all));
        new Thread(served, "serve").start();
        // Polls every 20 ms until a connection succeeds. If serve has already ended, its error
        // output is thrown instead.
        while (!listening(port)) {
            if (served.isDone()) {
                throw new IllegalStateException("not started: " + served.get().err());
            }
            Thread.sleep(20);
        }
        return new Server(port, stopper, served);
    }

    /**
     * A connection that opens means the port is listening. The socket is closed at once.
     */
    static boolean listening(int port) {
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** A running server, stopped by its listener administrator when closed. */
    public static final class Server implements AutoCloseable {
        private final HttpClient client = HttpClient.newHttpClient();
        private final int port;
        private final String stopper;
        private final FutureTask<Run> served;

        Server(int port, String stopper, FutureTask<Run> served) {
            this.port = port;
            this.stopper = stopper;
            this.served = served;
        }

        public int port() {
            return port;
        }

        /** A request to this server, for a path such as {@code /ords/_/landing}. */
        public HttpRequest.Builder request(String path) {
            return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        }

        /** The request with Basic credentials {@code user:password}. */
        public static HttpRequest.Builder basic(HttpRequest.Builder request, String credentials) {
            // Basic credentials are the UTF-8 bytes of "user:password" in standard Base64.
            return request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }

        /** A POST to this server of the body as the content type given, with Basic credentials {@code user:password}. */
        public HttpRequest.Builder post(String path, String credentials, String contentType, String body) {
            return basic(request(path), credentials).header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofString(body));
        }

        public HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
            return send(request, HttpResponse.BodyHandlers.ofString());
        }

        public <T> HttpResponse<T> send(HttpRequest.Builder request, HttpResponse.BodyHandler<T> body) throws Exception {
            return client.send(request.build(), body);
        }

        public HttpResponse<String> get(String path) throws Exception {
            return send(request(path));
        }

        @Override
        public void close() throws Exception {
            // The shutdown request is authenticated as the stopper, whose name and password are
            // the same.
            send(basic(request("/?shutdown=true").POST(HttpRequest.BodyPublishers.noBody()), stopper + ":" + stopper));
            // Waits for serve to return. get throws TimeoutException after 30 seconds.
            served.get(30, TimeUnit.SECONDS);
        }
    }
}
