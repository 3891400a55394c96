package oracle.dbtools.common.util;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes SHA-256 digests of text and streams.
 */
public abstract class Digests {
    private Digests() {
        /* prevent instantiation */
    }

    /**
     * @return a builder starting a new digest.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Accumulates the content to digest. A builder is not safe for use by several threads.
     */
    public static final class Builder {
        private Builder() {
            try {
                // Every Java platform must provide SHA-256, so this exception is not expected in
                // practice.
                digest = MessageDigest.getInstance(ALGORITHM);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * @return the digest of everything added so far; the builder starts afresh.
         */
        public byte[] build() {
            // digest() resets the MessageDigest. A second build with no new input gives the digest
            // of no content.
            return digest.digest();
        }

        /**
         * Adds the text, encoded as UTF-8, to the content digested.
         *
         * @return this builder
         */
        public Builder digest(final CharSequence text) {
            if (text != null) {
                // A null text adds nothing, so it digests the same as text with no characters.
                digest.update(Text.getBytes(text.toString()));
            }
            return this;
        }

        /**
         * @return a stream that reads the given one and adds every byte read to the content
         *         digested.
         */
        public InputStream stream(final InputStream in) {
            // The stream feeds the builder's own digest. Reads and digest(text) calls add content
            // in the order they happen, so build only after the stream has been read.
            return new DigestInputStream(in, digest);
        }

        private final MessageDigest digest;
    }

    private static final String ALGORITHM = "SHA-256";
}
