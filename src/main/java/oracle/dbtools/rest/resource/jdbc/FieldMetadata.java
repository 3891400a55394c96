package oracle.dbtools.rest.resource.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The columns of a result set as an item writer sees them: those left out of the item, and those
 * that identify it.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
class FieldMetadata {

	/**
	 * @param metadata         the columns
	 * @param keyFields        the key columns of the resource, in key order
	 * @param ignoreFields     the columns never written
	 * @param includeKeyFields false when the key columns are left out of the item
	 */
	FieldMetadata(ResultSetMetaData metadata, Set<String> keyFields, Set<String> ignoreFields, boolean includeKeyFields)
			throws SQLException {
		// LinkedHashSet keeps the result-set order and drops a repeated name. Two columns called X
		// count as one.
		Set<String> columns = new LinkedHashSet<>();
		for (int column = 1; column <= metadata.getColumnCount(); column++) {
			columns.add(metadata.getColumnName(column));
		}
		Set<String> ignored = new LinkedHashSet<>();
		List<String> keys = new ArrayList<>();
		String id = null;
		// A key not found among the columns, even ignoring case, is skipped, so keys() can be
		// shorter than keyFields. For example, keys A and B with only column "A" present give
		// ["A"].
		for (String key : keyFields) {
			String column = find(columns, key);
			if (column != null) {
				// The column's spelling is kept, not the key's, so later lookups by column name
				// match exactly.
				keys.add(column);
				if (!includeKeyFields) {
					ignored.add(column);
				}
			}
		}
		for (String column : columns) {
			// The identifier and etag columns match only exactly, case included, unlike keys and
			// ignoreFields. The identifier column is always left out of the item.
			if (JDBCResource.ID_KEY.equals(column)) {
				id = column;
				ignored.add(column);
			} else if (JDBCResource.ETAG_KEY.equals(column) || contains(ignoreFields, column)) {
				ignored.add(column);
			}
		}
		this.columns = Collections.unmodifiableSet(columns);
		this.ignored = Collections.unmodifiableSet(ignored);
		this.keys = Collections.unmodifiableList(keys);
		this.id = id;
	}

	/**
	 * @return the names of the columns
	 */
	Set<String> columns() {
		return columns;
	}

	/**
	 * @return the column holding the identifier of the item ({@code $.id}), null when there is none
	 */
	String id() {
		return id;
	}

	/**
	 * @return the columns left out of the item
	 */
	Set<String> ignored() {
		return ignored;
	}

	/**
	 * @return the key columns found in the result set, in key order
	 */
	List<String> keys() {
		return keys;
	}

	private static boolean contains(Set<String> names, String name) {
		return find(names, name) != null;
	}

	/**
	 * Names match ignoring case, since the database gives undelimited names in upper case.
	 */
	private static String find(Set<String> names, String name) {
		for (String candidate : names) {
			if (candidate.equalsIgnoreCase(name)) {
				return candidate;
			}
		}
		return null;
	}

	private final Set<String> columns;
	private final String id;
	private final Set<String> ignored;
	private final List<String> keys;
}
