/*
 * Creates CryptoMessage builders and decodes ciphertext strings of the form base64 payload, "~",
 * base64 HMAC. decode splits the text and checks the HMAC over the payload bytes before decrypting
 * with CryptoProvider. It then reads string key/value pairs with the shared serializer into a
 * CryptoMessageImpl. builder passes the same serializer, encrypt flag and provider to
 * CryptoMessageBuilder.
 */
package oracle.dbtools.auth.crypto;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;

import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.common.util.MultiAssociativeArrays;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Creates {@link CryptoMessage} objects and converts ciphertexts to CryptoMessages.
 */
@Provides
public class CryptoMessagesProvider implements CryptoMessages {

    private final CryptoProvider crypto;
    private final boolean encrypt;
    private final Log log;
    private final MultiAssociativeArrays.Serializer<String, String> serializer = MultiAssociativeArrays.stringSerializer();

    public CryptoMessagesProvider(Log log, CryptoKeys keys) {
        this(log, new CryptoProvider(keys));
    }

    @Inject
    CryptoMessagesProvider(Log log, CryptoProvider crypto) {
        this.log = log;
        this.crypto = crypto;
        // encrypt is true in both constructors, so decode always decrypts the payload.
        this.encrypt = true;
    }

    @Override
    public CryptoMessage.Builder builder() {
        return new CryptoMessageBuilder(serializer, encrypt, crypto);
    }

    @Override
    public CryptoMessage.Builder builder(CryptoMessage existing) {
        CryptoMessage.Builder builder = builder();
        // The existing message's payload is copied into a fresh builder that uses this provider's
        // serializer and keys.
        builder.add(existing.payload());
        return builder;
    }

    @Override
    public CryptoMessage decode(String ciphertext) {
        // split drops trailing empty strings, so "abc~" gives one section and a second "~" gives
        // three; both cases return null.
        String[] sections = ciphertext.split("~");
        if (sections.length == 2) {
            byte[] payload = Base64.safeBase64ToByteArray(sections[0]);
            byte[] hmac = Base64.safeBase64ToByteArray(sections[1]);
            // The HMAC is checked over the still-encrypted bytes, so altered text never reaches
            // the cipher.
            if (crypto.verify(payload, hmac)) {
                try {
                    byte[] plaintext = encrypt ? crypto.decrypt(payload) : payload;
                    MultiAssociativeArray<String, String> values = serializer.read(new ByteArrayInputStream(plaintext));
                    return new CryptoMessageImpl(ciphertext, values);
                } catch (Throwable t) {
                    throw new CryptoMessageException(t);
                }
            } else {
                log.fine("failed to verify the ciphertext's hmac");
                return null;
            }
        } else {
            log.fine("ciphertext missing ~ delimiter, could not decode");
            return null;
        }
    }
}
