/*
 * Turns injected JSON streams, filter clause builder, JDBC pagination and entity-tag parser into
 * one shared `Dependencies` bundle at construction. Each `requestParser` call then returns a
 * fresh, independent builder that reuses that bundle.
 */
package oracle.dbtools.rest.requests;

import jakarta.inject.Inject;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.servlet.EntityTags;
import oracle.dbtools.query.filtering.ClauseBuilder;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

@Provides
public class RequestParametersProvider implements RequestParameters {

	private final RequestParametersParserImpl.Dependencies deps;

	@Inject
	public RequestParametersProvider(JSONStreams json, ClauseBuilder filters, JDBCPagination pagination,
			EntityTags entityTags) {
		super();
		this.deps = new RequestParametersParserImpl.Dependencies(json, filters, pagination, entityTags);
	}
	
	@Override
	public RequestParametersParser.Builder requestParser() {
		return new RequestParametersParserImpl.Builder(this.deps);
	}
}
