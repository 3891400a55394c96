/*
 * Writes only the first row of a query's result set as one JSON object in the earlier format,
 * through a LegacyJSONWriter over the response writer that reads values with LegacyResultSets. Any
 * SQLException is passed to the generator's error handling and the exception it returns is thrown.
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
import oracle.dbtools.rest.resource.generator.error.ResourceGeneratorErrors;

/**
 * Writes the first row of a query as one object, in the earlier JSON format.
 */
@Provides
public class LegacyQueryOneRowResource {

	@Inject
	public LegacyQueryOneRowResource(Log log, JSONStreams json, LegacyResultSets resultSets) {
		this.log = log;
		this.json = json;
		this.resultSets = resultSets;
	}

	/**
	 * @throws JDBCItemDoesNotExistException if the query gives no row
	 */
	public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs) throws IOException {
		try {
			// An empty result set stops here, before any content type or body is written; rows
			// after the first are never read.
			if (!rs.next()) {
				throw new JDBCItemDoesNotExistException();
			}
			response.setContentType(ContentTypes.JSON.mediaType());
			JSONWriter writer = json.jsonWriter(response.getWriter());
			new LegacyJSONWriter(log, writer, UriRequest.uriRequest(request), resultSets).writeItem(rs,
					Collections.<String>emptySet(), null);
			// Pushes buffered JSON to the response before returning.
			writer.flush();
		} catch (SQLException e) {
			throw ResourceGeneratorErrors.getInstance().handle(e);
		}
	}

	private final JSONStreams json;
	private final Log log;
	private final LegacyResultSets resultSets;
}
