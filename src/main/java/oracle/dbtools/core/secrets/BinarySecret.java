package oracle.dbtools.core.secrets;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * A secret held as bytes, such as key material, that is only decrypted while a mapper uses it
 * and can be erased with {@link #close()}.
 */
public interface BinarySecret extends AutoCloseable {

	/**
	 * Uses the plain text of a secret that is protected by a password.
	 */
	interface ProtectedMapper<T> {
		/**
		 * @param plainText the secret; erased when the mapper returns
		 * @param password  the password, or null when there is none
		 */
		T apply(byte[] plainText, char[] password);
	}

	/**
	 * Uses the plain text of a secret.
	 */
	interface Mapper<T> {
		/**
		 * @param plainText the secret; erased when the mapper returns
		 */
		T apply(byte[] plainText) throws Exception;
	}

	/**
	 * The secret without a value.
	 */
	static BinarySecret none() {
		// isPresent is false for it, and mapOrElse calls the action.
		return BinarySecretImpl.none();
	}

	/**
	 * Overwrites the bytes with zeros; null is ignored.
	 */
	static void erase(byte[] bytes) {
		// Zeroing in place shortens the time plain text stays in memory; the caller's array itself
		// changes, and an empty array is left as is.
		if (bytes != null) {
			Arrays.fill(bytes, (byte) 0);
		}
	}

	/**
	 * True when the secret has a value that is not erased.
	 */
	boolean isPresent();

	/**
	 * Hands the plain text and the password to the mapper; null without a value.
	 *
	 * @throws SecretErasedException when the secret was erased
	 */
	<T> T map(ProtectedMapper<T> mapper, TextSecret password);

	/**
	 * Hands the plain text to the mapper, or calls the action when there is no value; their
	 * exceptions are thrown as {@link SecretException}.
	 */
	<T> T mapOrElse(Mapper<T> mapper, Callable<T> action);

	/**
	 * Erases the secret.
	 */
	@Override
	void close();
}
