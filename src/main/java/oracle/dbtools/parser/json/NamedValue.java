package oracle.dbtools.parser.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON value with the member name it stands under. Scalars keep their JSON text in atomic
 * (strings with their quotes); objects and arrays list their values in composite. Names keep
 * their quotes too, as in child("\"uri\"").
 */
public class NamedValue implements Jsonable {
	/**
	 * Member name in quotes; null for array elements and the root.
	 */
	public String name;
	/**
	 * JSON text of a scalar: "text" in quotes, a number, true, false or null.
	 */
	public String atomic;
	/**
	 * Members of an object or elements of an array; null for scalars.
	 */
	public List<NamedValue> composite;
	/**
	 * Whether composite holds array elements rather than object members.
	 */
	public boolean isArray;

	/**
	 * The member under the quoted name, or null.
	 */
	public NamedValue child(String quotedName) {
		if (composite == null) {
			return null;
		}
		for (NamedValue v : composite) {
			if (quotedName.equals(v.name)) {
				return v;
			}
		}
		return null;
	}

	public NamedValue firstChild() {
		return composite == null || composite.isEmpty() ? null : composite.get(0);
	}

	/**
	 * Reads a JSON text.
	 *
	 * @throws IllegalArgumentException when the text is not JSON
	 */
	public static NamedValue parse(String json) {
		// A one-element array lets the helpers share and advance one read position.
		int[] pos = { 0 };
		NamedValue ret = value(json, pos);
		skip(json, pos);
		// Text after the first value is rejected, so "1 2" throws at position 2.
		if (pos[0] != json.length()) {
			throw new IllegalArgumentException("JSON text continues at " + pos[0]);
		}
		return ret;
	}

	private static void skip(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) {
			pos[0]++;
		}
	}

	private static NamedValue value(String s, int[] pos) {
		skip(s, pos);
		if (s.length() <= pos[0]) {
			throw new IllegalArgumentException("JSON text ends early");
		}
		NamedValue ret = new NamedValue();
		char c = s.charAt(pos[0]);
		if (c == '{' || c == '[') {
			char close = c == '{' ? '}' : ']';
			ret.isArray = c == '[';
			ret.composite = new ArrayList<NamedValue>();
			pos[0]++;
			skip(s, pos);
			// An empty object or array gets an empty composite rather than null, so toJson writes
			// {} or [] back.
			if (pos[0] < s.length() && s.charAt(pos[0]) == close) {
				pos[0]++;
				return ret;
			}
			while (true) {
				String name = null;
				if (!ret.isArray) {
					skip(s, pos);
					name = string(s, pos);
					skip(s, pos);
					expect(s, pos, ':');
				}
				NamedValue v = value(s, pos);
				// Array elements keep a null name, which toJson relies on to skip names inside
				// arrays.
				v.name = name;
				ret.composite.add(v);
				skip(s, pos);
				if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
					pos[0]++;
					continue;
				}
				expect(s, pos, close);
				return ret;
			}
		}
		if (c == '"') {
			ret.atomic = string(s, pos);
			return ret;
		}
		int start = pos[0];
		// An unquoted scalar runs up to the next ',', '}', ']' or whitespace, and its text is kept
		// as written without checks.
		while (pos[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos[0])) < 0) {
			pos[0]++;
		}
		ret.atomic = s.substring(start, pos[0]);
		return ret;
	}

	/**
	 * A string literal at pos, with its quotes and escapes as written.
	 */
	private static String string(String s, int[] pos) {
		int start = pos[0];
		expect(s, pos, '"');
		while (pos[0] < s.length() && s.charAt(pos[0]) != '"') {
			// A backslash also skips the following character, so the \" inside "a\"b" does not end
			// the string.
			if (s.charAt(pos[0]) == '\\') {
				pos[0]++;
			}
			pos[0]++;
		}
		expect(s, pos, '"');
		// The result keeps both quotes, as atomic and name expect.
		return s.substring(start, pos[0]);
	}

	private static void expect(String s, int[] pos, char c) {
		if (s.length() <= pos[0] || s.charAt(pos[0]) != c) {
			throw new IllegalArgumentException("'" + c + "' expected at " + pos[0]);
		}
		pos[0]++;
	}

	@Override
	public String toJson() {
		// A scalar is written back exactly as it was read.
		if (composite == null) {
			return atomic;
		}
		StringBuilder sb = new StringBuilder(isArray ? "[" : "{");
		for (int i = 0; i < composite.size(); i++) {
			if (0 < i) {
				sb.append(',');
			}
			NamedValue v = composite.get(i);
			if (!isArray) {
				// Names still carry their quotes, so they are written without adding any.
				sb.append(v.name).append(':');
			}
			sb.append(v.toJson());
		}
		return sb.append(isArray ? "]" : "}").toString();
	}

	@Override
	public String toString() {
		return toJson();
	}
}
