package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Changes an expired password while connecting: the driver logs in with the old password and sets
 * the new one (the connection property oracle.jdbc.newPassword).
 */
public class ResetPasswordHelper {

	/**
	 * Opens a connection with the properties given.
	 */
	public interface DataSourceConnector {
		Connection connect(String url, Properties props) throws SQLException;
	}

	/**
	 * Connects with the new password set; afterwards props hold the new password.
	 *
	 * @param expired the error that reported the expired password, thrown again when no new
	 *                password is given
	 */
	public Connection resetAndReconnect(ScriptRunnerContext ctx, String username, String url, Properties props,
			String newPassword, SQLException expired, DataSourceConnector connector) throws SQLException {
		// Null or empty means no new password, so the original expiry error is rethrown.
		if (newPassword == null || newPassword.isEmpty()) {
			throw expired;
		}
		// The new-password property goes only into the copy and is never put into props.
		Properties reset = new Properties();
		reset.putAll(props);
		reset.setProperty("oracle.jdbc.newPassword", newPassword);
		Connection conn = connector.connect(url, reset);
		// Reached only after a successful connect. A failed connect leaves props unchanged.
		props.setProperty("password", newPassword);
		return conn;
	}
}
