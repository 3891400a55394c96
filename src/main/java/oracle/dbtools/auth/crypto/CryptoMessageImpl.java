/*
 * Holds a sealed text together with the pairs it carries: payload() hands back the stored pairs,
 * and toString() gives the sealed text for sending.
 */
package oracle.dbtools.auth.crypto;

import oracle.dbtools.common.util.MultiAssociativeArray;

/**
 * A sealed {@link CryptoMessage}: its pairs and its sealed text.
 */
class CryptoMessageImpl implements CryptoMessage {

    CryptoMessageImpl(final String ciphertext, final MultiAssociativeArray<String, String> values) {
        this.ciphertext = ciphertext;
        this.values = values;
    }

    @Override
    public MultiAssociativeArray<String, String> payload() {
        return values;
    }

    @Override
    public String toString() {
        // String conversion yields the sealed text, not a readable form of the pairs.
        return ciphertext;
    }

    private final String ciphertext;
    private final MultiAssociativeArray<String, String> values;
}
