package oracle.dbtools.app;

/**
 * A finding of a code scan: the rule broken and where.
 */
public class Issue implements Comparable<Issue> {
	/**
	 * The rule's code, such as G-2180.
	 */
	public final String code;
	public final String message;
	/**
	 * Token span [from,to) and character span [begin,end) of the offending code.
	 */
	public final int from;
	public final int to;
	public final int begin;
	public final int end;
	/**
	 * 1-based line of begin.
	 */
	public final int line;
	/**
	 * The offending code.
	 */
	public final String text;

	public Issue(String code, String message, int from, int to, int begin, int end, int line, String text) {
		this.code = code;
		this.message = message;
		this.from = from;
		this.to = to;
		this.begin = begin;
		this.end = end;
		this.line = line;
		this.text = text;
	}

	/**
	 * By position, then by code.
	 */
	@Override
	public int compareTo(Issue o) {
		// Issues are ordered by begin. At the same begin the shorter span comes first, and then
		// the issues are ordered by code.
		if (begin != o.begin) {
			return begin - o.begin;
		}
		if (end != o.end) {
			return end - o.end;
		}
		return code.compareTo(o.code);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality follows compareTo, so two issues with the same span and code are equal even if
		// their messages or text differ.
		return obj instanceof Issue && compareTo((Issue) obj) == 0;
	}

	@Override
	public int hashCode() {
		// The hash uses only begin and code. Issues equal by compareTo share both, so the hash
		// agrees with equals.
		return begin * 31 + code.hashCode();
	}

	@Override
	public String toString() {
		return "line " + line + ": " + code + ": " + message + "  [" + text + "]";
	}
}
