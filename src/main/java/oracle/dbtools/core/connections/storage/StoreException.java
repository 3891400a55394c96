package oracle.dbtools.core.connections.storage;

import java.io.IOException;

/**
 * The connection store cannot be read or written.
 */
public class StoreException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * A subclass of IOException, so callers catching IOException also get store failures.
	 */
	public StoreException(String message) {
		super(message);
	}

	public StoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
