/*
 * Turns a provider's properties into a JDBC URL, a driver class and the properties the driver
 * gets, then opens the connection. getConnection first tries the driver class itself, loaded
 * through the loader DatabaseProvider.getClassLoader returns, and falls back to DriverManager with
 * the same URL and properties. The location keys are stripped before the driver sees anything,
 * while user, password and other keys pass through. Only the password counts as a secret.
 */
package oracle.dbtools.connections.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import oracle.dbtools.connections.ConnectionConstants;

/**
 * The creator of providers without a registered subtype: connections through a JDBC driver to the
 * URL of the customUrl property, or else to the Oracle database at hostname, port and service
 * name (or SID). The password is a secret, saved only when SavePassword is true.
 */
final class DefaultConnectionCreator extends ConnectionCreator implements ConnectionConstants {

	/**
	 * The creator has no fields, so one shared instance serves every provider.
	 */
	private static final DefaultConnectionCreator INSTANCE = new DefaultConnectionCreator();

	private static final String DEFAULT_DRIVER = "oracle.jdbc.OracleDriver";

	/** Properties that say where to connect, which the driver is not given. */
	private static final Set<String> LOCATION = new HashSet<String>(Arrays.asList(DatabaseProvider.SUBTYPE_CLASS_REFTYPE,
			DatabaseProvider.CUSTOM_URL_CLASS_REFTYPE, DatabaseProvider.DRIVER_CLASS_REFTYPE, DatabaseProvider.SID_CLASS_REFTYPE,
			DatabaseProvider.SERVICENAME_CLASS_REFTYPE, DatabaseProvider.SAVE_PASSWORD_CLASS_REFTYPE, HOSTNAME, PORT));

	private DefaultConnectionCreator() {
	}

	static DefaultConnectionCreator getInstance() {
		return INSTANCE;
	}

	@Override
	public String getConnectionURL(Properties props) throws SQLException {
		String custom = props.getProperty(DatabaseProvider.CUSTOM_URL_CLASS_REFTYPE);
		if (custom != null && !custom.isEmpty()) {
			return custom;
		}
		String host = props.getProperty(HOSTNAME);
		if (host == null || host.isEmpty()) {
			throw new SQLException("No URL and no host name for the connection");
		}
		// Port defaults to 1521; host db and service orcl give jdbc:oracle:thin:@//db:1521/orcl.
		String port = props.getProperty(PORT, "1521");
		String service = props.getProperty(DatabaseProvider.SERVICENAME_CLASS_REFTYPE);
		if (service != null && !service.isEmpty()) {
			return "jdbc:oracle:thin:@//" + host + ':' + port + '/' + service;
		}
		// Without a service name the SID form host:port:sid is built; an absent SID leaves the
		// last part empty.
		return "jdbc:oracle:thin:@" + host + ':' + port + ':' + props.getProperty(DatabaseProvider.SID_CLASS_REFTYPE, "");
	}

	@Override
	public Properties getJDBCProperties(Properties props) {
		Properties jdbc = new Properties();
		for (String name : props.stringPropertyNames()) {
			if (!LOCATION.contains(name)) {
				jdbc.setProperty(name, props.getProperty(name));
			}
		}
		// The role is also sent as internal_logon, the key the Oracle driver reads a logon role
		// such as sysdba from.
		String role = props.getProperty(DatabaseProvider.ROLE_CLASS_REFTYPE);
		if (role != null && !role.isEmpty()) {
			jdbc.setProperty("internal_logon", role);
		}
		return jdbc;
	}

	@Override
	public String getDriverClassName(Properties props) {
		String driver = props.getProperty(DatabaseProvider.DRIVER_CLASS_REFTYPE);
		return driver == null || driver.isEmpty() ? DEFAULT_DRIVER : driver;
	}

	@Override
	public Connection getConnection(Properties props) throws SQLException {
		String url = getConnectionURL(props);
		String driverClass = getDriverClassName(props);
		ClassLoader loader = DatabaseProvider.getClassLoader(driverClass, getClass().getClassLoader());
		// With no loader the driver class is not instantiated and DriverManager connects directly.
		if (loader != null) {
			try {
				Object driver = Class.forName(driverClass, true, loader).getDeclaredConstructor().newInstance();
				// JDBC drivers return null for URLs they do not handle, so both checks guard the
				// direct path.
				if (driver instanceof Driver && ((Driver) driver).acceptsURL(url)) {
					Connection conn = ((Driver) driver).connect(url, getJDBCProperties(props));
					if (conn != null) {
						return conn;
					}
				}
			} catch (ReflectiveOperationException e) {
				// A class that cannot be loaded or built is only logged at fine level; exceptions
				// from connect propagate.
				DatabaseProviderHelper.getLogger().fine(driverClass + ": " + e);
			}
		}
		return DriverManager.getConnection(url, getJDBCProperties(props));
	}

	@Override
	public boolean shouldEncrypt(String name) {
		return PASSWORD.equals(name);
	}

	@Override
	public boolean shouldSave(String name, DatabaseProvider provider) {
		// Non-secrets are always saved; the password only when SavePassword parses as true,
		// ignoring case, and a missing one counts as false.
		return !shouldEncrypt(name) || Boolean.parseBoolean(provider.getProperty(DatabaseProvider.SAVE_PASSWORD_CLASS_REFTYPE));
	}

	@Override
	public boolean isPath(String name) {
		return false;
	}

	@Override
	public boolean shouldPromptForPassword(Properties props) {
		String password = props.getProperty(PASSWORD);
		return password == null || password.isEmpty();
	}
}
