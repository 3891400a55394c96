package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Collection;

/**
 * A kind of connection CONNECT can make, such as to the Oracle database or through another JDBC
 * driver: the properties it takes, how it reads a connection spec, and its connector.
 */
public interface ConnectorType {

	String getName();

	String getShortName();

	/**
	 * The key of its help text, or null.
	 */
	String getHelpId();

	/**
	 * The option that selects this type.
	 */
	FlagProperty getSelectorProperty();

	Collection<Property<?>> getProperties();

	/**
	 * Reads the spec into the arguments for this type of connection.
	 */
	void parseConnectionSpec(ParseConnectionSpecArgs args);

	Connector createConnector(ConnectorArgs args);

	/**
	 * What ends a connection of this type; disposeConnection uses it instead of close.
	 */
	Disconnector createDisconnector(DisconnectorArgs args);

	boolean supportsConnectPlugin(ConnectPluginType type);

	void addConnectPlugin(ConnectPluginType type);
}
