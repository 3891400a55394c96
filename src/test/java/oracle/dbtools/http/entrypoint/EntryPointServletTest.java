package oracle.dbtools.http.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.entrypoint.LocalWebApplication;
import oracle.dbtools.plugin.api.di.Instances;

/**
 * Requests on their way through the entry point, its filters and the dispatcher to the servlets
 * of the program: the methods a resource answers, cross-origin requests, malformed paths, and the
 * entity tags of static files, over a configuration folder with no database.
 */
class EntryPointServletTest {

    @TempDir
    static Path config;
    private static final MovingClock clock = new MovingClock();
    private static LocalWebApplication app;

    @BeforeAll
    static void start() throws Exception {
        app = new LocalWebApplication(config, Instances.builder().set(Clock.class, clock).set(TimingClock.class, clock).build());
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    private static HttpTester.Response send(String method, String uri, String... headers) throws Exception {
        HttpTester.Request request = LocalWebApplication.request(method, uri);
        for (int i = 0; i < headers.length; i += 2) {
            request.setHeader(headers[i], headers[i + 1]);
        }
        return app.send(request);
    }

    @Test
    void methodsAResourceDoesNotHandleAreRefusedAndHeadIsAnsweredAsGet() throws Exception {
        HttpTester.Response post = send("POST", "/ords/_/session");
        assertEquals(405, post.getStatus());
        assertEquals("GET", post.get("Allow"));
        assertEquals("GET, HEAD, OPTIONS", send("OPTIONS", "/ords/_/session").get("Allow"));

        HttpTester.Response head = send("HEAD", "/ords/_/authorization-mappings");
        assertEquals(200, head.getStatus());
        assertEquals("application/json", head.get("Content-Type"));
        assertEquals("", head.getContent());
        // a resource that needs a signed in user refuses HEAD as it refuses GET
        assertEquals(401, send("GET", "/ords/_/session").getStatus());
        assertEquals(401, send("HEAD", "/ords/_/session").getStatus());
        assertEquals(404, send("HEAD", "/ords/no/such/thing").getStatus());
    }

    @Test
    void otherOriginsMayReadResponsesButTheNullOrigin() throws Exception {
        HttpTester.Response read = send("GET", "/ords/_/authorization-mappings", "Origin", "https://app.example");
        assertEquals(200, read.getStatus());
        assertEquals("https://app.example", read.get("Access-Control-Allow-Origin"));
        assertEquals("true", read.get("Access-Control-Allow-Credentials"));
        HttpTester.Response refused = send("GET", "/ords/_/authorization-mappings", "Origin", "null");
        assertEquals(403, refused.getStatus());
        assertNull(refused.get("Access-Control-Allow-Origin"));

        HttpTester.Response preflight = send("OPTIONS", "/ords/_/session", "Origin", "https://app.example", "Access-Control-Request-Method", "GET");
        assertEquals(200, preflight.getStatus());
        assertEquals("GET", preflight.get("Access-Control-Allow-Methods"));
        assertEquals("3600", preflight.get("Access-Control-Max-Age"));
        assertNull(send("OPTIONS", "/ords/_/session", "Origin", "https://app.example", "Access-Control-Request-Method", "DELETE")
            .get("Access-Control-Allow-Methods"));
    }

    @Test
    void pathsWithBackslashesAreBadRequests() throws Exception {
        assertEquals(400, send("GET", "/ords/_/ui/a%5Csign-in.js").getStatus());
        HttpTester.Response html = send("GET", "/ords/_/ui/a%5Csign-in.js", "Accept", "text/html");
        assertEquals("text/html", html.get("Content-Type"));
        assertTrue(html.getContent().contains("<h1>400 Bad Request</h1>"), html.getContent());
        assertEquals(404, send("GET", "/ords/_/ui/a%2Fsign-in.js").getStatus());
    }

    @Test
    void entityTagOfAStaticFileStaysWhileItsExpiryMovesOn() throws Exception {
        HttpTester.Response today = send("GET", "/ords/_/ui/sign-in.js");
        clock.forward(Duration.ofDays(1));
        HttpTester.Response tomorrow = send("GET", "/ords/_/ui/sign-in.js");
        assertNotEquals(today.get("Expires"), tomorrow.get("Expires"));
        assertEquals(today.get("ETag"), tomorrow.get("ETag"));
        assertEquals(304, send("GET", "/ords/_/ui/sign-in.js", "If-None-Match", today.get("ETag")).getStatus());
        assertEquals(304, send("HEAD", "/ords/_/ui/sign-in.js", "If-None-Match", today.get("ETag")).getStatus());
    }

    /** A clock the test moves on. */
    private static final class MovingClock extends Clock implements TimingClock {
        private volatile Instant now = Instant.parse("2030-01-01T00:00:00Z");

        void forward(Duration duration) {
            now = now.plus(duration);
        }

        @Override
        public Instant instant() {
            return now;
        }

        @Override
        public long now() {
            return now.toEpochMilli();
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }
    }
}
