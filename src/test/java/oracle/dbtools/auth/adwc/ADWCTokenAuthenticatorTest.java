package oracle.dbtools.auth.adwc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Base64;
import java.util.Set;

import javax.security.auth.callback.Callback;

import oracle.dbtools.common.install.InstallConstants;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.dbtools.auth.AuthenticationResult;
import oracle.dbtools.auth.Authenticators;
import oracle.dbtools.auth.HeaderCallback;
import oracle.dbtools.common.app.ApplicationContext;
import oracle.dbtools.common.di.Services;
import oracle.dbtools.conf.ConfigurationContext;

/**
 * A bearer token of the cloud database service checked by the program's authenticators, the public key
 * given through the security.jwt.publicKey setting.
 */
class ADWCTokenAuthenticatorTest {

    private static final Instant NOW = Instant.parse("2026-01-01T00:00:00Z");
    private static KeyPair keys;
    private static KeyPair otherKeys;

    @TempDir
    static Path config;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        otherKeys = generator.generateKeyPair();
    }

    private static AuthenticationResult authenticate(String token) throws Exception {
        String publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        ConfigurationContext conf = ConfigurationContext.builder().using(config)
            .override("security.jwt.publicKey", publicKey).build();
        Services.Builder builder = ApplicationContext.using(ADWCTokenAuthenticatorTest.class.getClassLoader());
        conf.inject(builder);
        try (Services services = builder.set(Clock.class, Clock.fixed(NOW, ZoneOffset.UTC)).build()) {
            return services.acquire(Authenticators.class).authenticate(callbacks -> {
                for (Callback callback : callbacks) {
                    if (callback instanceof HeaderCallback && "Authorization".equals(((HeaderCallback) callback).getName())) {
                        ((HeaderCallback) callback).setValue("Bearer " + token);
                    }
                }
            });
        }
    }

    private static String token(PrivateKey key, long expiresIn) throws Exception {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String header = b64.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = "{\"sub\":\"scott\",\"roles\":[\"" + InstallConstants.ORDS_SQLDEV_ROLE + "\",{\"name\":\"dba\"}],\"exp\":"
            + (NOW.getEpochSecond() + expiresIn) + "}";
        String body = header + '.' + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(body.getBytes(StandardCharsets.US_ASCII));
        return body + '.' + b64.encodeToString(signer.sign());
    }

    @Test
    void signedTokenAuthenticatesItsSubjectWithItsRoles() throws Exception {
        AuthenticationResult result = authenticate(token(keys.getPrivate(), 300));
        assertTrue(result.isValid(), result.toString());
        assertEquals("scott", result.getName());
        assertEquals(Set.of(InstallConstants.ORDS_SQLDEV_ROLE, "dba"), result.roles());
    }

    @Test
    void expiredTokenIsRefusedWithAChallenge() throws Exception {
        AuthenticationResult result = authenticate(token(keys.getPrivate(), -1));
        assertTrue(result.isInvalid(), result.toString());
        assertEquals(1, result.challenges().size());
    }

    @Test
    void tokenSignedWithAnotherKeyIsNotAccepted() throws Exception {
        AuthenticationResult result = authenticate(token(otherKeys.getPrivate(), 300));
        assertTrue(result.isUnknown(), result.toString());
    }
}
