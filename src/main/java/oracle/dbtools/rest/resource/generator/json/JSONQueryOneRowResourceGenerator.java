/*
 * Serves the first row of the handler's query as one object in the earlier JSON format. The legacy
 * base binds and runs the query, then this class hands the result set to the injected one-row
 * resource, which writes it to the response.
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
import oracle.dbtools.rest.resource.jdbc.LegacyQueryOneRowResource;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * The first row of the handler's query as one object, in the earlier JSON format of queries.
 */
@Provides
@Named(BuiltInResourceGenerators.JSON_QUERY_SINGLE)
public class JSONQueryOneRowResourceGenerator extends LegacyJSONResourceGeneratorBase {

	/**
	 * Keeps the one-row resource; the JDBC resources, pagination and SQL dependencies go to the
	 * base.
	 */
	@Inject
	JSONQueryOneRowResourceGenerator(JDBCResources jdbc, Pagination pagination, SQLDependencies sqlDeps,
			LegacyQueryOneRowResource resource) {
		super(jdbc, pagination, sqlDeps);
		this.resource = resource;
	}

	/**
	 * Unlike the query and feed generators, this passes no page state, as the one-row resource
	 * takes only the request, response and rows; the base closes the rows after this returns.
	 */
	@Override
	void generate(HttpServletRequest request, HttpServletResponse response, ResultSet rs, PaginationState state)
			throws IOException {
		resource.generate(request, response, rs);
	}

	private final LegacyQueryOneRowResource resource;
}
