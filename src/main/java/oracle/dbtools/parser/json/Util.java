package oracle.dbtools.parser.json;

import oracle.dbtools.crest.util.string.StringUtilities;
import oracle.dbtools.json.JSONEncoder;

/**
 * JSON string escaping.
 */
public class Util {

	/**
	 * The text of a JSON string literal: the surrounding quotes are removed and escapes
	 * resolved, so "a\nb" in quotes gives a, a line break and b. Text without quotes is
	 * unescaped as it is.
	 */
	public static String cleanText(String literal) {
		if (literal == null) {
			return null;
		}
		String s = literal;
		// Quotes are stripped only when both ends carry one. A lone quote is shorter than two
		// characters, so it is kept and decoded as it stands.
		if (2 <= s.length() && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
			s = s.substring(1, s.length() - 1);
		}
		return StringUtilities.decodeAttributeValueJSON(s);
	}

	/**
	 * Escapes text for a JSON string literal, without adding the quotes.
	 */
	public static String sugarcoatText(String text) {
		// A null input stays null rather than becoming an empty literal.
		return text == null ? null : JSONEncoder.encode(text).toString();
	}
}
