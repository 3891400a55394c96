package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Collection;

/**
 * A kind of connect plugin: the option that selects it, the properties it takes and how to create
 * it for a connection.
 */
public interface ConnectPluginType {

	ConnectPluginCategory getAddinCategory();

	FlagProperty getSelectorProperty();

	Collection<Property<?>> getProperties();

	/**
	 * Called with the arguments of one connect, for that connection only.
	 */
	ConnectPlugin createConnectAddin(ConnectorArgs args);
}
