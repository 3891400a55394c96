package oracle.dbtools.oauth.jwt;

/**
 * Thrown when no key is known to verify a JSON Web Token with.
 */
public class InvalidJWKStateException extends Exception {

	public InvalidJWKStateException(String message) {
		super(message);
	}

	/**
	 * Used when the key set text cannot be parsed, keeping the parser's failure as the cause.
	 */
	public InvalidJWKStateException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
