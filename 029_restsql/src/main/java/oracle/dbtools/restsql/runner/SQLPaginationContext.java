package oracle.dbtools.restsql.runner;

import oracle.dbtools.plugin.api.pagination.PaginationContext;

/**
 * The pagination a request to run SQL asks for by its offset and limit; -1 means not given.
 */
public class SQLPaginationContext implements PaginationContext {

	private SQLPaginationContext(Builder builder) {
		this.itemOffset = builder.itemOffset;
		this.limit = builder.limit;
		this.pageOffset = builder.pageOffset;
	}

	@Override
	public long itemOffset() {
		return itemOffset;
	}

	@Override
	public long limit() {
		return limit;
	}

	@Override
	public long pageOffset() {
		return pageOffset;
	}

	@Override
	public String toString() {
		return "SQLPaginationContext [itemOffset=" + itemOffset + ", limit=" + limit + ", pageOffset=" + pageOffset + "]";
	}

	public static class Builder implements PaginationContext.Builder {

		@Override
		public PaginationContext build() {
			return new SQLPaginationContext(this);
		}

		@Override
		public Builder itemOffset(long itemOffset) {
			this.itemOffset = itemOffset;
			return this;
		}

		@Override
		public Builder limit(long limit) {
			this.limit = limit;
			return this;
		}

		@Override
		public Builder pageOffset(long pageOffset) {
			this.pageOffset = pageOffset;
			return this;
		}

		private long itemOffset = -1;
		private long limit = -1;
		private long pageOffset = -1;
	}

	private final long itemOffset;
	private final long limit;
	private final long pageOffset;
}
