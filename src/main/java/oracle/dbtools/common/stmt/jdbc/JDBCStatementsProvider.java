/*
 * Builds statement wrappers over a connection. The Statement is encoded to SQL and prepared either
 * as a call or, when it declares generated columns, as a prepared statement that returns those
 * columns. The configured query timeout is applied, and the result is wrapped as a callable
 * BindableCallImpl or a BindableQueryImpl. The timeout is converted to seconds once at
 * construction, and every call wrapper created here uses the same map factory.
 */
package oracle.dbtools.common.stmt.jdbc;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.common.stmt.Statement;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * API Definitions - JDBCStatements
 */
@Provides
public class JDBCStatementsProvider implements JDBCStatements {
	@Inject
	public JDBCStatementsProvider(Log log, @Named("jdbc.statementTimeout") TimeDuration statementTimeout) {
		this.log = log;
		// Held in seconds because setQueryTimeout takes seconds; a negative value means no timeout
		// is set.
		this.statementTimeout = (int) statementTimeout.convertTo(TimeUnit.SECONDS);
		maps = Immutables.maps();
	}

	@Override
	public JDBCBatchStatements batchStatements(CharSequence text) {
		return new JDBCBatchStatementsImpl.Builder().append(text).build();
	}

	/**
	 * Creates a BindableCall.
	 */
	@Override
	public BindableCall call(Connection conn, Statement stmt) throws SQLException {
		PreparedStatement cStmt = prepareStatement(conn, stmt);
		// Call wrappers get the logger and map factory for their results; query wrappers only get
		// the statement.
		return new BindableCallImpl(log, cStmt, stmt, maps);
	}

	@Override
	public BindableQuery query(Connection conn, Statement stmt) throws SQLException {
		PreparedStatement pStmt = prepareStatement(conn, stmt);
		return new BindableQueryImpl(pStmt, stmt);
	}

	/**
	 * Creates a Query.
	 */
	@Override
	public QueryStatement query(PreparedStatement stmt) {
		return new QueryStatementAdapter(stmt);
	}

	/**
	 * Prepares a statement handling auto generated columns.
	 */
	private PreparedStatement prepareCall(Connection conn, String sql, String... generatedColumns) throws SQLException {
		PreparedStatement stmt = null;
		// Without generated columns the statement comes from prepareCall, which BindableCallImpl
		// needs for its CallableStatement cast; otherwise the column names are passed so
		// getGeneratedKeys returns them.
		if (NullOrEmpty.nullOrEmpty(generatedColumns)) {
			stmt = conn.prepareCall(sql);
		} else {
			stmt = conn.prepareStatement(sql, generatedColumns);
		}

		if (statementTimeout >= 0) {
			// A timeout of zero is still applied, and JDBC treats zero as no limit.
			stmt.setQueryTimeout(statementTimeout);
		}

		return stmt;
	}

	private PreparedStatement prepareStatement(Connection conn, Statement stmt) throws SQLException {
		String sql = Statement.encode(stmt);

		// The names are copied in iteration order, which is also the order bindGeneratedColumns
		// uses to match result columns to names.
		int size = Iterables.size(stmt.generatedColumns());
		String[] generatedColumns = new String[size];
		int i = 0;
		for (String generatedColumn : stmt.generatedColumns()) {
			generatedColumns[i] = generatedColumn;
			i++;
		}
		PreparedStatement cStmt = prepareCall(conn, sql, generatedColumns);

		return cStmt;
	}

	private final transient Log log;
	private final Maps maps;
	private final int statementTimeout;
}
