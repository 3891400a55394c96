package oracle.dbtools.connections.api;

/**
 * Stored connections.
 */
public interface Connections {

	/**
	 * The identifier of a stored connection; its text is the connection's name.
	 */
	interface Identifier {
	}
}
