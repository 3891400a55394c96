package oracle.dbtools.raptor.utils.oerr;

/**
 * No explanation of an error is known.
 */
public class OerrException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message names the missing input or the key that was looked up.
	 */
	public OerrException(String message) {
		super(message);
	}
}
