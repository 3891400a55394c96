package oracle.dbtools.restsql.runner;

import oracle.dbtools.http.resource.pagination.impl.PaginationContextImpl;

/**
 * The pagination a request to run SQL asks for by its offset and limit; -1 means not given. It is
 * built as the pagination of any other request.
 */
public class SQLPaginationContext {

	private SQLPaginationContext() {
	}

	/**
	 * Inherits every setting and the build step unchanged.
	 */
	public static class Builder extends PaginationContextImpl.Builder {
	}
}
