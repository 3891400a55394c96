/*
 * Starts one server for the whole class, with one user added under
 * InstallConstants.ORDS_SQLDEV_ROLE. The tests post form-encoded grants to /oauth2/token, with or
 * without HTTP Basic client credentials, and then present the tokens that come back as bearer
 * tokens to /_/session, whose user_id shows whom a token authenticates. Both tests share the
 * server, the user and the client id.
 */
package oracle.dbtools.oauth.crypto.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.install.InstallConstants;

/**
 * Stateless tokens of /oauth2/token on the server that serve starts, after a request has been
 * mapped to the emulator pool: issued to the built in client for the credentials of a user of
 * "config user add", then presented as bearer tokens to a resource that needs an authenticated user.
 */
class OAuthTokenServletTest {

    /**
     * Sent as HTTP Basic credentials through Program.Server.basic; the same first part with
     * "guess" after the colon is refused with 401.
     */
    private static final String CLIENT = "dbtools:dbtools-public-client";

    @TempDir
    static Path config;
    private static Program.Server server;

    @BeforeAll
    static void start() throws Exception {
        server = new Program(config).emulatorPool("oauthtoken").user("scott", "tiger", InstallConstants.ORDS_SQLDEV_ROLE).serve();
        // A 200 from the landing page confirms the server is answering before any token request is
        // made.
        assertEquals(200, server.get("/ords/_/landing").statusCode());
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    /**
     * A null client sends no Authorization header, which the refusal test uses to show that a
     * grant without client credentials gets 401.
     */
    private static HttpResponse<String> token(String client, String form) throws Exception {
        HttpRequest.Builder request = server.request("/ords/oauth2/token").header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString(form));
        return server.send(client == null ? request : Program.Server.basic(request, client));
    }

    private static JsonObject json(HttpResponse<String> response) {
        return Json.createReader(new StringReader(response.body())).readObject();
    }

    /** The user that /_/session sees behind the bearer token, null if none. */
    private static String user(String token) throws Exception {
        HttpResponse<String> session = server.send(server.request("/ords/_/session").header("Authorization", "Bearer " + token));
        // Any non-200 status and a session without user_id both give null, so a null result means
        // only that the token authenticated nobody.
        return session.statusCode() == 200 ? json(session).getString("user_id", null) : null;
    }

    @Test
    void passwordAndRefreshGrantsIssueTokensThatAuthenticateTheOwner() throws Exception {
        HttpResponse<String> issued = token(CLIENT, "grant_type=password&username=scott&password=tiger");
        assertEquals(200, issued.statusCode(), issued.body());
        JsonObject tokens = json(issued);
        assertEquals("bearer", tokens.getString("token_type"));
        // expires_in comes back as a JSON string, since getString here would fail on a JSON
        // number.
        assertEquals("3600", tokens.getString("expires_in"));
        assertEquals("scott", user(tokens.getString("access_token")));
        // The refresh token is issued alongside the access token but authenticates nobody as a
        // bearer token.
        assertNull(user(tokens.getString("refresh_token")));

        HttpResponse<String> refreshed = token(CLIENT, "grant_type=refresh_token&refresh_token=" + tokens.getString("refresh_token"));
        assertEquals(200, refreshed.statusCode(), refreshed.body());
        String access = json(refreshed).getString("access_token");
        assertEquals("scott", user(access));
        // Presenting an access token where a refresh token is expected is refused with 401 and
        // invalid_token, so the two kinds are not interchangeable in either direction.
        HttpResponse<String> withAccessToken = token(CLIENT, "grant_type=refresh_token&refresh_token=" + access);
        assertEquals(401, withAccessToken.statusCode());
        assertEquals("invalid_token", json(withAccessToken).getString("error"));
    }

    @Test
    void wrongCredentialsAndGrantTypesAreRefused() throws Exception {
        HttpResponse<String> wrongPassword = token(CLIENT, "grant_type=password&username=scott&password=lion");
        // A wrong password for a known client is a 400 invalid_grant, while a missing or unknown
        // client, in the next two lines, is a 401.
        assertEquals(400, wrongPassword.statusCode());
        assertEquals("invalid_grant", json(wrongPassword).getString("error"));
        assertEquals(401, token(null, "grant_type=password&username=scott&password=tiger").statusCode());
        assertEquals(401, token("dbtools:guess", "grant_type=password&username=scott&password=tiger").statusCode());
        // An unsupported grant type, an unknown one and a form with no grant_type at all are each
        // refused as invalid_request.
        for (String form : new String[] {"grant_type=client_credentials", "grant_type=unknown", "username=scott"}) {
            HttpResponse<String> refused = token(CLIENT, form);
            assertEquals(400, refused.statusCode(), form);
            assertEquals("invalid_request", json(refused).getString("error"), form);
        }
        // A string that was never issued by this server authenticates nobody.
        assertNull(user("~not-sealed-here"));
    }
}
