package oracle.dbtools.rest.resource.modules.xml;

import oracle.dbtools.plugin.api.pagination.PaginationMetadata;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.generator.ResourceGenerators;

/**
 * The pagination of a handler of an XML module: the handlers giving collections of rows are
 * paginated by item offset, a page holding the page size of the handler, else of the module, else
 * 25 items; other handlers are not paginated.
 */
class XMLPaginationMetadata implements PaginationMetadata {

	XMLPaginationMetadata(XMLResourceModule module, XMLResourceHandler handler, ResourceGenerators generators) {
		// Handler size first, then module size, then 25. For example, a handler with none in a
		// module of 50 gets 50.
		Integer pageSize = handler.pageSize() != null ? handler.pageSize() : module.pageSize();
		this.limit = pageSize != null ? pageSize : DEFAULT_PAGE_SIZE;
		// Only the four row collection types paginate. A null or other type means no pagination.
		this.type = isCollection(handler.type()) ? PaginationStrategy.ITEM_OFFSET : PaginationStrategy.NONE;
	}

	@Override
	public long limit() {
		return limit;
	}

	@Override
	public String toString() {
		return "XMLPaginationMetadata [limit=" + limit + ", type=" + type + "]";
	}

	@Override
	public PaginationStrategy type() {
		return type;
	}

	private static boolean isCollection(String type) {
		// Constants on the left, so a null type gives false.
		return BuiltInResourceGenerators.JSON_COLLECTION.equals(type) || BuiltInResourceGenerators.JSON_QUERY.equals(type)
				|| BuiltInResourceGenerators.JSON_FEED.equals(type) || BuiltInResourceGenerators.CSV.equals(type);
	}

	private static final int DEFAULT_PAGE_SIZE = 25;

	private final long limit;
	private final PaginationStrategy type;
}
