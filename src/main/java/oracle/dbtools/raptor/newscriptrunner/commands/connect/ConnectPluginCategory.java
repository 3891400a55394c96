package oracle.dbtools.raptor.newscriptrunner.commands.connect;

/**
 * Kinds of connect plugin.
 */
public enum ConnectPluginCategory {
	/** A way of authenticating to the Oracle database. */
	ORACLE_AUTHENTICATION
}
