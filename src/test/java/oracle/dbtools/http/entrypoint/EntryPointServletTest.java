/*
 * Starts one server over an empty temporary configuration folder before all tests, shares it
 * across them and closes it after the last one. Each test sends requests through send, which
 * builds a bodiless request for any method and sets headers given as name and value pairs, and
 * reads single headers through header, which gives null when a header is absent. The tests compare
 * status codes, Allow and cross-origin headers, error page bodies, and the ETag and Expires
 * headers of a static file.
 */
package oracle.dbtools.http.entrypoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;

/**
 * Requests on their way through the entry point, its filters and the dispatcher to the servlets
 * of the program: the methods a resource answers, cross-origin requests, malformed paths, and the
 * entity tags of static files, over a configuration folder with no database.
 */
class EntryPointServletTest {

    /**
     * Static, so JUnit makes one folder for the whole class, ready before the static start method
     * builds the server from it.
     */
    @TempDir
    static Path config;
    private static Program.Server server;

    @BeforeAll
    static void start() throws Exception {
        server = new Program(config).serve();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static HttpResponse<String> send(String method, String path, String... headers) throws Exception {
        // noBody is used for every method, so even the POST carries no content; only how the
        // method is routed is under test.
        HttpRequest.Builder request = server.request(path).method(method, BodyPublishers.noBody());
        // Headers come as alternating names and values, so the loop steps by two: send("GET", p,
        // "Origin", "x") sets one header, and an odd count would make headers[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return server.send(request);
    }

    private static String header(HttpResponse<String> response, String name) {
        // Gives null instead of an empty Optional, so assertions can compare with a string or with
        // null directly; for a repeated header only the first value is seen.
        return response.headers().firstValue(name).orElse(null);
    }

    @Test
    void methodsAResourceDoesNotHandleAreRefusedAndHeadIsAnsweredAsGet() throws Exception {
        HttpResponse<String> post = send("POST", "/ords/_/session");
        assertEquals(405, post.statusCode());
        // The 405 answer names only GET, while the OPTIONS answer on the same path also names HEAD
        // and OPTIONS; both strings are pinned exactly.
        assertEquals("GET", header(post, "Allow"));
        assertEquals("GET, HEAD, OPTIONS", header(send("OPTIONS", "/ords/_/session"), "Allow"));

        HttpResponse<String> head = send("HEAD", "/ords/_/authorization-mappings");
        assertEquals(200, head.statusCode());
        assertEquals("application/json", header(head, "Content-Type"));
        // HEAD keeps the Content-Type of the GET answer, but the client reads an empty body.
        assertEquals("", head.body());
        // a resource that needs a signed in user refuses HEAD as it refuses GET
        assertEquals(401, send("GET", "/ords/_/session").statusCode());
        assertEquals(401, send("HEAD", "/ords/_/session").statusCode());
        // An unknown path answers 404 to HEAD as well, not 405.
        assertEquals(404, send("HEAD", "/ords/no/such/thing").statusCode());
    }

    @Test
    void otherOriginsMayReadResponsesButTheNullOrigin() throws Exception {
        HttpResponse<String> read = send("GET", "/ords/_/authorization-mappings", "Origin", "https://app.example");
        assertEquals(200, read.statusCode());
        assertEquals("https://app.example", header(read, "Access-Control-Allow-Origin"));
        assertEquals("true", header(read, "Access-Control-Allow-Credentials"));
        // The literal origin "null" gets 403, and the allow-origin header is left out entirely,
        // which is checked as an empty Optional.
        HttpResponse<String> refused = send("GET", "/ords/_/authorization-mappings", "Origin", "null");
        assertEquals(403, refused.statusCode());
        assertEquals(Optional.empty(), refused.headers().firstValue("Access-Control-Allow-Origin"));

        HttpResponse<String> preflight = send("OPTIONS", "/ords/_/session", "Origin", "https://app.example", "Access-Control-Request-Method", "GET");
        assertEquals(200, preflight.statusCode());
        assertEquals("GET", header(preflight, "Access-Control-Allow-Methods"));
        assertEquals("3600", header(preflight, "Access-Control-Max-Age"));
        // A preflight that asks for DELETE, a method the resource does not answer, gets no
        // Allow-Methods header, so header returns null.
        assertEquals(null, header(send("OPTIONS", "/ords/_/session", "Origin", "https://app.example", "Access-Control-Request-Method", "DELETE"),
            "Access-Control-Allow-Methods"));
    }

    @Test
    void pathsWithBackslashesAreBadRequests() throws Exception {
        // %5C is an encoded backslash; without an Accept header the answer is a plain 400, and
        // asking for text/html turns it into an HTML error page.
        assertEquals(400, send("GET", "/ords/_/ui/a%5Csign-in.js").statusCode());
        HttpResponse<String> html = send("GET", "/ords/_/ui/a%5Csign-in.js", "Accept", "text/html");
        assertEquals("text/html", header(html, "Content-Type"));
        assertTrue(html.body().contains("<h1>400 Bad Request</h1>"), html.body());
        // An encoded slash is not refused as malformed; the path simply names no file, so the
        // answer is 404.
        assertEquals(404, send("GET", "/ords/_/ui/a%2Fsign-in.js").statusCode());
    }

    @Test
    void entityTagOfAStaticFileStaysWhileItsExpiryMovesOn() throws Exception {
        HttpResponse<String> first = send("GET", "/ords/_/ui/sign-in.js");
        // HTTP dates have one-second precision, so waiting more than a second forces the two
        // Expires values apart while the ETag must stay the same.
        Thread.sleep(1100);
        HttpResponse<String> later = send("GET", "/ords/_/ui/sign-in.js");
        assertNotEquals(header(first, "Expires"), header(later, "Expires"));
        assertEquals(header(first, "ETag"), header(later, "ETag"));
        // Sending the first ETag back in If-None-Match gives 304 for GET and for HEAD alike.
        assertEquals(304, send("GET", "/ords/_/ui/sign-in.js", "If-None-Match", header(first, "ETag")).statusCode());
        assertEquals(304, send("HEAD", "/ords/_/ui/sign-in.js", "If-None-Match", header(first, "ETag")).statusCode());
    }
}
