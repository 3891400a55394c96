package oracle.dbtools.core.secrets;

/**
 * Using a secret failed.
 */
public class SecretException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	protected SecretException(String message) {
		super(message);
	}

	protected SecretException(Throwable cause) {
		super(cause);
	}

	/**
	 * The exception as a SecretException: itself when it is one, else wrapped.
	 */
	static SecretException of(Exception e) {
		// Unchecked wrapping lets mapper exceptions leave mapOrElse; an existing SecretException
		// is not wrapped twice.
		return e instanceof SecretException ? (SecretException) e : new SecretException(e);
	}
}
