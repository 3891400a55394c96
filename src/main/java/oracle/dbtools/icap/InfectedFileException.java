package oracle.dbtools.icap;

/**
 * The ICAP server found a threat in scanned content.
 */
public class InfectedFileException extends RuntimeException {

	/**
	 * When the threat is null, the message reads "Infected: null".
	 */
	public InfectedFileException(String threat) {
		super("Infected: " + threat);
		this.threat = threat;
	}

	/**
	 * @return the name of the threat the server reported
	 */
	public String threat() {
		return threat;
	}

	private final String threat;
	private static final long serialVersionUID = 1L;
}
