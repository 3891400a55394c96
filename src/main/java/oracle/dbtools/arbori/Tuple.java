/*
 * Holds one parse node per attribute and compares, equates and hashes tuples by node identity, so
 * tuples can be sorted and used as set or map keys.
 */
package oracle.dbtools.arbori;

import oracle.dbtools.parser.ParseNode;

/**
 * One row of a materialized predicate: a node for each of its attributes, in attribute order.
 */
public class Tuple implements Comparable<Tuple> {
	final ParseNode[] values;

	Tuple(ParseNode[] values) {
		this.values = values;
	}

	public ParseNode get(int i) {
		return values[i];
	}

	public int size() {
		return values.length;
	}

	/**
	 * By the nodes' positions, attribute after attribute.
	 */
	@Override
	public int compareTo(Tuple o) {
		for (int i = 0; i < values.length && i < o.values.length; i++) {
			ParseNode a = values[i];
			ParseNode b = o.values[i];
			// The same node object in both slots, including both null, ties this attribute;
			// otherwise a null sorts before any node.
			if (a == b) {
				continue;
			}
			if (a == null) {
				return -1;
			}
			if (b == null) {
				return 1;
			}
			int cmp = a.compareTo(b);
			if (cmp != 0) {
				return cmp;
			}
			// Distinct nodes that ParseNode.compareTo reports as equal are then ordered by
			// identity hash.
			cmp = Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
			if (cmp != 0) {
				return cmp;
			}
		}
		// When every shared slot ties, the shorter tuple sorts first, e.g. a 2-node tuple before a
		// 3-node one with the same leading nodes.
		return values.length - o.values.length;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Tuple)) {
			return false;
		}
		Tuple t = (Tuple) obj;
		if (t.values.length != values.length) {
			return false;
		}
		for (int i = 0; i < values.length; i++) {
			// Reference comparison: tuples are equal only if they hold the very same node objects
			// in the same slots, which matches hashCode's use of identity hashes.
			if (values[i] != t.values[i]) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int ret = 0;
		for (ParseNode n : values) {
			ret = 31 * ret + System.identityHashCode(n);
		}
		return ret;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<");
		for (int i = 0; i < values.length; i++) {
			if (0 < i) {
				sb.append(", ");
			}
			sb.append(values[i] == null ? "null" : "[" + values[i].from + "," + values[i].to + ")");
		}
		return sb.append('>').toString();
	}
}
