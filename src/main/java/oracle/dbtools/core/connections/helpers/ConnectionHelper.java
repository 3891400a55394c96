package oracle.dbtools.core.connections.helpers;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;

import oracle.jdbc.datasource.OracleDataSource;

/**
 * The {@link ConnectionHelper} services common connection properties OJDBC
 * connect properties and display properties.
 * 
 */
public interface ConnectionHelper {

	public static final String UNKNOWN_TYPE = "UNKNOWN";

	/**
	 * Formats a key and value for the connection listing, on one line or with the value on an
	 * indented second line.
	 */
	public static final class DisplayEntry {

		private static final String SINGLE_LINE = "{0}: {1}";

		private static final String TWO_LINE = "{0}:\n  {1}";

		private final String key;

		private final String value;

		private final boolean useNewLine;

		private DisplayEntry(String key, String value, boolean useNewLine) {
			this.key = key;
			this.value = value;
			this.useNewLine = useNewLine;
		}

		public String getDisplayOutput() {
			// A key "Name" with value "prod" gives "Name: prod" on one line, or "Name:" then "
			// prod" on the next line; a null value prints as "null".
			return MessageFormat.format(useNewLine ? TWO_LINE : SINGLE_LINE, key, value);
		}

	}

	/**
	 * The constructor is private, so entries are created only through this factory.
	 */
	public static DisplayEntry displayEntry(String key, String value, boolean useNewLine) {
		return new DisplayEntry(key, value, useNewLine);
	}

	// --
	// -- Listing Properties
	// --
	/**
	 * Retrieves the display properties to be shown in the connection list
	 * command.
	 * 
	 * @return a collection of display properties
	 */
	Collection<DisplayEntry> getDisplayProperties();

	/**
	 * Completes the connect details, such as username, password and connect
	 * URL, for the connection.
	 * 
	 * @param cd where to set the connect details.
	 * 
	 */
	void completeConnectionDetails(ProductConnectDetails cd);

	/**
	 * Returns the connection specification to connect to the service. This may
	 * be an EZConnect String, TNS Descriptor, or TNS Alias. For non-database
	 * connections, this can return a configuration name.
	 * 
	 * @return the connection specification
	 */
	String getConnectionSpec();

	/**
	 * Returns the URL for the connection. This value is an Oracle connect URL
	 * based on the connection value and property values.
	 * 
	 * @return the URL to connect to this integration.
	 */
	String getURL();

	/**
	 * Provides a hook for connection helpers to configure data sources created
	 * for the connection.
	 * 
	 * @param datasource the data source that was created for the connection.
	 */
	default void configureDataSource(OracleDataSource datasource) throws SQLException {
	}

}
