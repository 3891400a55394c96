package oracle.dbtools.core.secrets;

/**
 * The secret was erased and cannot be used any more.
 */
public class SecretErasedException extends SecretException {

	private static final long serialVersionUID = 1L;

	/**
	 * A SecretException, so catching SecretException also covers use after erase.
	 */
	public SecretErasedException() {
		super("The secret is erased");
	}
}
