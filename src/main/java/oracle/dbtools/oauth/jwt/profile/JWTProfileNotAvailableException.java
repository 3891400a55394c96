package oracle.dbtools.oauth.jwt.profile;

/**
 * This exception is thrown when a {@link JWTProfileLoader} fails to load a {@link JWTProfile}.
 */
public class JWTProfileNotAvailableException extends Exception {
	/**
	 * A fixed serialVersionUID keeps the serialized form stable across recompiles.
	 */
	private static final long serialVersionUID = -2426667629058103944L;
}
