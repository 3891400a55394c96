package oracle.dbtools.connections.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Asks the user for the password of a connection, and keeps passwords that are not saved for the
 * rest of the session.
 */
public interface PasswordPrompter {

	/**
	 * Keeps the secrets of the provider that are not saved.
	 */
	void cache(DatabaseProvider provider);

	/**
	 * Asks for the password and connects.
	 */
	Connection promptForPassword(DatabaseProvider provider) throws SQLException;

	/**
	 * Forgets the kept secrets of the provider.
	 */
	void disconnect(DatabaseProvider provider);
}
