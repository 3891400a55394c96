package oracle.dbtools.common.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Generates random identifiers that cannot be guessed, for tokens, session and request ids.
 */
public abstract class Identifiers {
    private Identifiers() {
        /* prevent instantiation */
    }

    /**
     * @return a new random identifier: 128 random bits as safe Base64 text (22 characters from
     *         {@code A-Z a-z 0-9 - _}).
     */
    public static String randomIdentifier() {
        // 16 bytes give 128 random bits; at 6 bits per Base64 character that takes 22 characters
        // (128 / 6 = 21.3, rounded up).
        final byte[] bytes = new byte[16];
        RNG.nextBytes(bytes);
        return Base64.byteArrayToSafeBase64(bytes);
    }

    /**
     * @return the shared cryptographically strong random number generator.
     */
    public static Random rng() {
        return RNG;
    }

    /**
     * One generator is shared by every caller of randomIdentifier and rng.
     */
    private static final SecureRandom RNG = new SecureRandom();
}
