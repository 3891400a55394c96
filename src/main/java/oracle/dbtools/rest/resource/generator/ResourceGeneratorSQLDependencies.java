/*
 * Gives the SQL script dependencies the connection chosen by ResourceGeneratorConnections. That is
 * the request's connection, else the REST enabled schema's, else the PL/SQL gateway's, else the
 * container database administrator's, so scripts run by resource generators work on that
 * connection. Every other dependency is passed to SQLDependencies unchanged.
 */
package oracle.dbtools.rest.resource.generator;

import jakarta.inject.Inject;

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
 * The dependencies of the scripts resource generators run: on the connection of the resource
 * generators.
 */
@Provides
public class ResourceGeneratorSQLDependencies extends SQLDependencies {

	@Inject
	public ResourceGeneratorSQLDependencies(Log log, Configuration conf, ResourceGeneratorConnections connections,
			JSONStreams json, ResourceIdentifiers ids, ResultSets resultSets, Statements stmts, JDBCStatements jdbc,
			JDBCPagination pagination, JDBCCollectionResources resources) {
		// getConnection returns null when none of the candidate connections was provided; that
		// null is passed on as it is.
		super(log, conf, connections.getConnection(), json, ids, resultSets, stmts, jdbc, pagination, resources);
	}
}
