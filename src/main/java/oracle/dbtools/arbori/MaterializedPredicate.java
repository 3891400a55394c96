package oracle.dbtools.arbori;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.parser.ParseNode;

/**
 * The result of an Arbori predicate: its attribute names and the tuples of nodes satisfying it,
 * in the order of the nodes' positions.
 */
public class MaterializedPredicate {
	private final String name;
	private final List<String> attributes;
	private final List<Tuple> tuples;

	MaterializedPredicate(String name, List<String> attributes, List<Tuple> tuples) {
		this.name = name;
		// Held as given, not copied; getAttributes() hands out this same list.
		this.attributes = attributes;
		// Copied before sorting, so the caller's list keeps its order. Tuples then follow Tuple's
		// natural ordering.
		this.tuples = new ArrayList<Tuple>(tuples);
		Collections.sort(this.tuples);
	}

	public String getName() {
		return name;
	}

	public List<String> getAttributes() {
		return attributes;
	}

	/**
	 * Position of the attribute among the tuple values, or -1.
	 */
	public int getAttributePosition(String attribute) {
		return attributes.indexOf(attribute);
	}

	public List<Tuple> getTuples() {
		return tuples;
	}

	/**
	 * The node of the attribute in the tuple; null when the predicate has no such attribute.
	 */
	public ParseNode getAttribute(Tuple t, String attribute) {
		int i = attributes.indexOf(attribute);
		// The tuple must come from this predicate, since its values are indexed by this
		// predicate's attribute positions.
		return i < 0 ? null : t.values[i];
	}

	public int cardinality() {
		return tuples.size();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(name);
		sb.append(attributes.toString()).append('\n');
		for (Tuple t : tuples) {
			sb.append("  ").append(t.toString()).append('\n');
		}
		return sb.toString();
	}
}
