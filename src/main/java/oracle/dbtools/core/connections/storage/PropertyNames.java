/*
 * Shared constants: keys in a connection's dbtools.properties (display name, type, user name, and
 * others) and the names of its dbtools and ojdbc property files, inherited by
 * ConnectionDefinition.
 */
package oracle.dbtools.core.connections.storage;

/**
 * Constants describing common property names.
 */
public interface PropertyNames {
	public static final String DISPLAY_NAME_KEY = "name";
	public static final String TYPE_KEY = "type";
	public static final String USER_NAME_KEY = "userName";
	public static final String URL_KEY = "url";
	public static final String CONNECTION_STRING_KEY = "connectionString";
	public static final String BASIC_ORACLE = "ORACLE_BASIC";
	public static final String ADVANCED_ORACLE = "ORACLE_DATABASE";
	public static final String DBTOOLS_PROPERTIES = "dbtools.properties";
	public static final String OJDBC_PROPERTIES = "ojdbc.properties";

}
