package oracle.dbtools.parser;

import java.util.Collection;
import java.util.List;

/**
 * A grammar rule in symbol names: head ⇒ rhs[0] rhs[1] ...
 * Terminals are quoted ('SELECT', ',') or the token classes identifier, digits and
 * string_literal; every other symbol is the head of some rule.
 */
public class RuleTuple implements Comparable<RuleTuple> {
	/**
	 * head and rhs are changed in place by renameSymbols. Ordering, equality and hash all read
	 * them, so renaming a tuple while it is in a sorted or hashed set leaves it filed under its
	 * old key.
	 */
	public String head;
	public String[] rhs;

	public RuleTuple(String head, String[] rhs) {
		this.head = head;
		this.rhs = rhs;
	}

	public RuleTuple(String head, List<String> rhs) {
		this(head, rhs.toArray(new String[0]));
	}

	/**
	 * Renames a symbol wherever it occurs, in the head and on the right.
	 */
	public void renameSymbols(String from, String to) {
		if (head.equals(from)) {
			head = to;
		}
		for (int i = 0; i < rhs.length; i++) {
			if (rhs[i].equals(from)) {
				rhs[i] = to;
			}
		}
	}

	public static void printRules(Collection<RuleTuple> rules) {
		for (RuleTuple r : rules) {
			System.out.println(r.toString());
		}
	}

	@Override
	public int compareTo(RuleTuple other) {
		int cmp = head.compareTo(other.head);
		if (cmp != 0) {
			return cmp;
		}
		// Symbols are compared pairwise over the shared prefix. Then the shorter rhs sorts first,
		// so "a: b" comes before "a: b c".
		for (int i = 0; i < rhs.length && i < other.rhs.length; i++) {
			cmp = rhs[i].compareTo(other.rhs[i]);
			if (cmp != 0) {
				return cmp;
			}
		}
		return rhs.length - other.rhs.length;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RuleTuple && compareTo((RuleTuple) obj) == 0;
	}

	@Override
	public int hashCode() {
		// This uses the same fields in the same order as compareTo, so equal tuples get equal
		// hashes.
		int ret = head.hashCode();
		for (String s : rhs) {
			ret = 31 * ret + s.hashCode();
		}
		return ret;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(head);
		sb.append(":");
		for (String s : rhs) {
			sb.append(' ');
			sb.append(s);
		}
		return sb.toString();
	}
}
