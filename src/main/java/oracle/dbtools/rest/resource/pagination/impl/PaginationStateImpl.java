package oracle.dbtools.rest.resource.pagination.impl;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.pagination.PaginationContext;
import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * The page a request is served: its size, capped to the largest page, and the offset of its first
 * item, from the pagination the request asks for and that of the resource.
 * <p>
 * <em>Immutable</em>.
 * </p>
 */
public class PaginationStateImpl implements PaginationState {

	/**
	 * @param request      the request
	 * @param ctx          the pagination the request asks for, null when it asks for none
	 * @param maximumLimit the largest page
	 * @param metadata     the pagination of the resource
	 */
	PaginationStateImpl(HttpServletRequest request, PaginationContext ctx, long maximumLimit,
			PaginationMetadata metadata) {
		// limit and offset are computed from the same context, metadata and maximum, so the offset
		// agrees with the page size.
		this.limit = PaginationProvider.limit(ctx, metadata, maximumLimit);
		// Page 3 with a requested limit of 500 and a maximum of 100 gives offset 300, not 1500.
		this.offset = PaginationProvider.offset(ctx, metadata, maximumLimit);
		// Only the derived values and the strategy are kept. The request is not stored.
		this.strategy = metadata.type();
	}

	@Override
	public long limit() {
		return limit;
	}

	@Override
	public long offset() {
		return offset;
	}

	/**
	 * @return how the resource is paginated
	 */
	public PaginationStrategy strategy() {
		return strategy;
	}

	@Override
	public String toString() {
		return "PaginationStateImpl [limit=" + limit + ", offset=" + offset + ", strategy=" + strategy + "]";
	}

	private final long limit;
	private final long offset;
	private final PaginationStrategy strategy;
}
