/*
 * Streams one page of a result set as a JSON object holding an items array, then hasMore, limit,
 * offset, count and paging links. The pagination state sets limit and offset, and rows are written
 * by LegacyJSONWriter until the limit is reached, one extra row being read only to learn whether
 * more exist. The feed variant also gives each item a self URI taken from its first column.
 */
package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

/**
 * Writes a page of the rows of a query in the earlier JSON format:
 *
 * <pre>
 * { "items": [ {...} ], "hasMore": true, "limit": 25, "offset": 0, "count": 25, "first": {"$ref": "..."}, "next": {"$ref": "..."} }
 * </pre>
 */
@Provides
public class LegacyQueryResource {

	@Inject
	public LegacyQueryResource(Log log, JSONStreams json, LegacyResultSets resultSets) {
		this.log = log;
		this.json = json;
		this.resultSets = resultSets;
	}

	public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs, PaginationState state)
			throws IOException {
		generate(request, response, rs, state, false);
	}

	/**
	 * @param feed true when the first column of each row is the URI of its item
	 */
	void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs, PaginationState state,
			boolean feed) throws IOException {
		try {
			UriRequest uri = UriRequest.uriRequest(request);
			response.setContentType(ContentTypes.JSON.mediaType());
			JSONWriter writer = json.jsonWriter(response.getWriter());
			LegacyJSONWriter items = new LegacyJSONWriter(log, writer, uri, resultSets);
			// A missing state or non-positive limit means no limit: Long.MAX_VALUE, which also
			// leaves out the limit property and the paging links.
			long limit = state == null || state.limit() <= 0 ? Long.MAX_VALUE : state.limit();
			// Rows are not skipped by offset here; it is only echoed and used to build links, with
			// negative values reported as 0.
			long offset = state == null ? 0 : Math.max(state.offset(), 0);
			writer.startObject();
			writer.propertyName("items");
			writer.startArray();
			long count = 0;
			boolean hasMore = false;
			while (rs.next()) {
				// With limit 25, the 26th row fetched sets hasMore and ends the loop without being
				// written or counted.
				if (count == limit) {
					hasMore = true;
					break;
				}
				String self = null;
				if (feed) {
					Object id = rs.getObject(1);
					self = id == null ? null : uri.resolveLocation(id.toString());
				}
				items.writeItem(rs, Collections.<String>emptySet(), self);
				count++;
			}
			writer.endArray();
			writer.propertyName("hasMore");
			writer.value(hasMore);
			if (limit != Long.MAX_VALUE) {
				writer.propertyName("limit");
				writer.value(limit);
			}
			writer.propertyName("offset");
			writer.value(offset);
			writer.propertyName("count");
			writer.value(count);
			if (limit != Long.MAX_VALUE) {
				// Example: limit 25, offset 10 gives prev at offset max(10 - 25, 0) = 0 and, when
				// hasMore, next at offset 35.
				items.writeLinks("first", page(uri, 0),
						"prev", offset > 0 ? page(uri, Math.max(offset - limit, 0)) : null,
						"next", hasMore ? page(uri, offset + limit) : null);
			}
			writer.endObject();
			writer.flush();
		} catch (SQLException e) {
			throw ResourceGeneratorErrors.getInstance().handle(e);
		}
	}

	private static String page(UriRequest uri, long offset) {
		// Drops any existing page and offset parameters so the link carries only the new offset;
		// offset 0 adds none, giving the first page.
		UriRequest.Builder b = uri.modify().removeParameter("page").removeParameter("offset");
		if (offset > 0) {
			b.setParameter("offset", Long.toString(offset));
		}
		return b.build().getAbsoluteLocation();
	}

	private final JSONStreams json;
	private final Log log;
	private final LegacyResultSets resultSets;
}
