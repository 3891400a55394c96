package oracle.dbtools.rest.schema;

import java.sql.Connection;
import java.util.Objects;

import oracle.dbtools.http.routes.RoutePatterns;

/**
 * The key of the web service schema of a database schema in the cache: the name of the schema.
 * The connection and patterns it is loaded with travel along but are not part of the key.
 */
final class GetWebServiceSchemaRequest {

	GetWebServiceSchemaRequest(Connection conn, String jdbcSchema, RoutePatterns patterns) {
		this.conn = conn;
		this.jdbcSchema = jdbcSchema;
		this.patterns = patterns;
	}

	@Override
	public boolean equals(Object obj) {
		// Only the schema name counts. Requests for the same schema made on different connections
		// are equal, so a cache keeps one entry per schema. Two null names are also equal.
		return obj instanceof GetWebServiceSchemaRequest
				&& Objects.equals(jdbcSchema, ((GetWebServiceSchemaRequest) obj).jdbcSchema);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(jdbcSchema);
	}

	final Connection conn;
	final String jdbcSchema;
	final RoutePatterns patterns;
}
