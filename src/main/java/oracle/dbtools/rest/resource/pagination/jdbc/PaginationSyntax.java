package oracle.dbtools.rest.resource.pagination.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.common.jdbc.JDBCConnections;

/**
 * The SQL a query is wrapped in to select one page of its rows.
 */
public enum PaginationSyntax {
	/**
	 * {@code limit :row_offset, :row_count}, as MySQL has it.
	 */
	LIMIT,
	/**
	 * {@code limit :row_count offset :row_offset}.
	 */
	LIMIT_WITH_OFFSET,
	/**
	 * The rows are numbered with {@code row_number()} and those of the page are selected.
	 */
	ROW_NUMBER_WITH_ORDER;

	/**
	 * @param conn the connection the queries run on, null when not known
	 * @return the syntax of its database: LIMIT for MySQL, else ROW_NUMBER_WITH_ORDER
	 */
	public static PaginationSyntax from(Connection conn) {
		// Only MySQL is detected here, so this method never returns LIMIT_WITH_OFFSET. Every other
		// database, and one whose check throws, gets ROW_NUMBER_WITH_ORDER.
		try {
			if (JDBCConnections.isMySQL(conn)) {
				return LIMIT;
			}
		} catch (SQLException e) {
			// a database that cannot be examined is taken as not MySQL
		}
		return ROW_NUMBER_WITH_ORDER;
	}
}
