package oracle.dbtools.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Grammar in numeric form: every symbol name gets an index, every rule becomes a {@link Tuple}
 * of symbol indexes.
 */
public abstract class Parser {
	/**
	 * A rule head ⇒ rhs in symbol indexes.
	 */
	public static class Tuple {
		public int head;
		public int[] rhs;

		public Tuple(int head, int[] rhs) {
			this.head = head;
			this.rhs = rhs;
		}

		public String toString(String[] allSymbols) {
			StringBuilder sb = new StringBuilder(allSymbols[head]);
			sb.append(":");
			for (int s : rhs) {
				sb.append(' ');
				sb.append(allSymbols[s]);
			}
			return sb.toString();
		}
	}

	/**
	 * The recognized items over one span of tokens: rule indexes with the number of rule
	 * symbols recognized so far.
	 */
	public interface EarleyCell {
		int size();

		int getRule(int i);

		int getPosition(int i);
	}

	public String[] allSymbols;
	public Map<String, Integer> symbolIndexes = new HashMap<String, Integer>();
	public Tuple[] rules;

	protected Parser(Set<RuleTuple> originalRules) {
		Set<String> names = new TreeSet<String>();
		for (RuleTuple r : originalRules) {
			names.add(r.head);
			for (String s : r.rhs) {
				names.add(s);
			}
		}
		allSymbols = names.toArray(new String[0]);
		for (int i = 0; i < allSymbols.length; i++) {
			symbolIndexes.put(allSymbols[i], i);
		}
		rules = new Tuple[originalRules.size()];
		int i = 0;
		for (RuleTuple r : originalRules) {
			int[] rhs = new int[r.rhs.length];
			for (int j = 0; j < rhs.length; j++) {
				rhs[j] = symbolIndexes.get(r.rhs[j]);
			}
			rules[i++] = new Tuple(symbolIndexes.get(r.head), rhs);
		}
	}

	/**
	 * Index of a symbol, or -1 when the grammar has no such symbol.
	 */
	public int getSymbol(String name) {
		Integer ret = symbolIndexes.get(name);
		return ret == null ? -1 : ret;
	}
}
