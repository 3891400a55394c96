/*
 * Writes a page of result set rows as a JSON collection. generate first works out the ignored
 * columns and rebuilds the request URI with its pagination fields restored, for use in links. It
 * then settles limit and offset from the pagination state, or from the builder's page size when
 * there is no state. When the result set itself is paginated, it skips ahead to the offset. Next
 * it writes optional column metadata, the items, hasMore, limit, offset, count and the collection
 * links. Reading one row past the limit sets hasMore without writing that row.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.aliasing.AliasingGenerator;
import oracle.dbtools.common.hyperlinks.HyperlinkSet;
import oracle.dbtools.common.hyperlinks.Hyperlinks;
import oracle.dbtools.common.immutables.ImmutableSet;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.resource.pagination.PaginatedRequests;
import oracle.dbtools.http.servlet.ServletRequests;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;
import oracle.dbtools.rest.resource.pagination.impl.PaginationStateImpl;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * JDBC collection resource implementation: writes
 *
 * <pre>
 * { "metadata": [...], "items": [ {..., "links": [...]} ], "hasMore": false, "limit": 25, "offset": 0, "count": 3, "links": [...] }
 * </pre>
 *
 * The page is read from the result set; one row more than the page holds tells whether more
 * follow.
 * <p>
 * <em>Immutable</em>, thread-safe.
 * </p>
 */
class JDBCCollectionResourceImpl extends JDBCResourceImpl implements JDBCCollectionResource {

	private JDBCCollectionResourceImpl(Builder b) {
		// Only settings shared with other JDBC resources go to the superclass; the collection-only
		// settings stay in this class's own fields.
		super(b.editable, b.hasMetadata, b.includeKeyFields, b.keyFields.build(), b.ignoreFields.build(), null,
				b.includeLinks, null, b.resourceBundle, b.mapItemToRootObject);
		this.deps = b.deps;
		this.createHyperLinks = b.createHyperLinks;
		this.describedBy = b.describedBy;
		this.includeResultSetMetadata = b.includeResultSetMetadata;
		this.pageSize = b.pageSize;
	}

	@Override
	String apiDescription(HttpServletRequest request) {
		// Every request gets the builder's describedBy value, null when none was set; generate
		// passes it to ResourceHyperlinks.
		return describedBy;
	}

	@Override
	public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs, PaginationState state)
			throws IOException {
		try {
			// the links keep the pagination fields that the dispatcher moved into the pagination context
			UriRequest uri = UriRequest.uriRequest(
					ServletRequests.getInstance().services(request).acquire(PaginatedRequests.class).revert(request));
			FieldMetadata fields = fieldMetadata(rs);
			// The set is copied because fields.ignored() is unmodifiable and pagination columns
			// may still be added below.
			Set<String> ignored = new LinkedHashSet<>(fields.ignored());
			// When the pagination service is JDBC pagination, each column it reports as ignored is
			// also dropped. Those columns then stay out of both the items and the column metadata.
			if (deps.pagination instanceof JDBCPagination) {
				for (String column : fields.columns()) {
					if (((JDBCPagination) deps.pagination).ignore(column)) {
						ignored.add(column);
					}
				}
			}
			ResourceHyperlinks hyperlinks = new ResourceHyperlinks(uri, deps.ids, fields, apiDescription(request));

			// A pagination state takes precedence over the builder's page size, and a negative
			// offset is clamped to 0. For example, with no state and pageSize 0, limit becomes 0.
			// The next step turns that into Long.MAX_VALUE: one unbounded page with no limit
			// property and no page links.
			long limit = state != null ? state.limit() : pageSize;
			long offset = state != null ? Math.max(state.offset(), 0) : 0;
			if (limit <= 0) {
				limit = Long.MAX_VALUE;
			}
			// rows paginated on the result set start at its first row, so the page is skipped to
			if (state instanceof PaginationStateImpl
					&& PaginationStrategy.RESULT_SET_PAGINATION == ((PaginationStateImpl) state).strategy()) {
				// The loop stops early if the result set runs out. For example, offset 50 leaves
				// the cursor on row 50, so the first rs.next() of the item loop reads row 51.
				for (long skipped = 0; skipped < offset && rs.next(); skipped++) {
					// skip the rows before the page
				}
			}

			response.setContentType(ContentTypes.JSON.mediaType());
			JSONWriter json = deps.json.jsonWriter(response.getWriter());
			JSONItemWriter writer = new JSONItemWriter(deps, uri, json, resourceBundle(request));
			JSONItemWriter.Options options = JSONItemWriter.Options.builder().mapItemToRootObject(mapItemToRootObject())
					.build();

			json.startObject();
			if (includeResultSetMetadata) {
				// Metadata is written before the items and describes the same columns, minus the
				// ignored ones.
				writeMetadata(json, rs.getMetaData(), ignored);
			}
			json.propertyName("items");
			json.startArray();
			long count = 0;
			boolean hasMore = false;
			// The loop reads at most limit+1 rows. With limit 25 and 26 rows remaining, rows 1 to
			// 25 are written; the 26th is consumed only to set hasMore and is never written.
			while (rs.next()) {
				if (count == limit) {
					hasMore = true;
					break;
				}
				HyperlinkSet links = null;
				if (createHyperLinks) {
					// An item gets a self link only when one can be built from its row; otherwise
					// links stays null and the item is written without one.
					String self = hyperlinks.collectionItemLink(rs);
					if (self != null) {
						links = Hyperlinks.setBuilder().add("self", self).build();
					}
				}
				// The ignored set is applied while reading, so dropped columns never reach the
				// item writer.
				Map<String, Object> item = deps.resultSets.columns(rs, ignored);
				writer.writeItem(item, links, options);
				count++;
			}
			json.endArray();
			json.propertyName("hasMore");
			json.value(hasMore);
			// limit is written only for bounded pages, while offset and count are written for
			// every page.
			if (limit != Long.MAX_VALUE) {
				json.propertyName("limit");
				json.value(limit);
			}
			json.propertyName("offset");
			json.value(offset);
			json.propertyName("count");
			json.value(count);
			if (includeLinks()) {
				writer.writeLinks(links(uri, hyperlinks, limit, offset, hasMore));
			}
			json.endObject();
			json.flush();
		} catch (SQLException e) {
			throw ResourceGeneratorErrors.getInstance().handle(e);
		}
	}

	/**
	 * self and edit both use the reverted request URI, and describedby uses the metadata link from
	 * ResourceHyperlinks. Page links appear only for bounded pages: first always, prev when offset
	 * > 0, next when hasMore. For example, limit 25 and offset 10 give prev at max(10-25,0)=0 and
	 * next at 35.
	 */
	private HyperlinkSet links(UriRequest uri, ResourceHyperlinks hyperlinks, long limit, long offset, boolean hasMore) {
		HyperlinkSet.Builder links = Hyperlinks.setBuilder();
		String self = uri.getAbsoluteLocation();
		links.add("self", self);
		if (editable()) {
			links.add("edit", self);
		}
		if (hasMetadata()) {
			links.add("describedby", hyperlinks.metadata());
		}
		if (limit != Long.MAX_VALUE) {
			links.add("first", page(uri, 0, limit, false));
			if (offset > 0) {
				links.add("prev", page(uri, Math.max(offset - limit, 0), limit, true));
			}
			if (hasMore) {
				links.add("next", page(uri, offset + limit, limit, true));
			}
		}
		return links.build();
	}

	/**
	 * @return the URI of the page starting at the offset
	 */
	private static String page(UriRequest uri, long offset, long limit, boolean withOffset) {
		// Both page and offset are removed first so a link never keeps a stale position; first,
		// built without offset, then points at the start.
		UriRequest.Builder b = uri.modify().removeParameter(PAGE).removeParameter(OFFSET);
		if (withOffset) {
			b.setParameter(OFFSET, Long.toString(offset));
		}
		// The limit is carried into a link only when the request named one, so links never add a
		// limit the client did not give.
		if (uri.getQueryParameters().get(LIMIT) != null) {
			b.setParameter(LIMIT, Long.toString(limit));
		}
		return b.build().getAbsoluteLocation();
	}

	private void writeMetadata(JSONWriter json, ResultSetMetaData metadata, Set<String> ignored) throws SQLException {
		// Every column is entered with a null alias, and the generator fills in a JSON alias for
		// each. Ignored columns are included here, so aliases are computed over the full column
		// list.
		Map<String, String> aliasing = new HashMap<>();
		for (int column = 1; column <= metadata.getColumnCount(); column++) {
			aliasing.put(metadata.getColumnName(column), null);
		}
		aliasing = AliasingGenerator.ALIASINGGENERATOR.generateAliasings(AliasingGenerator.NAME2ALIASING, aliasing);
		json.propertyName("metadata");
		json.startArray();
		for (int column = 1; column <= metadata.getColumnCount(); column++) {
			String name = metadata.getColumnName(column);
			if (ignored.contains(name)) {
				continue;
			}
			json.startObject();
			json.property("columnName", name);
			json.property("jsonColumnName", AliasingGenerator.getAlias(aliasing, name));
			json.property("columnTypeName", metadata.getColumnTypeName(column));
			json.property("columnClassName", metadata.getColumnClassName(column));
			json.propertyName("precision");
			json.value(metadata.getPrecision(column));
			json.propertyName("scale");
			json.value(metadata.getScale(column));
			json.propertyName("isNullable");
			// JDBC reports nullability as an int code, not a boolean, and that code is written as
			// is.
			json.value(metadata.isNullable(column));
			json.endObject();
		}
		json.endArray();
	}

	/**
	 * JDBC collection resource builder.
	 * <p>
	 * Not thread-safe.
	 * </p>
	 */
	static class Builder implements JDBCCollectionResource.Builder {

		Builder(Dependencies deps) {
			this.deps = deps;
		}

		@Override
		public JDBCCollectionResource build() {
			return new JDBCCollectionResourceImpl(this);
		}

		@Override
		public Builder createHyperLinks(boolean createHyperLinks) {
			this.createHyperLinks = createHyperLinks;
			return this;
		}

		@Override
		public Builder describedBy(String describedBy) {
			this.describedBy = describedBy;
			return this;
		}

		@Override
		public Builder editable(boolean editable) {
			this.editable = editable;
			return this;
		}

		@Override
		public Builder hasMetadata(boolean hasMetadata) {
			this.hasMetadata = hasMetadata;
			return this;
		}

		@Override
		public Builder ignoreFields(Iterable<String> fields) {
			ignoreFields.add(fields);
			return this;
		}

		@Override
		public Builder ignoreFields(String... fields) {
			return ignoreFields(Iterables.iterable(fields));
		}

		@Override
		public Builder includeKeyFields(boolean includeKeyFields) {
			this.includeKeyFields = includeKeyFields;
			return this;
		}

		@Override
		public Builder includeLinks(boolean includeLinks) {
			this.includeLinks = includeLinks;
			return this;
		}

		@Override
		public Builder includeResultSetMetadata(boolean includeResultSetMetadata) {
			this.includeResultSetMetadata = includeResultSetMetadata;
			return this;
		}

		@Override
		public Builder keyFields(Iterable<String> fields) {
			keyFields.add(fields);
			return this;
		}

		@Override
		public Builder keyFields(String... fields) {
			return keyFields(Iterables.iterable(fields));
		}

		@Override
		public Builder mapItemToRootObject(boolean mapItemToRootObject) {
			this.mapItemToRootObject = mapItemToRootObject;
			return this;
		}

		@Override
		public Builder pageSize(long pageSize) {
			this.pageSize = pageSize;
			return this;
		}

		@Override
		public Builder resourceBundle(String resourceBundle) {
			this.resourceBundle = resourceBundle;
			return this;
		}

		/**
		 * New builders default to editable, with metadata, links and key fields included.
		 */
		private boolean createHyperLinks = true;
		private final Dependencies deps;
		private String describedBy;
		private boolean editable = true;
		private boolean hasMetadata = true;
		private final ImmutableSet.Builder<String> ignoreFields = Immutables.sets().builder();
		private boolean includeKeyFields = true;
		private boolean includeLinks = true;
		private boolean includeResultSetMetadata;
		private final ImmutableSet.Builder<String> keyFields = Immutables.sets().builder();
		private boolean mapItemToRootObject;
		/**
		 * Left at 0, a request with no pagination state gets one unbounded page.
		 */
		private long pageSize;
		private String resourceBundle;
	}

	/**
	 * These query parameter names are removed and set again by page() to build page links.
	 */
	private static final String LIMIT = "limit";
	private static final String OFFSET = "offset";
	private static final String PAGE = "page";

	private final boolean createHyperLinks;
	private final transient Dependencies deps;
	private final String describedBy;
	private final boolean includeResultSetMetadata;
	private final long pageSize;
}
