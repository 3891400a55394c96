package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A connection given by its URL. The URL may carry the credentials in front, as
 * {@code [USERNAME=scott,PASSWORD=tiger]jdbc:...}; the JDBC URL is the rest.
 */
public class ConnectionDetails {

	private final String url;
	private final String jdbcUrl;
	private final String username;
	private final String password;
	private String driver;
	private Connection conn;

	/**
	 * "[USERNAME=a,PASSWORD=b]jdbc:x" gives user a, password b and JDBC URL "jdbc:x". Keys are
	 * trimmed and matched in any case. Values are taken as written, so they can't hold ',' or ']'.
	 * Without a ']', the whole URL is the JDBC URL; a null URL gives "".
	 */
	public ConnectionDetails(String url) {
		this.url = url;
		String rest = url == null ? "" : url;
		String user = null;
		String pwd = null;
		if (rest.startsWith("[")) {
			int close = rest.indexOf(']');
			if (close > 0) {
				for (String pair : rest.substring(1, close).split(",")) {
					int equals = pair.indexOf('=');
					// Pairs with no '=' or an empty key are skipped, and unknown keys are ignored.
					// A later pair wins over an earlier one.
					if (equals > 0) {
						String key = pair.substring(0, equals).trim();
						String value = pair.substring(equals + 1);
						if (key.equalsIgnoreCase("USERNAME")) {
							user = value;
						} else if (key.equalsIgnoreCase("PASSWORD")) {
							pwd = value;
						}
					}
				}
				rest = rest.substring(close + 1);
			}
		}
		this.jdbcUrl = rest;
		this.username = user;
		this.password = pwd;
	}

	/**
	 * The URL as given, credentials included.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * The class name of the driver that accepts the URL.
	 */
	public String getDriver() {
		// Found once and kept. On failure it is logged at FINE, null is returned, and the next
		// call tries again.
		if (driver == null) {
			try {
				Driver accepting = DriverManager.getDriver(jdbcUrl);
				driver = accepting.getClass().getName();
			} catch (SQLException e) {
				Logger.getLogger(getClass().getName()).log(Level.FINE, e.getLocalizedMessage(), e);
			}
		}
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	/**
	 * The connection: the one set, else a new one opened through the driver; null when it cannot
	 * be opened.
	 */
	public Connection getConn() {
		// Opened once and kept. An empty user or password is not passed to the driver. A failure
		// is logged, null is returned, and the next call tries again.
		if (conn == null) {
			Properties properties = new Properties();
			if (username != null && !username.isEmpty()) {
				properties.setProperty("user", username);
			}
			if (password != null && !password.isEmpty()) {
				properties.setProperty("password", password);
			}
			try {
				conn = DriverManager.getConnection(jdbcUrl, properties);
			} catch (SQLException e) {
				Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getLocalizedMessage(), e);
			}
		}
		return conn;
	}

	public void setConn(Connection conn) {
		this.conn = conn;
	}
}
