package oracle.dbtools.rest.script.model;

import java.sql.ResultSet;

import oracle.dbtools.common.stmt.jdbc.BindableCallResults;
import oracle.dbtools.plugin.api.pagination.PaginationState;

/**
 * What running one statement gave: its rows, its call results, its row counts or its failure.
 * Closing it closes the rows and the statement that owns them.
 */
public interface SQLResult extends AutoCloseable {

	/**
	 * @return the results of a call, null when the statement did not run as a call
	 */
	BindableCallResults getCallResult();

	PaginationState getPaginationState();

	/**
	 * @return the rows of a query, null when the statement did not run as a query
	 */
	ResultSet getResultSet();

	/**
	 * @return the failure, null when the statement succeeded
	 */
	Throwable getThrowable();

	/**
	 * Narrowed from AutoCloseable so it throws no checked exception, and try-with-resources over a
	 * result needs no catch.
	 */
	@Override
	void close();
}
