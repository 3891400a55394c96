package oracle.dbtools.restsql.util;

import java.io.BufferedReader;
import java.io.StringReader;

/**
 * Helpers for text given with a request.
 */
public abstract class StringUtil {

	private StringUtil() {
	}

	/**
	 * @param text the text, null reads as empty
	 * @return a reader of the text
	 */
	public static BufferedReader toBufferedReader(String text) {
		// A null text gives a reader that is at end of input at once.
		return new BufferedReader(new StringReader(text == null ? "" : text));
	}
}
