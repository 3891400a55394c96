/*
 * Generates an RSA key pair once and serves its public half as a JWKS from an HttpServer on the
 * loopback address. It then builds a JWTAuthenticator with one JWTBaseParser, which finds keys
 * through a JWKStateProvider backed by a JWKState loaded from that URL. Each test signs its own
 * RS256 token with jwt, using claims, and hands it over through the HeaderCallback in
 * authenticate. It then reads whether the result is valid, invalid or unknown. stop shuts the
 * issuer down after all the tests.
 */
package oracle.dbtools.oauth.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.time.Clock;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.security.auth.callback.Callback;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.auth.ScopeBasedPrincipal;
import oracle.dbtools.auth.ScopeBasedPrincipalsProvider;
import oracle.dbtools.auth.challenges.Challenges;
import oracle.dbtools.common.logging.LogRecorder;
import oracle.dbtools.oauth.jwt.profile.JWTProfile;

/**
 * Bearer JWTs checked against a JWT profile, its key set (JWKS) served by the issuer on this
 * machine. The profile, stored in the database, is given here as the key state the program builds
 * from it.
 */
class JWTAuthenticatorTest {

    /**
     * URL-safe base64 without padding is the encoding JWS segments and JWK key values use.
     */
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();
    private static KeyPair keys;
    private static HttpServer issuer;
    private static JWTAuthenticator authenticator;

    @BeforeAll
    static void start() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        RSAPublicKey key = (RSAPublicKey) keys.getPublic();
        // The set lists an EC entry k0 without key material ahead of the RSA signing key k1, and
        // valid tokens name k1 in their header.
        byte[] jwks = ("{\"keys\":[{\"kty\":\"EC\",\"kid\":\"k0\"},{\"kty\":\"RSA\",\"use\":\"sig\",\"kid\":\"k1\",\"n\":\""
            + B64.encodeToString(key.getModulus().toByteArray()) + "\",\"e\":\"" + B64.encodeToString(key.getPublicExponent().toByteArray())
            + "\"}]}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which the profile URL reads back from
        // getAddress().
        issuer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        issuer.createContext("/jwks", exchange -> {
            exchange.sendResponseHeaders(200, jwks.length);
            exchange.getResponseBody().write(jwks);
            exchange.close();
        });
        issuer.start();
        LogRecorder log = new LogRecorder();
        // The issuer and audience given here are what the tokens must match: claims always sends
        // this issuer, an audience list containing "hr-api" is accepted, and "payroll-api" alone
        // is refused.
        JWTProfile profile = new JWTProfile(new URL("http://localhost:" + issuer.getAddress().getPort() + "/jwks"), "https://issuer.example", "hr-api");
        JWKState state = new JWKState(profile, new JWKStateLoader(log, null).jwks(profile));
        // The state is returned only for a key id it holds, so a token naming k2 finds no key at
        // all.
        JWKStateProvider states = id -> Optional.of(state).filter(s -> s.hasJWK(id));
        // Of the three scopes the claims carry, only hr.employees reaches the principal; hr.admin,
        // the scope listed here, is one of those removed.
        authenticator = new JWTAuthenticator(new Challenges(), new ScopeBasedPrincipalsProvider(null), log,
            List.of(new JWTBaseParser(states, Clock.systemUTC(), log, List.of("hr.admin"))));
    }

    @AfterAll
    static void stop() {
        issuer.stop(0);
    }

    /**
     * Joins the base64url header and claims with a dot, signs those ASCII bytes with SHA256withRSA
     * and appends the signature. The key and the kid are passed separately, so a test can pair the
     * right kid with a foreign key.
     */
    private static String jwt(PrivateKey key, String kid, String claims) throws Exception {
        String body = B64.encodeToString(("{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + kid + "\"}").getBytes(StandardCharsets.UTF_8))
            + '.' + B64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(body.getBytes(StandardCharsets.US_ASCII));
        return body + '.' + B64.encodeToString(signer.sign());
    }

    /** Claims of alice for the audience given, expiring that many seconds from now. */
    private static String claims(String audience, long expiresIn) {
        // iat and exp are whole seconds since the epoch, so a negative expiresIn, such as -300,
        // gives a token that expired five minutes ago; the audience is inserted as raw JSON and
        // may be a string or an array.
        long now = System.currentTimeMillis() / 1000;
        return "{\"iss\":\"https://issuer.example\",\"aud\":" + audience + ",\"sub\":\"alice\",\"iat\":" + now
            + ",\"exp\":" + (now + expiresIn) + ",\"scope\":\"hr.employees hr.admin oracle.dbtools.sdw.admin\"}";
    }

    private static AuthenticationResult authenticate(String token) {
        // The lambda serves as the callback handler, setting "Bearer" plus the token on each
        // HeaderCallback and leaving every other callback untouched.
        return authenticator.authenticate(callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof HeaderCallback) {
                    ((HeaderCallback) callback).setValue("Bearer " + token);
                }
            }
        });
    }

    @Test
    void tokenSignedWithAKeyOfTheSetIsAcceptedWithItsPermittedScopes() throws Exception {
        AuthenticationResult result = authenticate(jwt(keys.getPrivate(), "k1", claims("[\"other\",\"hr-api\"]", 300)));
        assertTrue(result.isValid(), result.toString());
        assertEquals("alice", result.getName());
        assertEquals(Set.of("hr.employees"), ((ScopeBasedPrincipal) result.principal()).scopes());
    }

    @Test
    void expiredTokenOrTokenForAnotherAudienceIsRefusedWithAChallenge() throws Exception {
        AuthenticationResult expired = authenticate(jwt(keys.getPrivate(), "k1", claims("\"hr-api\"", -300)));
        // An expired token is invalid rather than unknown and carries exactly one challenge for
        // the response.
        assertTrue(expired.isInvalid(), expired.toString());
        assertEquals(1, expired.challenges().size());
        assertTrue(authenticate(jwt(keys.getPrivate(), "k1", claims("\"payroll-api\"", 300))).isInvalid());
    }

    @Test
    void tokenNotSignedWithAKeyOfTheSetIsLeftToOtherAuthenticators() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // A signature from a foreign key, an unknown kid and text that is not a JWT all give
        // unknown rather than invalid, so authentication can fall through to another
        // authenticator.
        assertTrue(authenticate(jwt(generator.generateKeyPair().getPrivate(), "k1", claims("\"hr-api\"", 300))).isUnknown());
        assertTrue(authenticate(jwt(keys.getPrivate(), "k2", claims("\"hr-api\"", 300))).isUnknown());
        assertTrue(authenticate("not.a.jwt").isUnknown());
    }
}
