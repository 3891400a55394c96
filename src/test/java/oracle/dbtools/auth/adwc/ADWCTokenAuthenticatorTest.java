/*
 * Starts one server for the whole class, with the public half of a fresh RSA pair as
 * security.jwt.publicKey, and sends requests carrying bearer tokens signed in the test. A valid
 * token must yield a session for its subject and also reach an administration endpoint. An expired
 * token, or one signed by a second key, must get 401 with a Bearer challenge. The folder and
 * server are static because @BeforeAll and @AfterAll run once per class.
 */
package oracle.dbtools.auth.adwc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.cmdline.Program;
import oracle.dbtools.common.install.InstallConstants;

/**
 * A bearer token of the cloud database service checked by the program's authenticators, the public key
 * given through the security.jwt.publicKey setting.
 */
class ADWCTokenAuthenticatorTest {

    private static KeyPair keys;
    private static KeyPair otherKeys;
    private static Program.Server server;

    @TempDir
    static Path config;

    @BeforeAll
    static void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        otherKeys = generator.generateKeyPair();
        // The key is given as standard Base64 of the encoded form that getEncoded returns, which
        // is X.509 for an RSA public key.
        server = new Program(config).config("", "set", "--global", "security.jwt.publicKey",
            Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())).serve();
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
    }

    private static HttpResponse<String> get(String path, String token) throws Exception {
        return server.send(server.request(path).header("Authorization", "Bearer " + token));
    }

    /**
     * Builds a compact JWS by hand: the header and claims as unpadded base64url joined by a dot,
     * then a SHA256withRSA signature over those ASCII bytes as a third part. exp is epoch seconds
     * plus expiresIn, so -1 gives a token that expired a second ago.
     */
    private static String token(PrivateKey key, long expiresIn) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        // roles holds one plain string and one object with a name, so the token carries roles in
        // both shapes.
        String claims = "{\"sub\":\"scott\",\"roles\":[\"" + InstallConstants.ORDS_SQLDEV_ROLE + "\",{\"name\":\"Listener Administrator\"}],\"exp\":"
            + (Instant.now().getEpochSecond() + expiresIn) + "}";
        String body = header + '.' + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(body.getBytes(StandardCharsets.US_ASCII));
        return body + '.' + b64.encodeToString(signer.sign());
    }

    @Test
    void signedTokenAuthenticatesItsSubjectWithItsRoles() throws Exception {
        String token = token(keys.getPrivate(), 300);
        HttpResponse<String> session = get("/ords/_/session", token);
        assertEquals(200, session.statusCode());
        assertTrue(session.body().contains("\"user_id\":\"scott\""), session.body());
        assertEquals(200, get("/ords/_/api/database-pools-cache/", token).statusCode());
    }

    @Test
    void expiredTokenAndTokenSignedWithAnotherKeyAreRefused() throws Exception {
        HttpResponse<String> expired = get("/ords/_/session", token(keys.getPrivate(), -1));
        assertEquals(401, expired.statusCode());
        // Only the scheme, the text before the first space of the challenge, is compared.
        assertEquals("Bearer", expired.headers().firstValue("WWW-Authenticate").get().split(" ")[0]);
        assertEquals(401, get("/ords/_/session", token(otherKeys.getPrivate(), 300)).statusCode());
    }
}
