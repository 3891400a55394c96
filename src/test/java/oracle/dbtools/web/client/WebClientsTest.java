/*
 * Runs a local HTTP server with a /token endpoint that issues numbered bearer tokens and an /api
 * endpoint that echoes back the Authorization header it received, then checks which header
 * WebClients sends for each kind of wallet credential. A hand-made clock lets the tests move time
 * forward so that a token expires. The token endpoint records each request's content type and body
 * in order, so the tests can count token fetches and read how the grant was encoded.
 */
package oracle.dbtools.web.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import oracle.dbtools.common.wallet.Wallet;

/**
 * Calls to a web service with the credentials a wallet holds for its host: an OAuth token got with
 * the resource owner's password, or basic credentials.
 */
class WebClientsTest {

    /**
     * Filled by the /token handler with one entry per token request: the content type, a space,
     * then the body.
     */
    private final List<String> tokenRequests = new ArrayList<>();
    private HttpServer server;
    private URI api;
    private URI tokens;
    /**
     * Mutable so that a test can advance the clock between calls; each instant() call returns its
     * current value.
     */
    private Instant now = Instant.parse("2024-01-01T00:00:00Z");

    private final Clock clock = new Clock() {
        @Override
        public Instant instant() {
            return now;
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            return this;
        }
    };

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URIs.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/token", exchange -> {
            tokenRequests.add(exchange.getRequestHeaders().getFirst("Content-Type") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A request whose body contains "wrong" is refused with 401 and an empty body. Any
            // other request gets the token "tok" plus the request count, so the first is tok1 and
            // the second tok2, each valid for 3600 seconds.
            boolean refused = tokenRequests.get(tokenRequests.size() - 1).contains("wrong");
            respond(exchange, refused ? 401 : 200, refused ? "" : "{\"access_token\":\"tok" + tokenRequests.size() + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
        });
        server.createContext("/api", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            respond(exchange, authorization == null ? 401 : 200, String.valueOf(authorization));
        });
        server.start();
        api = URI.create("http://localhost:" + server.getAddress().getPort() + "/api/items");
        // The absolute path replaces /api/items and keeps the same host and port.
        tokens = api.resolve("/token");
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void passwordGrantTokenIsSentUntilItExpires() throws Exception {
        WebClients clients = WebClients.using(clock);
        Wallet wallet = Wallet.builder().resourceOwnerCredentials("localhost", "scott", "ti&ger".toCharArray(), tokens, null).build();
        assertEquals("Bearer tok1", clients.client(api, wallet).get(api).bodyAsString());
        // After 3000 of the token's 3600 seconds, the cached tok1 is still sent and no new token
        // request is made.
        now = now.plusSeconds(3000);
        assertEquals("Bearer tok1", clients.client(api, wallet).get(api).bodyAsString());
        // 3600 seconds have now passed in all, so the token counts as expired and a second token
        // request returns tok2.
        now = now.plusSeconds(600);
        assertEquals("Bearer tok2", clients.request(api, wallet).call().bodyAsString());
        assertEquals("application/x-www-form-urlencoded grant_type=password&username=scott&password=ti%26ger", tokenRequests.get(0));
        assertEquals(2, tokenRequests.size());
    }

    @Test
    void basicCredentialsAndTokenRequestsInJSON() throws Exception {
        WebClients clients = WebClients.using(clock);
        Wallet basic = Wallet.builder().setBasicCredentials("localhost", "scott", "tiger".toCharArray()).build();
        assertEquals("Basic c2NvdHQ6dGlnZXI=", clients.client(api, basic).get(api).bodyAsString());
        // With no wallet, no Authorization header is sent; the 401 comes back as a status and is
        // not thrown.
        assertEquals(401, clients.client(api).get(api).status());

        Wallet json = Wallet.builder().resourceOwnerCredentials("localhost", "scott", "tiger".toCharArray(), tokens, "json").build();
        assertEquals("Bearer tok1", clients.client(api, json).get(api).bodyAsString());
        // Index 0 holds the JSON grant because the basic credentials above made no token request.
        assertEquals("application/json {\"grant_type\":\"password\",\"username\":\"scott\",\"password\":\"tiger\"}", tokenRequests.get(0));
        Wallet refused = Wallet.builder().resourceOwnerCredentials("localhost", "scott", "wrong".toCharArray(), tokens, "json").build();
        assertThrows(WebRequestException.class, () -> clients.client(api, refused).get(api));
    }

    @Test
    void aRelativeURIIsRequestedOnTheClientsHost() throws Exception {
        Wallet basic = Wallet.builder().setBasicCredentials("localhost", "scott", "tiger".toCharArray()).build();
        assertEquals("Basic c2NvdHQ6dGlnZXI=", WebClients.using(clock).client(api, basic).get(URI.create("/api/items")).bodyAsString());
    }
}
