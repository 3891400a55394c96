package oracle.dbtools.query.filtering.impl;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SQL of a filter: the condition on the rows, the ordering of the rows, and the values bound
 * to the parameters they name.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class FilteredSQLQuery {

	FilteredSQLQuery(String jsonFilters, String whereClause, String orderByClause, Map<String, Object> values) {
		this.jsonFilters = jsonFilters;
		this.whereClause = whereClause;
		this.orderByClause = orderByClause;
		// The values are copied, so binds the Builder adds later don't reach this query. The copy
		// keeps the bind order.
		this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
	}

	/**
	 * @param sql a query
	 * @return the query restricted to the rows the filter keeps, in the order it asks for
	 */
	public String filterQuery(String sql) {
		// The query becomes an inline view, so the where and order by apply to its result columns
		// whatever clauses the query has itself. The newline before the closing parenthesis keeps
		// a trailing -- comment in the query from hiding it.
		StringBuilder b = new StringBuilder("select * from (\n").append(sql).append("\n) q_filtered_");
		if (whereClause != null) {
			b.append(" where ").append(whereClause);
		}
		if (orderByClause != null) {
			b.append(" order by ").append(orderByClause);
		}
		return b.toString();
	}

	/**
	 * @return the filter the SQL was made of
	 */
	public String jsonFilters() {
		return jsonFilters;
	}

	/**
	 * @return the ordering, without {@code order by}, null when the filter asks for none
	 */
	public String orderByClause() {
		return orderByClause;
	}

	@Override
	public String toString() {
		return "FilteredSQLQuery [where=" + whereClause + ", orderBy=" + orderByClause + ", values=" + values + "]";
	}

	/**
	 * @return the values of the parameters, by name
	 */
	public Map<String, Object> values() {
		return values;
	}

	/**
	 * @return the condition, without {@code where}, null when the filter has none
	 */
	public String whereClause() {
		return whereClause;
	}

	private final String jsonFilters;
	private final String orderByClause;
	private final Map<String, Object> values;
	private final String whereClause;
}
