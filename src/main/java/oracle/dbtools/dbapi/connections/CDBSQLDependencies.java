package oracle.dbtools.dbapi.connections;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;

import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.ResultSets;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;
import oracle.dbtools.rest.script.SQLDependencies;

/**
 * The services the statements of a database API request run with, on a connection to
 * the container database, as its administrator (the CDB_ADMINISTRATOR connection of the database API's pluggable database routes).
 * Those routes have no other connection: there it also serves as the {@link SQLDependencies} of the
 * resource modules they delegate to.
 */
@Provides({ CDBSQLDependencies.class, SQLDependencies.class })
public class CDBSQLDependencies extends SQLDependencies {

	// @Named("cdb_admin") selects the container database connection. PDBSQLDependencies takes the
	// unqualified Connection instead, so this qualifier is what keeps the two sets of services on
	// different connections.
	@Inject
	public CDBSQLDependencies(Log log, Configuration conf, @Named("cdb_admin") Connection conn, JSONStreams json, ResourceIdentifiers ids,
			ResultSets resultSets, Statements stmts, JDBCStatements jdbc, JDBCPagination pagination,
			JDBCCollectionResources resources) {
		super(log, conf, conn, json, ids, resultSets, stmts, jdbc, pagination, resources);
	}
}
