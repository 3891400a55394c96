/*
 * Records text replacements over half-open character intervals of an input string, keyed by a long
 * built with Service.lPair and split again with lX and lY. The ParseNode variants turn a node's
 * token range into character offsets through the Parsed target's token list, so they need the
 * Parsed constructor. toString prints each replaced span next to its replacement, transformInput
 * splices the replacements in, and origOffset maps a position in the spliced text back to the
 * input. Both walk the entries in key order and expect no overlaps, which put enforces.
 */
package oracle.dbtools.parser;

import java.util.TreeMap;

import oracle.arbori.util.Service;

public class Substitutions {
	private final String input;
	private Parsed target;

	public String getInput() {
		return this.input;
	}

	public Substitutions(final String input) {
		this.input = input;
	}

	public Substitutions(final Parsed target) {
		this.target = target;
		this.input = target.getInput();
	}

	protected TreeMap<Long, String> substitutions = new TreeMap<Long, String>();

	/**
	 * Intervals are half-open [X,Y). Re-putting the exact same interval overwrites it. An existing
	 * interval that starts or ends inside [X,Y), or that encloses it, is rejected.
	 */
	public void put(final int X, final int Y, final String replacement) {
		for (final long l : this.substitutions.keySet()) {
			if (X == Service.lX(l) && Service.lY(l) == Y) {
				continue;
			}
			// The clauses reject existing intervals starting inside, ending inside or enclosing
			// [X,Y). Example: with [2,5) stored, put(4,8) fails, while put(5,8) only touches it
			// and is accepted.
			if (X <= Service.lX(l) && Service.lX(l) < Y || X < Service.lY(l) && Service.lY(l) <= Y
					|| Service.lX(l) < Y && X < Service.lY(l)) {
				throw new AssertionError("[" + Service.lX(l) + "," + Service.lY(l) + ") overlaps with [" + X + "," + Y + ")");
			}
		}
		this.substitutions.put(Service.lPair(X, Y), replacement);
	}

	public String get(final int X, final int Y) {
		return this.substitutions.get(Service.lPair(X, Y));
	}

	public void replace(final int X, final int Y, final String replacement) {
		put(X, Y, replacement);
	}

	public String get(final ParseNode node) {
		if (this.target == null) {
			throw new AssertionError("target == null");
		}
		return get(this.target.getSrc().get(node.from).begin, this.target.getSrc().get(node.to - 1).end);
	}

	public void put(final ParseNode node, final String replacement, final String annotation) {
		if (this.target == null) {
			throw new AssertionError("target == null");
		}
		// The node spans from the begin of token node.from to the end of token node.to - 1.
		final String was = this.input.substring(this.target.getSrc().get(node.from).begin,
				this.target.getSrc().get(node.to - 1).end);
		String comment = ("");
		if (annotation != null && !"".equals(annotation)) {
			comment = ("/* " + annotation + was + " */");
		}
		put(this.target.getSrc().get(node.from).begin, this.target.getSrc().get(node.to - 1).end,
				replacement + comment);
	}

	public void put(final ParseNode node, final String replacement) {
		put(node, replacement, "");
	}

	public void putWcomment(final ParseNode node, final String replacement) {
		put(node, replacement, "was:");
	}

	public void delete(final ParseNode node) {
		put(node, "", "");
	}

	public void deleteWcomment(final ParseNode node) {
		put(node, "", "deleted: ");
	}

	public void append(final ParseNode node, final String appendix) {
		put(node, "/*added:*/" + appendix);
	}

	public void replace(final ParseNode node, final String replacement) {
		put(node, replacement);
	}

	@Override
	public String toString() {
		final StringBuilder ret = new StringBuilder();
		int lastPos = 0;

		// Each replaced span is shown as the original text and the new text between "---" markers,
		// with untouched text copied in between.
		for (final long key : this.substitutions.keySet()) {
			final int begin = Service.lX(key);
			final int end = Service.lY(key);

			/**
			 * reproduce unchanged input verbatim
			 */
			if (lastPos < begin) {
				ret.append(this.input.substring(lastPos, begin));
			}

			/**
			 * mark start of replaced section
			 */
			ret.append("\n---\n");

			/**
			 * print legacy
			 */
			ret.append(this.input.substring(begin, end));

			/**
			 * separate legacy from substitution
			 */
			ret.append("\n--->>>\n");
			/**
			 * print substitution
			 */

			ret.append(this.substitutions.get(key));
			ret.append("\n---\n");

			lastPos = end;
		}

		ret.append(this.input.substring(lastPos));

		return ret.toString();
	}

	public String transformInput() {
		final StringBuilder ret = new StringBuilder();
		int lastPos = 0;

		for (final long key : this.substitutions.keySet()) {
			final int begin = Service.lX(key);
			final int end = Service.lY(key);

			/**
			 * reproduce unchanged input verbatim
			 */
			if (lastPos < begin) {
				ret.append(this.input.substring(lastPos, begin));
			}

			// Only the replacement is written; the original span from begin to end is skipped.
			ret.append(this.substitutions.get(key));

			lastPos = end;
		}

		ret.append(this.input.substring(lastPos));

		return ret.toString();
	}

	@Override
	public boolean equals(final Object obj) {
		// The argument is cast directly, and equality needs the same keys with equal replacement
		// strings on both sides.
		final Substitutions cmp = (Substitutions) obj;

		for (final Long key : this.substitutions.keySet()) {
			final String match = cmp.substitutions.get(key);
			if (match == null) {
				return false;
			}
			if (!match.equals(this.substitutions.get(key))) {
				return false;
			}
		}

		for (final Long key : cmp.substitutions.keySet()) {
			final String match = this.substitutions.get(key);
			if (match == null) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks the same way as equals but returns a description of the first difference found, or
	 * "=" when none.
	 */
	public String diff(final Object obj) {
		final Substitutions cmp = (Substitutions) obj;

		for (final Long key : this.substitutions.keySet()) {
			final String match = cmp.substitutions.get(key);
			if (match == null) {
				return ("no match for " + Service.lX(key) + "," + Service.lY(key) + " `" + this.substitutions.get(key) + "`");
			}
			if (!match.equals(this.substitutions.get(key))) {
				return (Service.lX(key) + "," + Service.lY(key) + " `" + this.substitutions.get(key) + "` != `" + match + "`");
			}
		}

		for (final Long key : cmp.substitutions.keySet()) {
			final String match = this.substitutions.get(key);
			if (match == null) {
				return ("no match for " + Service.lX(key) + "," + Service.lY(key) + " `" + cmp.substitutions.get(key) + "`");
			}
		}

		return ("=");
	}

	public String[] lines() {
		final String ret[] = new String[this.substitutions.size()];
		int pos = -1;
		for (final long key : this.substitutions.keySet()) {
			pos += 1;
			ret[pos] = (Service.lX(key) + "," + Service.lY(key) + " `" + this.substitutions.get(key) + "`");
		}
		return ret;
	}

	/**
	 * diff collects the length change of the replacements already passed. With main's data,
	 * position 10 passes [1,2)→"[1,2)" (diff 1-5 = -4) and stops before 11, giving 6. Position 3
	 * falls inside that replacement and maps to its start, 1.
	 */
	public int origOffset(final int pos) {
		int diff = 0;
		for (final long key : this.substitutions.keySet()) {
			final int begin = Service.lX(key);
			final int end = Service.lY(key);
			if (pos + diff <= begin) {
				break;
			}
			/**
			 * translated code is of size :
			 */
			final int len = this.substitutions.get(key).length();

			if (begin - diff <= pos && pos < (begin - diff) + len) {
				final int x = (pos - (begin - diff));
				diff -= x;
				break;
			}

			diff += (end - begin) - len;
		}
		return pos + diff;
	}

	/**
	 * A plain recursion on suffixes with no table, so shared sub-pairs are recomputed and time
	 * grows fast with length, which main prints in milliseconds. The early returns give 1 when
	 * deleting one character makes the strings equal.
	 */
	public static int levenshteinDistance(final String x, final String y) {
		if (x.length() == 0) {
			return y.length();
		}
		if (y.length() == 0) {
			return x.length();
		}

		final String x1 = x.substring(1);
		final String y1 = y.substring(1);

		if (x.charAt(0) == y.charAt(0)) {
			return levenshteinDistance(x1, y1);
		}

		final int dropX = levenshteinDistance(x1, y);
		if (dropX == 0) {
			return 1;
		}

		final int dropY = levenshteinDistance(x, y1);
		if (dropY == 0) {
			return 1;
		}

		final int substitute = levenshteinDistance(x1, y1);

		return 1 + Integer.min(dropX, Integer.min(dropY, substitute));
	}

	public static void main(final String[] args) {
		final Substitutions repl = new Substitutions("0123456789012345");

		repl.put(1, 2, "[1,2)");
		repl.put(11, 12, "[11,12)");

		System.out.println("**** repl.toString():");
		System.out.println(repl.toString());

		System.out.println("**** repl.transformInput():");
		System.out.println(repl.transformInput());

		System.out.println("0123456789012345678901234");
		System.out.println("**** repl.origOffset(1)=" + repl.origOffset(1));
		System.out.println("**** repl.origOffset(5)=" + repl.origOffset(5));

		System.out.println("**** repl.origOffset(10)=" + repl.origOffset(10));
		System.out.println("**** repl.origOffset(14)=" + repl.origOffset(14));
		System.out.println("**** repl.origOffset(19)=" + repl.origOffset(19));
		System.out.println("**** repl.origOffset(23)=" + repl.origOffset(23));

		long t1 = System.currentTimeMillis();

		String x = "9012345";
		String y = "234567890[11,12)2345";
		System.out.println("levenshteinDistance(\"" + x + "\", \"" + y + "\")=" + levenshteinDistance(x, y));

		System.out.println(System.currentTimeMillis() - t1);
		t1 = System.currentTimeMillis();

		x = "678" + x;

		System.out.println("levenshteinDistance(\"" + x + "\", \"" + y + "\")=" + levenshteinDistance(x, y));

		System.out.println(System.currentTimeMillis() - t1);

	}

}
