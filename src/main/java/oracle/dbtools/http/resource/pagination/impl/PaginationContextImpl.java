package oracle.dbtools.http.resource.pagination.impl;

import oracle.dbtools.plugin.api.pagination.PaginationContext;

/**
 * The pagination a request asks for: the page or the item to start at, and the number of items. A
 * value the request does not give is -1.
 */
public final class PaginationContextImpl implements PaginationContext {

    private final long itemOffset;
    private final long limit;
    private final long pageOffset;

    /**
     * The builder's values are copied, so later changes to the builder leave a built context
     * unchanged.
     */
    private PaginationContextImpl(Builder b) {
        this.itemOffset = b.itemOffset;
        this.limit = b.limit;
        this.pageOffset = b.pageOffset;
    }

    static Builder builder(Dependencies deps) {
        return new Builder();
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
        return "PaginationContext [pageOffset=" + pageOffset + ", itemOffset=" + itemOffset + ", limit=" + limit + "]";
    }

    /**
     * What pagination contexts are made with.
     */
    static final class Dependencies {
    }

    /**
     * Builds a pagination context; values not set are -1.
     */
    public static class Builder implements PaginationContext.Builder {

        /**
         * -1 marks a value not set. The setters accept any long, -1 included, without checking it.
         */
        private long itemOffset = -1;
        private long limit = -1;
        private long pageOffset = -1;

        /**
         * Protected, so builders come from the static builder method, the package or subclasses.
         */
        protected Builder() {
        }

        @Override
        public PaginationContext build() {
            // Each call makes a new context from the current values, so one builder can build
            // several.
            return new PaginationContextImpl(this);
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
    }
}
