/*
 * Builds a fixed table that pairs DBAPI URL path patterns with the ConnectionSchemaType each one
 * needs, and hands it out through the HasConnectionSchemaTypePatterns interface. The injected
 * RoutePatterns factory is used only once, in the constructor, and the built set is then kept and
 * returned as is.
 */
package oracle.dbtools.dbapi;

import jakarta.inject.Inject;

import oracle.dbtools.common.jdbc.provider.ConnectionSchemaType;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.url.mapping.db.HasConnectionSchemaTypePatterns;

@Provides
@BelongsTo("ords-db-api")
public class DBAPIAdminResources implements HasConnectionSchemaTypePatterns {

	/**
	 * Assigned once in the constructor and never replaced, so every patterns() call returns the
	 * same set.
	 */
	private final RoutePatternSet<ConnectionSchemaType> patterns;

	@Inject
	DBAPIAdminResources(RoutePatterns routes) {
		// The :pdb_name and :instance_id segments stand for a value in the request path, while
		// build() closes the chain and yields the finished set.
		patterns = routes
				.patternSet(ConnectionSchemaType.class)
				//PDB management
				.add("/database/pdbs/", 									    ConnectionSchemaType.CDB_ADMINISTRATOR)
				.add("/database/pdbs/:pdb_name/", 								ConnectionSchemaType.CDB_ADMINISTRATOR)
				.add("/database/pdbs/:pdb_name/status", 						ConnectionSchemaType.CDB_ADMINISTRATOR)
				//open service broker
				.add("/openservicebroker/v2/catalog", 			                ConnectionSchemaType.TARGET_BASED_ADMINISTRATOR)
				.add("/openservicebroker/v2/service_instances/:instance_id",            ConnectionSchemaType.TARGET_BASED_ADMINISTRATOR)
				//datapump
				.add("/database/datapump/", 									ConnectionSchemaType.ADMINISTRATOR)
				//pdb snapshot
				.add("/database/snapshots/", 									ConnectionSchemaType.ADMINISTRATOR)
				//Admin APEX API
				.add("/apex/", 													ConnectionSchemaType.ADMINISTRATOR)
				//RDF graphs, in the schema's own networks
				.add("/database/rdf/", 											ConnectionSchemaType.DEFAULT)
				.add("/database/pdbs/", 										ConnectionSchemaType.CDB_ADMINISTRATOR)
				.build();
	}

	@Override
	public RoutePatternSet<ConnectionSchemaType> patterns() {
		return patterns;
	}
	
	
}
