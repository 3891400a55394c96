package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * Ends a connection made by a connector, when a new CONNECT replaces it.
 */
public interface Disconnector {

	/**
	 * A connector type that gives one leaves closing the connection to it.
	 */
	void disconnect();
}
