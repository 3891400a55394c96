package oracle.dbtools.rest.versioning;

import jakarta.inject.Inject;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.http.versioning.APIDescription;
import oracle.dbtools.http.versioning.APIDescriptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.url.mapping.db.HasConnectionSchemaTypePatterns;

/**
 * The documents describing the versioned APIs (their versions and metadata catalogs, below their
 * base paths) are served with the connection of the schema of the request.
 */
@Provides
public class APIDescriptionConnectionSchemaTypePatterns implements HasConnectionSchemaTypePatterns {

	@Inject
	public APIDescriptionConnectionSchemaTypePatterns(RoutePatterns routes, APIDescriptions apis) {
		RoutePatternSet.Builder<ConnectionSchemaType> patterns = routes.patternSet(ConnectionSchemaType.class);
		// There is one pattern per base path, all on the DEFAULT schema type. A missing trailing
		// slash is added, so "x/api" is registered as "x/api/".
		for (APIDescription api : apis.basePathMap().values()) {
			String basePath = api.basePath().endsWith("/") ? api.basePath() : api.basePath() + "/";
			patterns.add(basePath, ConnectionSchemaType.DEFAULT);
		}
		// Built once, so API descriptions added later are not covered.
		this.patterns = patterns.build();
	}

	@Override
	public RoutePatternSet<ConnectionSchemaType> patterns() {
		return patterns;
	}

	private final RoutePatternSet<ConnectionSchemaType> patterns;
}
