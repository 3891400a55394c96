package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;

/**
 * Opens the connection a CONNECT command asks for.
 */
public interface Connector {

	/**
	 * The new connection, or null when none could be made; the reason goes to the property
	 * consumer as ERROR_MESSAGE.
	 */
	Connection connect();
}
