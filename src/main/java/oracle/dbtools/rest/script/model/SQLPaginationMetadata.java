package oracle.dbtools.rest.script.model;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * Chosen by SQLRequestImpl for every offset but NO_OFFSET_RESULT_SET_PAGINATION: the query of the
 * request is paginated in SQL by item offset, to the limit of the request.
 */
public class SQLPaginationMetadata implements PaginationMetadata {

	private final long limit;

	/**
	 * The limit is kept as given; zero or a negative value is not rejected.
	 */
	public SQLPaginationMetadata(long limit) {
		this.limit = limit;
	}

	@Override
	public long limit() {
		return this.limit;
	}

	@Override
	public PaginationStrategy type() {
		// Always item offset, whatever the limit.
		return PaginationStrategy.ITEM_OFFSET;
	}

	@Override
	public String toString() {
		return "SQLPaginationMetadata [limit=" + limit + "]";
	}
}
