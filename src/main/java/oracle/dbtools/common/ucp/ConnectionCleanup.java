package oracle.dbtools.common.ucp;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.jdbc.OracleConnection;

/**
 * Cleans up a connection after a call made on it, so that the next call starts afresh: clears the
 * client information set for the call and, if asked, resets the PL/SQL package state.
 */
public class ConnectionCleanup {

	/**
	 * Creates a new instance.
	 * 
	 * @param log               the log.
	 * @param resetPackageState whether to reset the package state of Oracle connections.
	 */
	public ConnectionCleanup(Log log, boolean resetPackageState) {
		this.connections = new Connections(log);
		this.log = log;
		this.resetPackageState = resetPackageState;
	}

	/**
	 * Cleans up a connection. Failures are logged, not thrown.
	 * 
	 * @param conn the connection.
	 */
	public void cleanup(Connection conn) {
		if (conn == null) {
			return;
		}
		// Client information is cleared for every connection, whether or not the package state is
		// reset.
		connections.purgeClientInfo(conn);
		// The reset runs only when asked for at construction, and only on Oracle connections.
		if (resetPackageState && JDBCTypes.isInstanceOf(OracleConnection.class, conn)) {
			try {
				connections.resetPackageState(conn);
			} catch (SQLException e) {
				// A failed reset is only logged: the connection is neither marked invalid nor
				// closed.
				log.fine(e);
			}
		}
	}

	private final Connections connections;
	private final Log log;
	private final boolean resetPackageState;
}
