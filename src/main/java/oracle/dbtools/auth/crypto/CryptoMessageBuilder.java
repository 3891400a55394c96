/*
 * Collects key value pairs and, on build, serializes them and encrypts the bytes when the encrypt
 * flag is set. It then takes an HMAC of the bytes that end up in the text and joins both as
 * URL-safe Base64 around a tilde. The built message keeps the unsealed payload next to the sealed
 * text.
 */
package oracle.dbtools.auth.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;

/**
 * Seals a {@link CryptoMessage}: the serialized pairs are encrypted (when asked), an HMAC is
 * taken of the result, and the text is {@code BASE64(payload)~BASE64(hmac)}, as
 * {@link CryptoMessagesProvider#decode(String)} reads it.
 */
class CryptoMessageBuilder implements CryptoMessage.Builder {

    CryptoMessageBuilder(final MultiAssociativeArrays.Serializer<String, String> serializer, final boolean encrypt,
            final CryptoProvider crypto) {
        this.serializer = serializer;
        this.encrypt = encrypt;
        this.crypto = crypto;
    }

    @Override
    public CryptoMessage.Builder add(final MultiAssociativeArray<String, String> values) {
        this.values.add(values);
        return this;
    }

    @Override
    public CryptoMessage.Builder add(final String key, final String value) {
        this.values.add(key, value);
        return this;
    }

    @Override
    public CryptoMessage build() {
        final MultiAssociativeArray<String, String> payload = values.build();
        final ByteArrayOutputStream plaintext = new ByteArrayOutputStream();
        try {
            serializer.write(payload, plaintext);
        } catch (final IOException e) {
            // A serializer failure is reported as a CryptoMessageException.
            throw new CryptoMessageException(e);
        }
        final byte[] sealed = encrypt ? crypto.encrypt(plaintext.toByteArray()) : plaintext.toByteArray();
        // The HMAC covers the ciphertext when encrypting, else the plain serialized pairs, so it
        // is taken over exactly the bytes in the text's first part.
        final byte[] hmac = crypto.mac(sealed);
        final String ciphertext = Base64.byteArrayToSafeBase64(sealed) + SEPARATOR
                + Base64.byteArrayToSafeBase64(hmac);
        return new CryptoMessageImpl(ciphertext, payload);
    }

    private static final char SEPARATOR = '~';

    private final CryptoProvider crypto;
    private final boolean encrypt;
    private final MultiAssociativeArrays.Serializer<String, String> serializer;
    private final MultiAssociativeArrays.Builder<String, String> values = MultiAssociativeArrays.builder();
}
