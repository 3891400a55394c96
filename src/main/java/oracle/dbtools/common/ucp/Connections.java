/*
 * Manages pooled JDBC connections for a labelling pool. It builds label sets for container, schema
 * and cleanup mode, switches containers, closes proxy sessions, resets session state, and closes
 * or evicts connections. The cost constants are read by LabelingCallback to weigh label changes. A
 * static instance bound to the global log serves callers that do not use injection.
 */
package oracle.dbtools.common.ucp;

import jakarta.inject.Inject;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import oracle.dbtools.common.concurrent.RetryStrategy;
import oracle.dbtools.common.logging.GlobalLog;
import oracle.dbtools.common.util.SortedProperties;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;
import oracle.ucp.ConnectionLabelingCallback;
import oracle.ucp.jdbc.LabelableConnection;
import oracle.ucp.jdbc.ValidConnection;

@Provides
public class Connections {
	
	
	@Inject
	public Connections(Log log) {
		this.log = log;
	}
	
	public ConnectionLabelingCallback callback(RetryStrategy retries, Set<String> schemaBlacklist) {
		return new LabelingCallback(log, this, retries, schemaBlacklist);
	}

	/**
	 * A null or NONE mode returns the given labels unchanged. Any other mode returns a new
	 * SortedProperties built from them, with the cleanup label set to the mode's string form.
	 */
	Properties cleanupModeLabel(Properties labels, ConnectionCleanupMode mode) {
		if (mode == null || ConnectionCleanupMode.NONE == mode) {
			return labels;
		}
		
		Properties modified = new SortedProperties(labels);
		modified.put(Connections.CLEANUP_LABEL, mode.toString());
		return modified;
	}

	public void close(Connection conn) {
		Objects.requireNonNull(conn);

		try {
			// A connection that is already closed cannot run cleanup statements, so it is only
			// marked invalid before close is still attempted.
			if (isClosed(conn)) {
				markInvalid(conn);
			} else {
				cleanup(conn);
			}

			try {
				conn.close();
			} catch (SQLException e) {
				log.fine(e);
			} catch (Throwable e) {
				log.warning(e);
			}
		} catch (RuntimeException e) {
			log.fine(e);
			evict(conn);
		}
	}
	
	public boolean isProxied(Connection conn) {
		if (conn != null && JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
			return JDBCTypes.downcast(conn, OracleConnection.class).isProxySession();
		}
		return false;
	}

	public Properties label(String container, String schema) {
		Properties label = new SortedProperties();
		if (container != null) {
			label.put(CONTAINER_LABEL, container);
		}
		if (schema != null) {
			label.put(SCHEMA_LABEL, schema);
		}
		return label;
	}

	/**
	 * Acts only on Oracle connections; a failure to clear client info is logged at fine level and
	 * not rethrown.
	 */
	public void purgeClientInfo(Connection conn) {
		if (JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
			try {
				// reset client info on the connection
				conn.setClientInfo("OCSID.CLIENTID", null);
				conn.setClientInfo("OCSID.ACTION", null);
				conn.setClientInfo("OCSID.MODULE", null);
				conn.setClientInfo("OCSID.ECID", null);
			} catch (SQLException e) {
				log.fine(e);
			}
		}
	}
	
	/**
	 * Returns true only when the proxy session close succeeds. The schema label is then removed,
	 * so the pool's labels no longer name the proxied schema. Non-Oracle connections and SQL
	 * errors return false.
	 */
	boolean closeProxySession(Connection conn) {
		try {
			if (!JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
				return false;
			}
			JDBCTypes.downcast(conn, OracleConnection.class).close(OracleConnection.PROXY_SESSION);
			if (conn instanceof LabelableConnection) {
				((LabelableConnection)conn).removeConnectionLabel(SCHEMA_LABEL);
			}
			return true;
		} catch (SQLException e) {
			log.fine(e);
			return false;
		}
	}

	void evict(Connection conn) {
		try {
			markInvalid(conn);
			conn.close();
		} catch (SQLException e) {
			log.fine(e);
		}
	}

	/**
	 * A ValidConnection whose validity check throws is reported as invalid; connections of other
	 * types are always reported as valid.
	 */
	boolean isInvalid(Connection conn) {
		if (conn instanceof ValidConnection) {
			try {
				return !((ValidConnection) conn).isValid();
			} catch (SQLException e) {
				log.fine(e);
				return true;
			}
		}
		return false;
	}

	void markInvalid(Connection conn) {
		Objects.requireNonNull(conn);
		if (conn instanceof ValidConnection) {
			try {
				((ValidConnection) conn).setInvalid();
			} catch (SQLException e) {
				log.fine(e);
			} catch (Throwable e) {
				log.warning(e);
			}
		}
	}

	/**
	 * Does nothing for a null container or a non-Oracle connection. The name is placed inside
	 * double quotes in the ALTER SESSION statement. After it runs, switching to CDB$ROOT removes
	 * the container label, and any other name is stored as the label.
	 */
	void setContainer(Connection conn, String container) throws SQLException {
		if (container == null) {
			return;
		}

		if (!JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
			return;
		}

		String text = MessageFormat.format(SET_CONTAINER, container);
		try (PreparedStatement stmt = conn.prepareStatement(text)) {
			stmt.execute();
			if (CDB_ROOT.equalsIgnoreCase(container)) {
				((LabelableConnection) conn).removeConnectionLabel(CONTAINER_LABEL);
			} else {
				((LabelableConnection) conn).applyConnectionLabel(CONTAINER_LABEL, container);
			}
		}
	}

	String url(Connection conn) {
		String url = "unknown";
		if (conn != null) {
			try {
				url = conn.getMetaData().getURL();
			} catch (SQLException e) {
				url = "unknown";
			}
		}
		return url;
	}

	private void cleanup(Connection conn) {
		purgeClientInfo(conn);
		if (!JDBCTypes.isInstanceOf(OracleConnection.class, conn) || !(conn instanceof LabelableConnection)) {
			// Non Oracle connections: commit any outstanding work.
			try {
				if (conn != null) {
					conn.commit();
				}
			} catch (SQLException e) {
				log.fine(e);
			}
			return;
		}

		try {
			// The mode is read from the connection itself. NONE leaves the session as it is and
			// DISPOSE closes the proxy session. Any other mode runs the package-state reset.
			ConnectionCleanupMode mode = ConnectionCleanupMode.from(conn);
			switch (mode) {
			case NONE:
				break;
			case DISPOSE:
				closeProxySession(conn);
				break;
			default:
				resetPackageState(conn);
				break;
			}
		} catch (SQLException e) {
			log.fine(e);
		}
	}

	/**
	 * If the closed state cannot be read, the connection is treated as open, so close() still
	 * attempts cleanup on it.
	 */
	private boolean isClosed(Connection conn) {
		boolean result;
		try {
			result = conn.isClosed();
		} catch (SQLException e) {
			result = false;
			log.fine(e);
		}
		return result;
	}

	/**
	 * Runs a PL/SQL block that reinitialises package state, sets CURRENT_SCHEMA back to the
	 * session user, and commits.
	 */
	void resetPackageState(Connection conn) throws SQLException {
		try (CallableStatement stmt = conn.prepareCall(PKG_RESET_STMT)) {
			stmt.execute();
		}
	}

	public static Connections getInstance() {
		return INSTANCE;
	}

	private static final Connections INSTANCE = new Connections(GlobalLog.getInstance());

	private static final String ACTION = "OCSID.ACTION";

	private static final String CLIENT_ID = "OCSID.CLIENTID";

	private static final String ECID = "OCSID.ECID";

	static final String CDB_ROOT = "CDB$ROOT";

	public static final String CLEANUP_LABEL = "oracle.dbtools.jdbc.label.cleanup";

	public static final String CONTAINER_LABEL = "oracle.dbtools.jdbc.label.container";

	public static final String INVALID_PROXY = "ORACLE.DBTOOLS.INVALID-PROXY";

	private static final String MODULE = "OCSID.MODULE";

	private static final String PKG_RESET_STMT = "begin\n" + " dbms_session.modify_package_state(dbms_session.reinitialize);\n" + " EXECUTE IMMEDIATE 'ALTER SESSION SET CURRENT_SCHEMA='||SYS_CONTEXT('USERENV','SESSION_USER');" + "  commit; \n" + "end;";

	public static final String SCHEMA_LABEL = "oracle.dbtools.jdbc.label.schema";

	private static final String SET_CONTAINER = "alter session set container = \"{0}\"";

	static final int CLEANUP_MODE_COST = 1;

	static final int CONTAINER_SWITCH_COST = 7;

	static final int PROXY_CONNECT_COST = 11;
	
	private final Log log;

}
