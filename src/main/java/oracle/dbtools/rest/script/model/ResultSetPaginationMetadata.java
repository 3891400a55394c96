/*
 * Pagination metadata that carries a fixed row limit and reports result-set pagination.
 * SQLRequestImpl returns it when the request's offset equals NO_OFFSET_RESULT_SET_PAGINATION (-1).
 */
package oracle.dbtools.rest.script.model;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

public class ResultSetPaginationMetadata implements PaginationMetadata {
	
	private final long limit;
	
	public ResultSetPaginationMetadata(long limit) {
		this.limit = limit;
	}
	
	@Override
	public long limit() {
		return this.limit;
	}

	@Override
	public PaginationStrategy type() {
		return PaginationStrategy.RESULT_SET_PAGINATION;
	}

}
