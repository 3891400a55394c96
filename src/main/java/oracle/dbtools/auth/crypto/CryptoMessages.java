package oracle.dbtools.auth.crypto;

/**
 * Seals and opens {@link CryptoMessage}s.
 */
public interface CryptoMessages {

    /**
     * Starts a message.
     *
     * @return the {@link CryptoMessage.Builder}.
     */
    CryptoMessage.Builder builder();

    /**
     * Starts a message holding the pairs of another.
     *
     * @param existing the other message.
     * @return the {@link CryptoMessage.Builder}.
     */
    CryptoMessage.Builder builder(CryptoMessage existing);

    /**
     * Opens a sealed message.
     *
     * @param ciphertext the sealed text.
     * @return the message, null if the text was not sealed with these keys or was altered.
     * @throws CryptoMessageException if the text passes the HMAC check but can't be decrypted.
     */
    CryptoMessage decode(String ciphertext);
}
