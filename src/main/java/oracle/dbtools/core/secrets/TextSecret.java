package oracle.dbtools.core.secrets;

import java.util.concurrent.Callable;

/**
 * A secret held as characters, such as a password.
 */
public interface TextSecret {

	/**
	 * Uses the plain text of the secret.
	 */
	interface Mapper<T> {
		/**
		 * @param plainText the secret; erased when the mapper returns
		 */
		T apply(char[] plainText) throws Exception;
	}

	/**
	 * Hands the plain text to the mapper, or calls the action when there is no value; their
	 * exceptions are thrown as {@link SecretException}.
	 */
	<T> T mapOrElse(Mapper<T> mapper, Callable<T> action);
}
