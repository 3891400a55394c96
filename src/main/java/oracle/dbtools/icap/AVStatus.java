package oracle.dbtools.icap;

/**
 * The outcome of one scan: the content is clean, infected, or the ICAP server could not be used.
 */
public enum AVStatus {
	/**
	 * ICAPScan hands back the content only for CLEAN. INFECTED and UNAVAILABLE become exceptions.
	 */
	CLEAN, INFECTED, UNAVAILABLE
}
