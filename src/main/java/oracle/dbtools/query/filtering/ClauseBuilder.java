package oracle.dbtools.query.filtering;

import oracle.dbtools.query.filtering.impl.FilterSyntaxException;
import oracle.dbtools.query.filtering.impl.FilteredSQLQuery;

/**
 * Turns a filter, a JSON document such as {@code {"sal":{"$gt":1000},"$orderby":{"ename":"asc"}}}
 * given in the {@code q} parameter of a request, into SQL conditions on the rows of a query.
 * <p>
 * A property names a column: its value is the value the column equals, or an object of operators
 * and their values: {@code $eq, $ne, $lt, $lte, $gt, $gte, $like, $instr, $ninstr, $between,
 * $null, $notnull}. {@code $and} and {@code $or} take arrays of filters; {@code $orderby} orders
 * the rows by columns, {@code "asc"} or {@code "desc"}. A value {@code {"$date":"..."}} is a
 * timestamp.
 * </p>
 */
public interface ClauseBuilder {

	/**
	 * @param jsonFilter the filter
	 * @return the conditions on the columns of the rows
	 * @throws FilterSyntaxException if the filter is not valid
	 */
	FilteredSQLQuery filterQuery(String jsonFilter);

	/**
	 * @param jsonFilter     the filter
	 * @param jsonColumnName the column holding JSON documents, whose fields the filter names
	 * @return the conditions on the fields of the documents
	 * @throws FilterSyntaxException if the filter is not valid
	 */
	FilteredSQLQuery jsonFilterQuery(String jsonFilter, String jsonColumnName);
}
