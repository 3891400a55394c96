package oracle.dbtools.auth.crypto;

import oracle.dbtools.common.util.MultiAssociativeArray;

/**
 * A message of key value pairs sealed so that only the holder of the {@link CryptoKeys} can read
 * (it is encrypted) or forge (it carries an HMAC) it. {@link #toString()} gives the sealed text,
 * which {@link CryptoMessages#decode(String)} opens again.
 */
public interface CryptoMessage {

    /**
     * The pairs of the message.
     *
     * @return the pairs.
     */
    MultiAssociativeArray<String, String> payload();

    /**
     * The sealed text of the message.
     *
     * @return the text.
     */
    @Override
    String toString();

    /**
     * Builds a {@link CryptoMessage}.
     */
    interface Builder {
        /**
         * Adds the pairs of another payload.
         *
         * @param values the pairs.
         * @return this builder.
         */
        Builder add(MultiAssociativeArray<String, String> values);

        /**
         * Adds a pair; a key may be added more than once.
         *
         * @param key   the key.
         * @param value the value.
         * @return this builder.
         */
        Builder add(String key, String value);

        /**
         * Seals the message.
         *
         * @return the {@link CryptoMessage}.
         */
        CryptoMessage build();
    }
}
