package oracle.dbtools.connections.security;

import oracle.dbtools.connections.ReferencePair;

/**
 * A secret value of a connection reference, kept encrypted.
 */
public class SecureReferencePair<T> extends ReferencePair<SecureReferenceData<T>> {

	/**
	 * Private, so every pair is made through createSecureReference and never holds null data.
	 */
	private SecureReferencePair(String key, SecureReferenceData<T> data) {
		super(key, data);
	}

	/**
	 * The pair, or null when there is no encrypted value, so that a secret that could not be
	 * encrypted is never saved.
	 */
	public static <T> SecureReferencePair<T> createSecureReference(String key, SecureReferenceData<T> data) {
		return data == null ? null : new SecureReferencePair<T>(key, data);
	}
}
