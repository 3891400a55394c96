package oracle.dbtools.oauth.jwt;

/**
 * Thrown for text that is not a well formed JSON Web Token, or one that is not supported.
 */
public class InvalidJWTException extends Exception {

	public InvalidJWTException(String message) {
		super(message);
	}

	/**
	 * Wraps a JSON reader or claim access failure from the verifier.
	 */
	public InvalidJWTException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 1L;
}
