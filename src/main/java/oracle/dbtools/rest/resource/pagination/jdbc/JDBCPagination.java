package oracle.dbtools.rest.resource.pagination.jdbc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;

/**
 * Pagination of queries in SQL: a query is wrapped to select one page, whose bounds are bound as
 * the implicit parameters.
 */
public interface JDBCPagination extends Pagination {

	/**
	 * @param name the name of a column of a paginated query
	 * @return true when the column was added by the pagination, and is not part of the rows
	 */
	boolean ignore(String name);

	/**
	 * @return the statement wrapped to select the page, or the statement itself when it is not
	 *         paginated in SQL
	 */
	Statement paginate(Statement stmt, PaginationMetadata metadata);

	/**
	 * @return the values of the implicit pagination parameters for the page the request asks for
	 */
	Map<String, Object> paginationParameters(PaginationMetadata metadata, HttpServletRequest request);

	PaginationSyntax syntax();
}
