package oracle.dbtools.logging;

/**
 * Measures the time between start and a later reading.
 */
public class Timer {

	/**
	 * Starts at construction, so a reading taken without start() measures from creation.
	 */
	private long start = System.nanoTime();

	public void start() {
		start = System.nanoTime();
	}

	/**
	 * The elapsed time in seconds, for example "0.125".
	 */
	public String durationInSecs() {
		return String.valueOf((System.nanoTime() - start) / 1000000000.0d);
	}
}
