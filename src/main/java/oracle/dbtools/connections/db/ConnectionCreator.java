package oracle.dbtools.connections.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Makes the connections of one subtype of {@link DatabaseProvider} from its properties, and says
 * which properties are secrets, which are saved and which are paths.
 */
public abstract class ConnectionCreator {

	/**
	 * DatabaseProvider passes a fresh Properties from getProperties, with credentials in plain
	 * text.
	 */
	public abstract Connection getConnection(Properties props) throws SQLException;

	/**
	 * Also reached through DatabaseProvider.getConnectionURL, which throws SQLException first when
	 * the subtype has no registered creator.
	 */
	public abstract String getConnectionURL(Properties props) throws SQLException;

	/**
	 * The properties handed to the JDBC driver.
	 */
	public abstract Properties getJDBCProperties(Properties props) throws SQLException;

	/**
	 * DefaultConnectionCreator passes this name to DatabaseProvider.getClassLoader to find a
	 * loader for the driver.
	 */
	public abstract String getDriverClassName(Properties props) throws SQLException;

	/**
	 * True for a property that is a secret and is saved only encrypted.
	 */
	public abstract boolean shouldEncrypt(String name);

	/**
	 * True for a property that is saved with the connection.
	 */
	public abstract boolean shouldSave(String name, DatabaseProvider provider);

	/**
	 * True for a property that names a file or folder.
	 */
	public abstract boolean isPath(String name);

	/**
	 * True when a password must be asked for before connecting.
	 */
	public abstract boolean shouldPromptForPassword(Properties props);
}
