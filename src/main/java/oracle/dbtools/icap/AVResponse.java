package oracle.dbtools.icap;

/**
 * The answer of an ICAP server to one scan.
 */
public interface AVResponse {

	/**
	 * @return the outcome of the scan
	 */
	AVStatus getStatus();

	/**
	 * @return the name of the threat found, or null when the content is not infected
	 */
	String getThreat();

	/**
	 * @return why the server could not be used, or null when the scan completed
	 */
	Throwable getException();
}
