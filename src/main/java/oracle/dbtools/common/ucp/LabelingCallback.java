/*
 * Pool callback that turns a pooled connection into one matching the requested labels and
 * estimates what that change costs. cost() adds weighted differences in container, schema and
 * cleanup mode so the pool can compare candidates. configure() rejects blacklisted schemas and
 * checks that the connection is open. It then, in order, closes a mismatched proxy session,
 * switches container, proxies to the schema, records the cleanup mode label and turns off
 * auto-commit. Container switching and proxying run under a retry strategy that retries only the
 * max-sessions error.
 */
package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.util.Selector;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.LabelableConnection;
import oracle.ucp.jdbc.ValidConnection;

class LabelingCallback implements ConnectionLabelingCallback {
	
	
	LabelingCallback(Log log, Connections connections, RetryStrategy retries, Set<String> blackList) {
		this.log = log;
		this.connections = connections;

		// The strategy is derived from the supplied one through its builder, and only errors
		// accepted by RetryOnMaxSessions are retryable under it.
		this.retries = retries.modify()
				.retryableExceptions(RETRYABLE_EXCEPTIONS)
				.build();
		this.blackList = blackList;
	}

	@Override
	public boolean configure(Properties requestedLabels, Object connection) {

		Connection conn = (Connection) connection;
		try {
			String schema = requestedLabels.getProperty(Connections.SCHEMA_LABEL);
			if (!isAllowed(schema)) {
				String url = connections.url(conn);
				connections.close(conn);
				// Connection has been closed so no longer have a valid conn.
				throw new ConnectionLabelingException(ConnectionLabelingException.Phase.BLACKLIST, url, requestedLabels, new ForbiddenSchemaException(schema));
			}

			// The proxy session is closed before the container switch and the schema proxy is
			// opened after it, so the proxy is opened in the requested container.
			if (validateConnection(conn)) {
				closeProxySessionIfRequired(conn, requestedLabels);
				setContainer(conn, requestedLabels);
				proxyToSchema(conn, requestedLabels);
				configureCleanupMode(conn, requestedLabels);
				disableAutoCommit(conn, requestedLabels);
				return true;
			} else {
				// A closed connection is evicted, and returning false tells the pool the labels
				// were not applied.
				connections.evict(conn);
				return false;
			}
		} catch (ConnectionLabelingException e) {
			connections.close(conn);
			throw e;
		} catch (RuntimeException e) {
			log.warning(e);
			connections.evict(conn);
			return false;
		}
	}

	@Override
	public int cost(Properties requestedLabels, Properties currentLabels) {
		// Equal label sets, including both being null, cost nothing.
		if (Objects.equals(currentLabels, requestedLabels)) {
			return 0;
		}

		String currentContainer = currentLabels == null ? null : (String) currentLabels.get(Connections.CONTAINER_LABEL);
		String currentSchema = currentLabels == null ? null : (String) currentLabels.get(Connections.SCHEMA_LABEL);

		String requestedContainer = requestedLabels == null ? null : (String) requestedLabels.get(Connections.CONTAINER_LABEL);
		String requestedSchema = requestedLabels == null ? null : (String) requestedLabels.get(Connections.SCHEMA_LABEL);

		ConnectionCleanupMode currentCleanupMode = ConnectionCleanupMode.from(currentLabels);
		ConnectionCleanupMode requestedCleanupMode = ConnectionCleanupMode.from(requestedLabels);

		int cost = 0;

		// There is a heavier cost to changing containers.
		boolean sameContainer = Objects.equals(currentContainer, requestedContainer);
		if (!sameContainer) {
			cost += Connections.CONTAINER_SWITCH_COST;
		}

		// proxy connect cost applied when switching users, or switching containers
		// while a schema is involved.
		boolean sameSchemaName = Objects.equals(currentSchema, requestedSchema);
		// Proxy cost applies even when schema names match, if the containers differ and either
		// side names a schema. For example, current {container A, schema HR} to requested
		// {container B, schema HR} with the same cleanup mode costs 7 + 11 = 18. A change of
		// cleanup mode alone costs 1.
		if (!sameSchemaName || (!sameContainer && (currentSchema != null || requestedSchema != null))) {
			cost += Connections.PROXY_CONNECT_COST;
		}

		// cost of changing cleanup mode is cheap.
		boolean sameCleanupMode = Objects.equals(currentCleanupMode, requestedCleanupMode);
		if (!sameCleanupMode) {
			cost += Connections.CLEANUP_MODE_COST;
		}

		return cost;
	}

	/**
	 * Always throws. The return type lets callers write throw handle(...), so that branch ends
	 * there. Recoverable SQL errors and runtime exceptions also mark the connection invalid.
	 */
	ConnectionLabelingException handle(ConnectionLabelingException.Phase phase, Connection conn, Properties labels,
			Throwable cause) {
		String url = connections.url(conn);
		if (isConnectionCorrupted(cause)) {
			markInvalid(conn);
		}
		throw new ConnectionLabelingException(phase, url, labels, cause);
	}

	private void closeProxySessionIfRequired(Connection conn, Properties labels) {
		try {
			String existingContainer = label(conn, Connections.CONTAINER_LABEL);
			String requestedContainer = labels.getProperty(Connections.CONTAINER_LABEL);
			String existingSchema = label(conn, Connections.SCHEMA_LABEL);
			String requestedSchema = labels.getProperty(Connections.SCHEMA_LABEL);

			// A container or schema label that differs from the request forces the proxy session
			// to close. For non-Oracle connections, closeProxySession returns false without
			// acting.
			boolean mustClose = !Objects.equals(requestedContainer, existingContainer)
					|| !Objects.equals(requestedSchema, existingSchema);
			if (mustClose) {
				connections.closeProxySession(conn);
			}
		} catch (Exception e) {
			connections.markInvalid(conn);
			throw handle(ConnectionLabelingException.Phase.CLOSE_PROXY, conn, labels, e);
		}
	}

	private void configureCleanupMode(Connection conn, Properties labels) {
		String requestedCleanupMode = labels.getProperty(Connections.CLEANUP_LABEL);

		if (!(JDBCTypes.isInstanceOf(OracleConnection.class, conn)) || !(conn instanceof LabelableConnection)) {
			return;
		}
		try {
			String existingCleanupMode = label(conn, Connections.CLEANUP_LABEL);
			boolean cleanupChangeRequired = !Objects.equals(existingCleanupMode, requestedCleanupMode);
			if (cleanupChangeRequired) {
				// A null request removes an existing cleanup label, and a non-null request
				// overwrites it.
				if (requestedCleanupMode == null && existingCleanupMode != null) {
					((LabelableConnection) conn).removeConnectionLabel(Connections.CLEANUP_LABEL);
				}
				if (requestedCleanupMode != null) {
					((LabelableConnection) conn).applyConnectionLabel(Connections.CLEANUP_LABEL, requestedCleanupMode);
				}
			}
		} catch (Exception e) {
			connections.markInvalid(conn);
			throw handle(ConnectionLabelingException.Phase.CONFIGURE_CLEANUP_MODE, conn, labels, e);
		}
	}

	private void disableAutoCommit(Connection conn, Properties labels) {
		try {
			if (JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
				// stopping auto commit for oracle connections
				conn.setAutoCommit(false);
			}
		} catch (SQLException e) {
			throw handle(ConnectionLabelingException.Phase.DISABLE_AUTO_COMMIT, conn, labels, e);
		}
	}

	private boolean isAllowed(String schema) {
		// A null schema is always allowed. The name is upper-cased before lookup, so only
		// upper-case blacklist entries can match.
		return schema == null ? true : !blackList.contains(schema.toUpperCase());
	}

	private static boolean isConnectionCorrupted(Throwable cause) {
		return cause instanceof SQLRecoverableException || cause instanceof RuntimeException;
	}

	/**
	 * Returns null when the connection has no labels or lacks the given key.
	 */
	private String label(Connection conn, String label) throws SQLException {
		LabelableConnection labelled = JDBCTypes.downcast(conn, LabelableConnection.class);
		Properties labels = labelled.getConnectionLabels();
		return labels == null ? null : labels.getProperty(label);
	}

	private void markInvalid(Connection conn) {
		Objects.requireNonNull(conn);
		try {
			if (conn instanceof ValidConnection) {
				((ValidConnection) conn).setInvalid();
			}
		} catch (SQLException e) {
			log.fine(e);
		}
	}

	private void proxyToSchema(Connection conn, Properties labels) {
		String requestedSchema = labels.getProperty(Connections.SCHEMA_LABEL);
		if (requestedSchema == null || !JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
			// Nothing to proxy when no schema is requested or for non-Oracle connections.
			return;
		}

		try {
			String existingSchema = label(conn, Connections.SCHEMA_LABEL);
			boolean proxyRequired = !Objects.equals(existingSchema, requestedSchema);
			// When the schema label already matches, no proxy session is opened; the connection is
			// only probed with isValid using a one-second timeout.
			if (proxyRequired) {
				retries.execute(new ProxySchemaTask(requestedSchema, conn));
			} else {
				conn.isValid(1);
			}
		} catch (Exception e) {
			connections.markInvalid(conn);
			throw handle(ConnectionLabelingException.Phase.PROXY_TO_SCHEMA, conn, labels, e);
		}
	}

	private void setContainer(Connection conn, Properties labels) {
		try {
			String existingContainer = label(conn, Connections.CONTAINER_LABEL);
			String requestedContainer = labels.getProperty(Connections.CONTAINER_LABEL);
			// A null request when a container label exists still reaches Connections.setContainer,
			// which returns without action for a null container.
			if (!Objects.equals(existingContainer, requestedContainer)) {
				retries.execute(new SetContainerTask(requestedContainer, conn));
			}
		} catch (Exception e) {
			throw handle(ConnectionLabelingException.Phase.SET_CONTAINER, conn, labels, e);
		}
	}

	/**
	 * A connection whose closed state cannot be read is treated as unusable.
	 */
	private boolean validateConnection(Connection conn) {
		try {
			Objects.requireNonNull(conn);
			return !conn.isClosed();
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Retries only SQL exceptions whose error code equals MAX_SESSIONS_EXCEEDED; every other
	 * throwable is not retried.
	 */
	private static final class RetryOnMaxSessions implements Selector<Throwable> {

		@Override
		public Boolean apply(Throwable e) {
			if (e instanceof SQLException) {
				int errorCode = SQLExceptions.getErrorCode((SQLException) e);
				if (MAX_SESSIONS_EXCEEDED == errorCode) {
					return Boolean.TRUE;
				}
			}
			return Boolean.FALSE;
		}
	}

	/**
	 * Opens a proxy session with the schema as PROXY_USER_NAME. The schema label is applied only
	 * after that call returns, so a failed attempt does not set the new label.
	 */
	private final class ProxySchemaTask implements Callable<Void> {

		private ProxySchemaTask(String schema, Connection conn) {
			this.schema = schema;
			this.conn = conn;
		}

		@Override
		public Void call() throws Exception {
			Properties props = new Properties();
			props.setProperty("PROXY_USER_NAME", schema);

			JDBCTypes.downcast(conn, OracleConnection.class).openProxySession(1, props);
			((LabelableConnection) conn).applyConnectionLabel(Connections.SCHEMA_LABEL, schema);
			return null;
		}

		private final Connection conn;

		private final String schema;
	}

	/**
	 * Delegates to Connections.setContainer, so each retry attempt reruns both the ALTER SESSION
	 * statement and the relabelling.
	 */
	private final class SetContainerTask implements Callable<Void> {

		private SetContainerTask(String container, Connection conn) {
			this.container = container;
			this.conn = conn;
		}

		@Override
		public Void call() throws Exception {
			connections.setContainer(conn, container);
			return null;

		}

		private final Connection conn;

		private final String container;

	}

	private static final int MAX_SESSIONS_EXCEEDED = 18;

	private static final RetryOnMaxSessions RETRYABLE_EXCEPTIONS = new RetryOnMaxSessions();

	private final Set<String> blackList;

	private final Connections connections;

	private final Log log;

	private final RetryStrategy retries;

}
