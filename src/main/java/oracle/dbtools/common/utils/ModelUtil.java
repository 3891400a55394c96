package oracle.dbtools.common.utils;

/**
 * Small checks on model values.
 */
public class ModelUtil {

	private ModelUtil() {
	}

	/**
	 * True for a string holding at least one character.
	 */
	public static boolean hasLength(String s) {
		// Whitespace counts as length, so " " gives true; null and "" give false.
		return s != null && s.length() > 0;
	}
}
