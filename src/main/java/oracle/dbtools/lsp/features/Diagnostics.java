package oracle.dbtools.lsp.features;

import oracle.dbtools.parser.json.Jsonable;
import oracle.dbtools.parser.json.Util;

/**
 * A problem reported for a range; severity 1 is an error, 2 a warning, 3 information.
 */
public class Diagnostics implements Jsonable {
	public final Range range;
	public final String message;
	public final int severity;
	/**
	 * The rule or check that found the problem; null for none.
	 */
	public final String code;

	public Diagnostics(Range range, String message) {
		// Defaults to severity 1 (error) and no code.
		this(range, message, 1, null);
	}

	public Diagnostics(Range range, String message, int severity, String code) {
		this.range = range;
		this.message = message;
		this.severity = severity;
		this.code = code;
	}

	@Override
	public String toJson() {
		// "code" is left out of the JSON when it is null. "source" is always "sql".
		return "{\"range\":" + range.toJson() + ",\"severity\":" + severity + (code == null ? "" : ",\"code\":\"" + Util.sugarcoatText(code) + "\"")
				+ ",\"source\":\"sql\",\"message\":\"" + Util.sugarcoatText(message) + "\"}";
	}
}
