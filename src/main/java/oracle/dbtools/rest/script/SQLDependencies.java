package oracle.dbtools.rest.script;

import jakarta.inject.Inject;

import java.sql.Connection;

import oracle.dbtools.common.stmt.Statements;
import oracle.dbtools.common.stmt.jdbc.JDBCStatements;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.rest.resource.ResourceIdentifiers;
import oracle.dbtools.rest.resource.jdbc.Dependencies;
import oracle.dbtools.rest.resource.jdbc.JDBCCollectionResources;
import oracle.dbtools.rest.resource.jdbc.ResultSets;
import oracle.dbtools.rest.resource.pagination.jdbc.JDBCPagination;

/**
 * The services a SQL script needs to run on the connection of the request and to write its
 * results.
 * <p>
 * <em>Immutable</em>, thread-safe.
 * </p>
 */
@Provides
public class SQLDependencies extends Dependencies {

	@Inject
	public SQLDependencies(Log log, Configuration conf, Connection conn, JSONStreams json, ResourceIdentifiers ids,
			ResultSets resultSets, Statements stmts, JDBCStatements jdbc, JDBCPagination pagination,
			JDBCCollectionResources resources) {
		// The same pagination goes to the superclass for the writers and into the field below, so
		// queries and their writers paginate alike.
		super(log, json, ids, resultSets, pagination, conf);
		// Every argument is kept as given; none is checked for null here.
		this.conn = conn;
		this.stmts = stmts;
		this.jdbc = jdbc;
		this.pagination = pagination;
		this.resources = resources;
	}

	/**
	 * The connection the statements run on.
	 */
	public final Connection conn;
	public final JDBCStatements jdbc;
	/**
	 * The pagination of queries, also used as the {@link Dependencies#pagination} of the writers.
	 */
	public final JDBCPagination pagination;
	public final JDBCCollectionResources resources;
	public final Statements stmts;
}
