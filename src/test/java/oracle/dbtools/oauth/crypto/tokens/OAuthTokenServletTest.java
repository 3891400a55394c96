package oracle.dbtools.oauth.crypto.tokens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import org.eclipse.jetty.http.HttpTester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.entrypoint.LocalWebApplication;

/**
 * Stateless tokens of /oauth2/token: issued to the built in client for a resource owner's
 * credentials, then presented as bearer tokens to a resource that needs an authenticated user.
 */
class OAuthTokenServletTest {

    private static final String CLIENT = "dbtools:dbtools-public-client";

    @TempDir
    static Path config;
    private static LocalWebApplication app;

    @BeforeAll
    static void start() throws Exception {
        app = new LocalWebApplication(config);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    private static HttpTester.Response token(String client, String form) throws Exception {
        HttpTester.Request request = LocalWebApplication.request("POST", "/ords/oauth2/token");
        if (client != null) {
            request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8)));
        }
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        request.setContent(form);
        return app.send(request);
    }

    private static JsonObject json(HttpTester.Response response) {
        return Json.createReader(new StringReader(response.getContent())).readObject();
    }

    /** The user that /_/session sees behind the bearer token, null if none. */
    private static String user(String token) throws Exception {
        HttpTester.Request request = LocalWebApplication.request("GET", "/ords/_/session");
        request.setHeader("Authorization", "Bearer " + token);
        HttpTester.Response session = app.send(request);
        return session.getStatus() == 200 ? json(session).getString("user_id", null) : null;
    }

    @Test
    void passwordGrantIssuesAnAccessTokenThatAuthenticatesTheOwner() throws Exception {
        HttpTester.Response issued = token(CLIENT, "grant_type=password&username=scott&password=tiger");
        assertEquals(200, issued.getStatus(), issued.getContent());
        JsonObject tokens = json(issued);
        assertEquals("bearer", tokens.getString("token_type"));
        assertEquals("3600", tokens.getString("expires_in"));

        assertEquals("scott", user(tokens.getString("access_token")));
        assertNull(user(tokens.getString("refresh_token")));
    }

    @Test
    void refreshTokenGrantIssuesNewTokensOnlyForARefreshToken() throws Exception {
        JsonObject first = json(token(CLIENT, "grant_type=password&username=scott&password=tiger"));
        HttpTester.Response refreshed = token(CLIENT, "grant_type=refresh_token&refresh_token=" + first.getString("refresh_token"));
        assertEquals(200, refreshed.getStatus(), refreshed.getContent());
        String access = json(refreshed).getString("access_token");
        assertEquals("scott", user(access));

        HttpTester.Response withAccessToken = token(CLIENT, "grant_type=refresh_token&refresh_token=" + access);
        assertEquals(401, withAccessToken.getStatus());
        assertEquals("invalid_token", json(withAccessToken).getString("error"));
    }

    @Test
    void wrongOwnerOrClientCredentialsAreRefused() throws Exception {
        HttpTester.Response wrongPassword = token(CLIENT, "grant_type=password&username=scott&password=lion");
        assertEquals(400, wrongPassword.getStatus());
        assertEquals("invalid_grant", json(wrongPassword).getString("error"));
        assertEquals(401, token(null, "grant_type=password&username=scott&password=tiger").getStatus());
        assertEquals(401, token("dbtools:guess", "grant_type=password&username=scott&password=tiger").getStatus());
        HttpTester.Response otherGrant = token(CLIENT, "grant_type=client_credentials");
        assertEquals(400, otherGrant.getStatus());
        assertEquals("invalid_request", json(otherGrant).getString("error"));
        assertNull(user("~not-sealed-here"));
    }
}
