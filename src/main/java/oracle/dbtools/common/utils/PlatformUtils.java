package oracle.dbtools.common.utils;

import java.util.Locale;

/**
 * Facts about the operating system this program runs on.
 */
public class PlatformUtils {

	private PlatformUtils() {
	}

	public static boolean isWindows() {
		// A missing os.name property gives false, not an exception.
		return System.getProperty("os.name", "").toLowerCase(Locale.US).startsWith("windows");
	}
}
