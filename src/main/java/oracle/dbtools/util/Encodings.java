package oracle.dbtools.util;

import java.nio.charset.Charset;

/**
 * Character encodings known to this Java runtime.
 */
public class Encodings {

	/**
	 * The canonical names of all available charsets, without their aliases, in sorted order.
	 */
	public static String[] getEncodingsWithoutAlias() {
		// availableCharsets() is a sorted map keyed by canonical name, so the keys come out
		// alias-free and in case-insensitive order.
		return Charset.availableCharsets().keySet().toArray(new String[0]);
	}
}
