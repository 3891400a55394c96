package oracle.analysis.relational;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.analysis.oav.OavApexCacheHierLevel;
import oracle.analysis.oav.OavApexCacheTuple;
import oracle.schema.analysis.log.AnalysisLogger;

/**
 * Knows the levels of each hierarchy (keyed by its source table), from the base level up, and
 * with that builds the cache tuples of an analytic view: a tuple names, for each hierarchy a
 * query reads, the lowest level it needs.
 */
public class TupleManager {

	/**
	 * Table and level names are stored with one enclosing pair of double quotes removed, so
	 * "\"SALES\"" and "SALES" share one entry and one level list.
	 */
	private HashMap<String, ArrayList<String>> tableLevels = new HashMap<>();

	/**
	 * Records the level columns of a table, base level first. A table used by several
	 * hierarchies keeps the levels of all, in the order they came.
	 */
	public void addNewTableLevels(String tableName, ArrayList<String> levelColumnsFromBase) {
		ArrayList<String> levels = tableLevels.computeIfAbsent(clean(tableName), t -> new ArrayList<>());
		for (String level : levelColumnsFromBase) {
			if (!levels.contains(clean(level))) {
				levels.add(clean(level));
			}
		}
	}

	/**
	 * Strips quotes only when one pair encloses the whole name. A lone '"' is kept as it is, and
	 * null is returned as null.
	 */
	private static String clean(String name) {
		if (name != null && name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
			return name.substring(1, name.length() - 1);
		}
		return name;
	}

	/**
	 * The position of a level from the base of its hierarchy, or the number of levels when the
	 * level is not one of them (so any known level is lower).
	 */
	private int levelPosition(String hier, String level) {
		ArrayList<String> levels = tableLevels.get(clean(hier));
		if (levels == null) {
			// For an unknown hierarchy both sides of the comparison get this value, so
			// replaceHierLevelIfLowerThanExisting never replaces a level there.
			return Integer.MAX_VALUE;
		}
		int position = levels.indexOf(clean(level));
		return position < 0 ? levels.size() : position;
	}

	public boolean hierExistsInTuple(String hier, List<OavApexCacheHierLevel> hierLevelList) {
		for (OavApexCacheHierLevel hierLevel : hierLevelList) {
			// Hierarchy names are compared exactly here, with any quotes left in place.
			if (hierLevel.getHierName().equals(hier)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Puts the level in place of the tuple's level of the hierarchy when it is lower.
	 *
	 * @return true when the level was replaced
	 */
	public boolean replaceHierLevelIfLowerThanExisting(String hier, String level, List<OavApexCacheHierLevel> hierLevelList) {
		for (OavApexCacheHierLevel hierLevel : hierLevelList) {
			if (hierLevel.getHierName().equals(hier)) {
				// Example with levels [DAY, MONTH, YEAR]: MONTH (1) replaces YEAR (2), and any
				// known level replaces an unknown one (3). Equal positions keep the current level.
				if (levelPosition(hier, level) < levelPosition(hier, hierLevel.getLevelName())) {
					hierLevel.setLevelName(clean(level));
					return true;
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Tuples over the same hierarchies become one tuple with, for each hierarchy, the lowest of
	 * their levels: a cache at that level answers all of their queries.
	 */
	public HashMap<Integer, OavApexCacheTuple> fixSimilarTuplesToUseLowestLevelCombinations(HashMap<Integer, OavApexCacheTuple> caches) {
		HashMap<Integer, OavApexCacheTuple> merged = new HashMap<>();
		for (Map.Entry<Integer, OavApexCacheTuple> entry : caches.entrySet()) {
			OavApexCacheTuple tuple = entry.getValue();
			OavApexCacheTuple similar = null;
			for (OavApexCacheTuple kept : merged.values()) {
				if (kept.equalsInHiers(tuple)) {
					similar = kept;
					break;
				}
			}
			if (similar == null) {
				// The first tuple of each group is copied level by level, so lowering levels later
				// never changes the tuples in caches. The first tuple's key is the one kept.
				ArrayList<OavApexCacheHierLevel> levels = new ArrayList<>();
				for (OavApexCacheHierLevel hierLevel : tuple.getCacheTuple()) {
					levels.add(new OavApexCacheHierLevel(hierLevel.getHierName(), hierLevel.getLevelName()));
				}
				OavApexCacheTuple copy = new OavApexCacheTuple();
				copy.setCacheTuple(tuple.getTupleName(), levels);
				merged.put(entry.getKey(), copy);
			} else {
				for (OavApexCacheHierLevel hierLevel : tuple.getCacheTuple()) {
					replaceHierLevelIfLowerThanExisting(hierLevel.getHierName(), hierLevel.getLevelName(), similar.getCacheTuple());
				}
			}
		}
		return merged;
	}

	public List<OavApexCacheTuple> extractListOfCaches(HashMap<Integer, OavApexCacheTuple> caches) {
		return new ArrayList<>(caches.values());
	}

	public void print() {
		for (Map.Entry<String, ArrayList<String>> entry : tableLevels.entrySet()) {
			AnalysisLogger.log("TupleManager: " + entry.getKey() + " levels from base " + entry.getValue());
		}
	}
}
