/*
 * Turns a JSON filter into an SQL WHERE condition, an ORDER BY list and a map of bound values.
 * Each call creates a new Builder, so bind numbering and collected values never carry over between
 * calls. conjunction, junction, operators and comparison call one another recursively, and bind
 * records each value as it is met. When a JSON column is given, the condition becomes an SQL/JSON
 * path filter. It is wrapped in JSON_EXISTS, with a passing clause that feeds the bound values
 * into the path.
 */
package oracle.dbtools.query.filtering.impl;

import jakarta.inject.Inject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONNode;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.query.filtering.ClauseBuilder;

/**
 * <em>Immutable</em>, thread-safe {@link ClauseBuilder}. Column names are matched as the database
 * gives undelimited names, in upper case; every value is bound, never put into the SQL text.
 */
@Provides
public class ClauseBuilderProvider implements ClauseBuilder {

	public static final ClauseBuilderProvider INSTANCE = new ClauseBuilderProvider();

	@Inject
	public ClauseBuilderProvider() {
	}

	@Override
	public FilteredSQLQuery filterQuery(String jsonFilter) {
		// A null JSON column selects plain column mode: quoted column names, SQL operators and
		// colon bind placeholders.
		return new Builder(null).build(jsonFilter);
	}

	@Override
	public FilteredSQLQuery jsonFilterQuery(String jsonFilter, String jsonColumnName) {
		return new Builder(jsonColumnName).build(jsonFilter);
	}

	/**
	 * Builds the SQL of one filter.
	 */
	private static final class Builder {

		/**
		 * Holds the bind values of one build; a fresh instance makes the first value qbe_1.
		 */
		Builder(String jsonColumn) {
			this.jsonColumn = jsonColumn;
		}

		FilteredSQLQuery build(String jsonFilter) {
			JSONNode node;
			try {
				// Parse failures and non-object filters, such as arrays or scalars, both surface
				// as FilterSyntaxException.
				node = OBJECTS.read(jsonFilter);
			} catch (RuntimeException e) {
				throw new FilterSyntaxException("The filter is not a JSON object: " + jsonFilter, e);
			}
			if (!(node instanceof JSONObject)) {
				throw new FilterSyntaxException("The filter is not a JSON object: " + jsonFilter);
			}
			JSONObject filter = (JSONObject) node;
			String orderBy = null;
			Object ordering = filter.get(ORDERBY);
			if (ordering != null) {
				orderBy = orderBy(ordering);
			}
			// Runs before passing() is built, because conjunction is what fills values; an empty
			// filter gives a null condition and so a null where.
			String condition = conjunction(filter);
			String where;
			// For example, {"sal":{"$gt":1000}} with column doc gives JSON_EXISTS("DOC", '$?(@.sal
			// > $qbe_1)' passing :qbe_1 as "qbe_1").
			if (jsonColumn != null && condition != null) {
				where = "JSON_EXISTS(" + column(jsonColumn) + ", '$?(" + condition + ")'" + passing() + ")";
			} else {
				where = condition;
			}
			return new FilteredSQLQuery(jsonFilter, where, orderBy, values);
		}

		/**
		 * The conditions of the members of a filter, all of which hold; null when there are none.
		 */
		private String conjunction(JSONObject filter) {
			// Member names are handled in order. $orderby is skipped, $and and $or recurse, and
			// other $ names fail. An object that is not a $date holds operators, and anything else
			// is equality. For example, {"ename":"KING","sal":{"$gt":1000}} gives ("ENAME" =
			// :qbe_1 and "SAL" > :qbe_2).
			List<String> conditions = new ArrayList<>();
			for (String name : filter.propertyNames()) {
				Object value = filter.get(name);
				if (ORDERBY.equals(name)) {
					continue;
				} else if (AND.equals(name) || OR.equals(name)) {
					conditions.add(junction(name, value));
				} else if (name.startsWith("$")) {
					throw new FilterSyntaxException("Unknown operator: " + name);
				} else if (value instanceof JSONObject && !isDate((JSONObject) value)) {
					conditions.add(operators(name, (JSONObject) value));
				} else {
					conditions.add(comparison(name, "$eq", value));
				}
			}
			return join(conditions, and());
		}

		private String junction(String operator, Object filters) {
			if (!(filters instanceof JSONArray)) {
				throw new FilterSyntaxException(operator + " takes an array of filters");
			}
			List<String> conditions = new ArrayList<>();
			for (Object filter : ((JSONArray) filters).values()) {
				if (!(filter instanceof JSONObject)) {
					throw new FilterSyntaxException(operator + " takes an array of filters");
				}
				// An empty nested filter {} yields null and is dropped; if every member is empty,
				// the junction fails below.
				String condition = conjunction((JSONObject) filter);
				if (condition != null) {
					conditions.add(condition);
				}
			}
			if (conditions.isEmpty()) {
				throw new FilterSyntaxException(operator + " takes at least one filter");
			}
			return join(conditions, AND.equals(operator) ? and() : or());
		}

		private String operators(String column, JSONObject operators) {
			List<String> conditions = new ArrayList<>();
			for (String operator : operators.propertyNames()) {
				// Several operators on one column are ANDed, so {"$gte":1,"$lt":5} gives a range.
				conditions.add(comparison(column, operator, operators.get(operator)));
			}
			if (conditions.isEmpty()) {
				throw new FilterSyntaxException("No operator given for " + column);
			}
			return join(conditions, and());
		}

		private String comparison(String column, String operator, Object value) {
			// In JSON mode the name becomes a path relative to @ and keeps its case; otherwise it
			// is quoted and upper-cased.
			String c = jsonColumn != null ? "@." + field(column) : column(column);
			switch (operator) {
			case "$eq":
				// A null value turns $eq into a null test and $ne into a not-null test, instead of
				// binding null.
				return value == null ? isNull(c) : c + (jsonColumn != null ? " == " : " = ") + bind(value);
			case "$ne":
				return value == null ? notNull(c) : c + (jsonColumn != null ? " != " : " <> ") + bind(value);
			case "$lt":
				return c + " < " + bind(required(operator, value));
			case "$lte":
				return c + " <= " + bind(required(operator, value));
			case "$gt":
				return c + " > " + bind(required(operator, value));
			case "$gte":
				return c + " >= " + bind(required(operator, value));
			case "$like":
				return c + " like " + bind(required(operator, value));
			case "$instr":
				// Plain SQL has no substring operator, so instr(...) > 0 tests for containment and
				// = 0 tests for absence.
				return jsonColumn != null ? c + " has substring " + bind(required(operator, value))
						: "instr(" + c + ", " + bind(required(operator, value)) + ") > 0";
			case "$ninstr":
				return jsonColumn != null ? "!(" + c + " has substring " + bind(required(operator, value)) + ")"
						: "instr(" + c + ", " + bind(required(operator, value)) + ") = 0";
			case "$null":
				return isNull(c);
			case "$notnull":
				return notNull(c);
			case "$between":
				if (!(value instanceof JSONArray)) {
					throw new FilterSyntaxException("$between takes an array of two values");
				}
				List<Object> bounds = new ArrayList<>();
				for (Object bound : ((JSONArray) value).values()) {
					bounds.add(bound);
				}
				// Exactly two bounds are required, and neither may be null; the low bound is bound
				// first, so it takes the lower number.
				if (bounds.size() != 2) {
					throw new FilterSyntaxException("$between takes an array of two values");
				}
				String low = bind(required(operator, bounds.get(0)));
				String high = bind(required(operator, bounds.get(1)));
				return jsonColumn != null ? "(" + c + " >= " + low + " && " + c + " <= " + high + ")"
						: c + " between " + low + " and " + high;
			default:
				throw new FilterSyntaxException("Unknown operator: " + operator);
			}
		}

		private String isNull(String column) {
			return jsonColumn != null ? column + " == null" : column + " is null";
		}

		private String notNull(String column) {
			return jsonColumn != null ? column + " != null" : column + " is not null";
		}

		private String orderBy(Object ordering) {
			if (!(ordering instanceof JSONObject)) {
				throw new FilterSyntaxException(ORDERBY + " takes an object of columns");
			}
			JSONObject columns = (JSONObject) ordering;
			List<String> terms = new ArrayList<>();
			for (String name : columns.propertyNames()) {
				Object direction = columns.get(name);
				// The direction is compared after toString and lower-casing, so "ASC" matches; a
				// null direction becomes "" and is rejected.
				String text = direction == null ? "" : direction.toString().toLowerCase(Locale.ROOT);
				String order;
				if ("asc".equals(text) || "1".equals(text) || "ascending".equals(text)) {
					order = " asc";
				} else if ("desc".equals(text) || "-1".equals(text) || "descending".equals(text)) {
					order = " desc";
				} else {
					throw new FilterSyntaxException("Unknown ordering of " + name + ": " + direction);
				}
				// JSON mode orders by json_value of the named field in the JSON column.
				terms.add((jsonColumn != null ? "json_value(" + column(jsonColumn) + ", '$." + field(name) + "')" : column(name)) + order);
			}
			// An empty $orderby object gives no ordering.
			return terms.isEmpty() ? null : String.join(", ", terms);
		}

		/**
		 * Binds the value, returning the text naming it.
		 */
		private String bind(Object value) {
			// The name is derived from the count so far, so the third value bound becomes qbe_3.
			String name = PARAMETER_PREFIX + (values.size() + 1);
			values.put(name, value(value));
			// A path expression refers to a passed variable with $, while SQL uses a colon
			// placeholder.
			return jsonColumn != null ? "$" + name : ":" + name;
		}

		private String passing() {
			if (values.isEmpty()) {
				return "";
			}
			StringBuilder b = new StringBuilder(" passing ");
			boolean first = true;
			for (String name : values.keySet()) {
				if (!first) {
					b.append(", ");
				}
				first = false;
				// Each value is bound in SQL as :qbe_n and reaches the path as the variable named
				// qbe_n.
				b.append(':').append(name).append(" as \"").append(name).append('"');
			}
			return b.toString();
		}

		private String and() {
			return jsonColumn != null ? " && " : " and ";
		}

		private String or() {
			return jsonColumn != null ? " || " : " or ";
		}

		private static String column(String name) {
			// The name must match COLUMN; for example, sal becomes "SAL", while a name with a
			// quote or a space is rejected.
			if (!COLUMN.matcher(name).matches()) {
				throw new FilterSyntaxException("Not a column: " + name);
			}
			return '"' + name.toUpperCase(Locale.ROOT) + '"';
		}

		private static String field(String name) {
			if (!COLUMN.matcher(name).matches()) {
				throw new FilterSyntaxException("Not a field: " + name);
			}
			return name;
		}

		private static boolean isDate(JSONObject value) {
			// An object with a $date member counts as a value, not as a set of operators.
			return value.get(DATE) != null;
		}

		private static String join(List<String> conditions, String separator) {
			if (conditions.isEmpty()) {
				return null;
			}
			// A single condition stays bare; two or more are wrapped in parentheses so that
			// nesting keeps its grouping.
			if (conditions.size() == 1) {
				return conditions.get(0);
			}
			StringBuilder b = new StringBuilder("(");
			for (int i = 0; i < conditions.size(); i++) {
				if (i > 0) {
					b.append(separator);
				}
				b.append(conditions.get(i));
			}
			return b.append(')').toString();
		}

		private static Object required(String operator, Object value) {
			if (value == null) {
				throw new FilterSyntaxException(operator + " needs a value");
			}
			return value;
		}

		private static Object value(Object value) {
			// A {"$date": ...} object becomes a timestamp, and any other object or array is
			// rejected. A number that is not a BigDecimal is rebuilt from its text, so Integer
			// 1000 becomes BigDecimal 1000. Strings and booleans pass through unchanged.
			if (value instanceof JSONObject) {
				JSONObject object = (JSONObject) value;
				Object date = object.get(DATE);
				if (date == null) {
					throw new FilterSyntaxException("Not a value: " + value);
				}
				try {
					return Timestamps.toTimestamp(date.toString());
				} catch (RuntimeException e) {
					throw new FilterSyntaxException("Not a date: " + date, e);
				}
			} else if (value instanceof JSONArray) {
				throw new FilterSyntaxException("Not a value: " + value);
			} else if (value instanceof Number && !(value instanceof BigDecimal)) {
				return new BigDecimal(value.toString());
			}
			return value;
		}

		private final String jsonColumn;
		/**
		 * Insertion order matches bind order, which passing() repeats.
		 */
		private final Map<String, Object> values = new LinkedHashMap<>();
	}

	private static final String AND = "$and";
	/**
	 * A letter or underscore, followed by letters, digits, _, $ or #.
	 */
	private static final java.util.regex.Pattern COLUMN = java.util.regex.Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_$#]*");
	private static final String DATE = "$date";
	private static final JSONObjectsProvider OBJECTS = new JSONObjectsProvider();
	private static final String OR = "$or";
	private static final String ORDERBY = "$orderby";
	private static final String PARAMETER_PREFIX = "qbe_";
}
