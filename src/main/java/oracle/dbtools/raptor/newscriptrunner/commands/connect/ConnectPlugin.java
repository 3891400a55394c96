package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Properties;

/**
 * An addition to a connector, such as a way of authenticating: it adds connection properties.
 */
public interface ConnectPlugin {

	/**
	 * Properties added to those of the connection being made.
	 */
	Properties getAdditionalProperties();
}
