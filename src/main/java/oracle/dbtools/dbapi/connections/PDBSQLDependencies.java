package oracle.dbtools.dbapi.connections;

import jakarta.inject.Inject;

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
 * the database the request is mapped to, as its administrator (the ADMINISTRATOR connection of the database API's routes).
 */
@Provides
public class PDBSQLDependencies extends SQLDependencies {

	/**
	 * Takes the unqualified Connection, the one mapped to the request. The container database
	 * administrator connection reaches CDBSQLDependencies through its own qualifier.
	 */
	@Inject
	public PDBSQLDependencies(Log log, Configuration conf, Connection conn, JSONStreams json, ResourceIdentifiers ids,
			ResultSets resultSets, Statements stmts, JDBCStatements jdbc, JDBCPagination pagination,
			JDBCCollectionResources resources) {
		super(log, conf, conn, json, ids, resultSets, stmts, jdbc, pagination, resources);
	}
}
