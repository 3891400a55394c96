package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * What connecting reports back to CONNECT besides the connection.
 */
public enum ConnectionProperty {
	/** Why no connection was made. */
	ERROR_MESSAGE,
	/** The privilege of the session, NOTSYSDBA without one. */
	DEF_PRIVILEGE,
	/** The connect identifier, for _CONNECT_IDENTIFIER. */
	DEF_CONNECT_IDENTIFIER,
	/** When the user last logged in. */
	LAST_LOGIN_TIME
}
