package oracle.dbtools.auth.crypto;

/**
 * Signals that a {@link CryptoMessage} could not be sealed or opened.
 */
public class CryptoMessageException extends RuntimeException {

    /**
     * Unchecked, so callers that seal or open messages need not declare it.
     */
    public CryptoMessageException(final Throwable cause) {
        super(cause);
    }

    private static final long serialVersionUID = 1L;
}
