package oracle.dbtools.auth.jwt;

import jakarta.json.Json;
import jakarta.json.JsonException;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Verifies JSON Web Tokens in the compact serialization (RFC 7519) signed with the private key
 * matching a public key (RS256, RS384, RS512, ES256, ES384 or ES512, RFC 7518), and checks their
 * time claims against a clock.
 */
public final class JSONWebToken {

    private JSONWebToken(final Builder b) {
        this.allowedAge = b.allowedAge;
        // A null skew means none; the skew is kept to millisecond precision.
        this.allowedSkew = b.allowedSkew == null ? Duration.ZERO : Duration.ofMillis(b.allowedSkew.toMillis());
        // A fixed clock can be given instead, so the time checks run against a known present time.
        this.clock = b.clock == null ? Clock.systemUTC() : b.clock;
        this.log = b.log;
        // Already stripped of PEM armor and whitespace by the builder.
        this.publicKey = b.publicKeyB64;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Verifies a token and gives its claims.
     *
     * @param token the token.
     * @return the claims, null if the token is malformed or its signature is not right.
     * @throws InvalidTimeValueException if its time claims are missing or put the present time
     *                                   outside its life.
     */
    public JsonObject parse(final String token) throws InvalidTimeValueException {
        return parse(token, true);
    }

    /**
     * Gives the claims of a token.
     *
     * @param token  the token.
     * @param verify whether to verify the signature and time claims.
     * @return the claims, null if the token is malformed or (when verified) its signature is not
     *         right.
     * @throws InvalidTimeValueException if verified and its time claims are missing or put the
     *                                   present time outside its life.
     */
    public JsonObject parse(final String token, final boolean verify) throws InvalidTimeValueException {
        if (token == null) {
            return null;
        }
        // The limit of -1 keeps trailing empty parts, so "a.b." splits into three with an empty
        // signature rather than two.
        final String[] parts = token.trim().split("\\.", -1);
        if (parts.length != 3) {
            info("JSON Web Token is not made of three parts");
            return null;
        }
        final JsonObject header;
        final JsonObject payload;
        try {
            header = json(parts[0]);
            payload = json(parts[1]);
        } catch (final IllegalArgumentException | JsonException | ClassCastException e) {
            info("JSON Web Token is malformed: " + e.getMessage());
            return null;
        }
        // Unverified, the payload is given as is: signature, algorithm and time claims are not
        // looked at.
        if (!verify) {
            return payload;
        }
        // The signature is checked before the time claims, so a badly signed token gives null
        // rather than a time error.
        if (!verifySignature(header, parts)) {
            return null;
        }
        verifyTimes(payload);
        return payload;
    }

    private void info(final String message) {
        if (log != null) {
            log.info(message);
        }
    }

    private boolean verifySignature(final JsonObject header, final String[] parts) {
        final JsonValue alg = header.get("alg");
        // A missing or non-string alg gives null and is refused like any name not in ALGORITHMS.
        final String algorithm = alg instanceof JsonString ? ((JsonString) alg).getString() : null;
        final String jca = algorithm == null ? null : ALGORITHMS.get(algorithm);
        if (jca == null) {
            info("JSON Web Token algorithm is not supported: " + algorithm);
            return false;
        }
        if (publicKey == null) {
            info("No public key to verify the JSON Web Token with");
            return false;
        }
        try {
            // The MIME decoder skips characters outside the Base64 alphabet, such as line breaks.
            final byte[] encoded = Base64.getMimeDecoder().decode(publicKey);
            // The alg name fixes the key type; a key of the other type fails in generatePublic and
            // is caught below.
            final boolean ec = algorithm.startsWith("ES");
            final PublicKey key = KeyFactory.getInstance(ec ? "EC" : "RSA")
                    .generatePublic(new X509EncodedKeySpec(encoded));
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (ec) {
                signature = derSignature(signature, (ECPublicKey) key);
            }
            final Signature verifier = Signature.getInstance(jca);
            verifier.initVerify(key);
            // The signed input is the first two parts exactly as sent, joined by a dot, not
            // re-encoded JSON.
            verifier.update((parts[0] + '.' + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (verifier.verify(signature)) {
                return true;
            }
            info("JSON Web Token signature is not valid");
        } catch (final GeneralSecurityException | IllegalArgumentException | ClassCastException e) {
            info("JSON Web Token signature could not be verified: " + e.getMessage());
        }
        return false;
    }

    private void verifyTimes(final JsonObject payload) throws InvalidTimeValueException {
        final Instant now = clock.instant();
        final Instant exp = time(payload, "exp");
        final Instant nbf = time(payload, "nbf");
        final Instant iat = time(payload, "iat");
        if (exp == null) {
            throw new InvalidTimeValueException("JSON Web Token does not say when it expires");
        }
        // Expired once now reaches exp plus skew: with exp 1000 s and skew 30 s, 1029 passes and
        // 1030 fails.
        if (!now.isBefore(exp.plus(allowedSkew))) {
            throw new InvalidTimeValueException("JSON Web Token has expired");
        }
        // Refused only while now plus skew is before nbf: with nbf 1000 s and skew 30 s, tokens
        // are accepted from 970.
        if (nbf != null && now.plus(allowedSkew).isBefore(nbf)) {
            throw new InvalidTimeValueException("JSON Web Token presented too early");
        }
        if (iat != null) {
            if (now.plus(allowedSkew).isBefore(iat)) {
                throw new InvalidTimeValueException("JSON Web Token issued in the future");
            }
            // With iat 1000 s, age 300 s and skew 30 s, the token is accepted up to 1330 s.
            if (allowedAge != null && allowedAge.enabled()
                    && now.minus(allowedSkew).isAfter(iat.plusMillis(allowedAge.toMillis()))) {
                throw new InvalidTimeValueException("JSON Web Token was issued too long ago");
            }
        } else if (allowedAge != null && allowedAge.enabled()) {
            throw new InvalidTimeValueException("JSON Web Token does not say when it was issued");
        }
    }

    /**
     * JWS gives an EC signature as the two numbers R and S side by side; JCA wants them DER
     * encoded.
     */
    private static byte[] derSignature(final byte[] signature, final ECPublicKey key) throws GeneralSecurityException {
        // Bytes per number, rounded up: a 256-bit field gives 32, a 521-bit field gives 66.
        final int size = (key.getParams().getCurve().getField().getFieldSize() + 7) / 8;
        if (signature.length != size * 2) {
            throw new GeneralSecurityException("EC signature has the wrong length");
        }
        // Signum 1 reads the bytes as unsigned; toByteArray drops leading zeros and adds one when
        // the top bit is set, as DER needs for positive integers.
        final byte[] r = new BigInteger(1, Arrays.copyOfRange(signature, 0, size)).toByteArray();
        final byte[] s = new BigInteger(1, Arrays.copyOfRange(signature, size, size * 2)).toByteArray();
        // Each integer is preceded by a tag byte and a length byte.
        final int length = 2 + r.length + 2 + s.length;
        final byte[] der;
        int i;
        // DER short length form fits below 128; longer bodies, up to 138 bytes for 66-byte numbers
        // with sign bytes, need 0x81 and one length byte.
        if (length < 128) {
            der = new byte[2 + length];
            der[0] = 0x30;
            der[1] = (byte) length;
            i = 2;
        } else {
            der = new byte[3 + length];
            der[0] = 0x30;
            der[1] = (byte) 0x81;
            der[2] = (byte) length;
            i = 3;
        }
        der[i++] = 0x02;
        der[i++] = (byte) r.length;
        System.arraycopy(r, 0, der, i, r.length);
        i += r.length;
        der[i++] = 0x02;
        der[i++] = (byte) s.length;
        System.arraycopy(s, 0, der, i, s.length);
        return der;
    }

    private static JsonObject json(final String part) {
        final String text = new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
        try (JsonReader reader = Json.createReader(new StringReader(text))) {
            return reader.readObject();
        }
    }

    private static Instant time(final JsonObject payload, final String claim) throws InvalidTimeValueException {
        final JsonValue value = payload.get(claim);
        // An absent or JSON null claim counts as missing.
        if (value == null || value == JsonValue.NULL) {
            return null;
        }
        if (!(value instanceof JsonNumber)) {
            throw new InvalidTimeValueException("JSON Web Token claim " + claim + " is not a number");
        }
        // Any fraction of a second is dropped.
        final long seconds = ((JsonNumber) value).longValue();
        return Instant.ofEpochSecond(seconds);
    }

    /**
     * Builds a {@link JSONWebToken}.
     */
    public static final class Builder {
        private Builder() {
        }

        /**
         * How long after it was issued a token is accepted; tokens without an {@code iat} claim
         * are then refused.
         *
         * @param allowedAge the age, null for no limit.
         * @return this builder.
         */
        public Builder allowedAge(final TimeDuration allowedAge) {
            this.allowedAge = allowedAge;
            return this;
        }

        /**
         * How far the clocks of the issuer and of this machine may differ.
         *
         * @param allowedSkew the skew, null for none.
         * @return this builder.
         */
        public Builder allowedSkew(final TimeDuration allowedSkew) {
            this.allowedSkew = allowedSkew;
            return this;
        }

        public JSONWebToken build() {
            return new JSONWebToken(this);
        }

        public Builder clock(final Clock clock) {
            this.clock = clock;
            return this;
        }

        public Builder log(final Log log) {
            this.log = log;
            return this;
        }

        /**
         * The public key that tokens are verified with: the Base64 of its X.509 encoding (the
         * body of a PEM public key).
         *
         * @param publicKeyB64 the key.
         * @return this builder.
         */
        public Builder publicKeyB64(final String publicKeyB64) {
            // Accepts a whole PEM block or just its body; armor lines and all whitespace are
            // removed.
            this.publicKeyB64 = publicKeyB64 == null ? null
                    : publicKeyB64.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "")
                            .replaceAll("\\s", "");
            return this;
        }

        private TimeDuration allowedAge;
        private TimeDuration allowedSkew;
        private Clock clock;
        private Log log;
        private String publicKeyB64;
    }

    /**
     * Maps the JWS alg header to JCA signature names; an alg missing here is refused.
     */
    private static final Map<String, String> ALGORITHMS = Map.of(
            "RS256", "SHA256withRSA", "RS384", "SHA384withRSA", "RS512", "SHA512withRSA",
            "ES256", "SHA256withECDSA", "ES384", "SHA384withECDSA", "ES512", "SHA512withECDSA");

    private final TimeDuration allowedAge;
    private final Duration allowedSkew;
    private final Clock clock;
    private final Log log;
    private final String publicKey;
}
