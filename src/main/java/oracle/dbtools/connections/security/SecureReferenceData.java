package oracle.dbtools.connections.security;

/**
 * A secret value of a connection reference, in the encrypted form a {@link ReferenceWorker} made.
 */
public class SecureReferenceData<T> {

	private final T value;

	private SecureReferenceData(T value) {
		this.value = value;
	}

	/**
	 * The encrypted credential, or null when there is none.
	 */
	public static SecureReferenceData<char[]> buildCredentialReference(char[] encrypted) {
		// A null encrypted value gives no object at all, so callers must check the result for
		// null.
		return encrypted == null ? null : new SecureReferenceData<char[]>(encrypted);
	}

	public T getValue() {
		return value;
	}
}
