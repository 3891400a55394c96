package oracle.dbtools.parser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Items recognized over the tokens [x,y): each item is a rule and the count of its symbols
 * that derive these tokens.
 */
public class Cell implements Parser.EarleyCell {
	private long[] items = new long[4];
	private int size = 0;
	/**
	 * Lookup set, made once the cell grows past a few items.
	 */
	private Set<Long> index = null;

	static long item(int rule, int pos) {
		// The rule goes in the high 32 bits and the position in the low 32, e.g. item(3, 2) is
		// 0x0000000300000002. pos must not be negative, or its sign bits would overwrite the rule.
		return ((long) rule << 32) | pos;
	}

	/**
	 * Adds an item unless present; returns whether it was added.
	 */
	boolean add(int rule, int pos) {
		long it = item(rule, pos);
		if (contains(it)) {
			return false;
		}
		// At 16 items a hash set is built from those present. From then on both the set and the
		// array are kept, the array for order and index access.
		if (size == 16 && index == null) {
			index = new HashSet<Long>();
			for (int i = 0; i < size; i++) {
				index.add(items[i]);
			}
		}
		if (index != null) {
			index.add(it);
		}
		if (size == items.length) {
			items = Arrays.copyOf(items, size * 2);
		}
		items[size++] = it;
		return true;
	}

	public boolean contains(int rule, int pos) {
		return contains(item(rule, pos));
	}

	private boolean contains(long it) {
		if (index != null) {
			return index.contains(it);
		}
		for (int i = 0; i < size; i++) {
			if (items[i] == it) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int getRule(int i) {
		return (int) (items[i] >> 32);
	}

	@Override
	public int getPosition(int i) {
		return (int) items[i];
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		for (int i = 0; i < size; i++) {
			if (0 < i) {
				sb.append(',');
			}
			sb.append(getRule(i)).append('/').append(getPosition(i));
		}
		return sb.append('}').toString();
	}

	public String toString(Parser parser) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			Parser.Tuple t = parser.rules[getRule(i)];
			sb.append(parser.allSymbols[t.head]).append(':');
			for (int j = 0; j < t.rhs.length; j++) {
				sb.append(j == getPosition(i) ? " ! " : " ").append(parser.allSymbols[t.rhs[j]]);
			}
			if (getPosition(i) == t.rhs.length) {
				sb.append(" !");
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
