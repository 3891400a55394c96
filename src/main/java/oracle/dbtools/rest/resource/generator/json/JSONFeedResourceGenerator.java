/*
 * Serves the handler's query as a feed. The legacy base prepares and runs the query and starts
 * pagination, then this class passes the rows and the page state to the injected feed resource,
 * which writes the response.
 */
package oracle.dbtools.rest.resource.generator.json;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.sql.ResultSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.pagination.Pagination;
import oracle.dbtools.plugin.api.pagination.PaginationState;
import oracle.dbtools.rest.resource.generator.BuiltInResourceGenerators;
import oracle.dbtools.rest.resource.jdbc.JDBCResources;
import oracle.dbtools.rest.resource.jdbc.LegacyFeedResource;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * The rows of the handler's query as a feed: the first column of each row is the URI of its item.
 */
@Provides
@Named(BuiltInResourceGenerators.JSON_FEED)
public class JSONFeedResourceGenerator extends LegacyJSONResourceGeneratorBase {

	/**
	 * Keeps the feed resource for writing responses; the JDBC resources, pagination and SQL
	 * dependencies go to the base.
	 */
	@Inject
	JSONFeedResourceGenerator(JDBCResources jdbc, Pagination pagination, SQLDependencies sqlDeps,
			LegacyFeedResource resource) {
		super(jdbc, pagination, sqlDeps);
		this.resource = resource;
	}

	/**
	 * The base calls this with a result set it still owns and closes after this returns, so the
	 * feed resource must write every row before returning; the page state is passed on unchanged.
	 */
	@Override
	void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs, PaginationState state)
			throws IOException {
		resource.generate(request, response, rs, state);
	}

	private final LegacyFeedResource resource;
}
