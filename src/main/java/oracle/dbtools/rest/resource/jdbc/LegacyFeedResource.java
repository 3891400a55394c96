package oracle.dbtools.rest.resource.jdbc;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationState;

/**
 * Writes a page of the rows of a query as a feed: like a query, with the first column of each
 * row, resolved against the request, as the {@code uri} of its item.
 */
@Provides
public class LegacyFeedResource {

	@Inject
	public LegacyFeedResource(Log log, JSONStreams json, LegacyResultSets resultSets) {
		// Builds its own query resource from the same services. Feed output differs only by the
		// flag passed to generate.
		this.query = new LegacyQueryResource(log, json, resultSets);
	}

	public void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs, PaginationState state)
			throws IOException {
		// true makes the first column of each row the uri of its item.
		query.generate(request, response, rs, state, true);
	}

	private final LegacyQueryResource query;
}
