package oracle.dbtools.icap;

/**
 * The ICAP server could not be reached or did not answer as the protocol requires.
 */
public class ICAPUnavailableException extends RuntimeException {

	/**
	 * Unchecked, so connection code can throw it without declaring it. Scans catch it and report
	 * UNAVAILABLE.
	 */
	public ICAPUnavailableException(Throwable cause) {
		super(cause);
	}

	private static final long serialVersionUID = 1L;
}
