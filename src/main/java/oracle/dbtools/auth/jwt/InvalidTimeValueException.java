package oracle.dbtools.auth.jwt;

/**
 * Signals that the time claims of a JSON Web Token ({@code iat}, {@code nbf}, {@code exp}) are
 * missing, malformed, or put the present time outside the token's life.
 */
public class InvalidTimeValueException extends Exception {

    public InvalidTimeValueException(final String message) {
        super(message);
    }

    public InvalidTimeValueException(final Throwable cause) {
        super(cause);
    }

    /**
     * Exceptions are serializable; a fixed id keeps the serialized form readable across builds of
     * this class.
     */
    private static final long serialVersionUID = 1L;
}
