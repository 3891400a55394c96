package oracle.dbtools.parser.plsql.doc;

import java.util.HashMap;
import java.util.Map;

/**
 * What is known of the SQL grammar's symbols beyond the grammar: their syntax diagrams and how
 * often each keyword follows in each rule. No documentation index or usage statistics ship with
 * the SQL grammar, so there are no diagrams and completion orders keywords by name.
 */
public class HarvestDoc {
	/**
	 * Nothing ever fills this map. Every caller gets the same instance, so anything added to it is
	 * seen by all.
	 */
	private static final Map<Integer, DocURL> railroads = new HashMap<Integer, DocURL>();

	/**
	 * Syntax diagrams by symbol index of the SQL parser.
	 */
	public static Map<Integer, DocURL> getRailroads() {
		return railroads;
	}

	/**
	 * Counts of (symbol, parent symbol) pairs packed with Service.lPair; null when there are
	 * none for the SQL grammar.
	 */
	public static Map<Long, Integer> getFrequencies() {
		// Callers must handle null, which here means no usage statistics exist.
		return null;
	}
}
