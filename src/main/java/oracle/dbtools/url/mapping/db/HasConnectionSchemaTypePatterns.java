package oracle.dbtools.url.mapping.db;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.http.routes.RoutePatternSet;

/**
 * Names the kind of database connection the requests of some paths need, for example an
 * administrator's. A provider annotated with {@code BelongsTo} has its paths below the base path of
 * each version of that API.
 */
public interface HasConnectionSchemaTypePatterns {

	/**
	 * @return the kind of connection of each path pattern
	 */
	public RoutePatternSet<ConnectionSchemaType> patterns();
}
