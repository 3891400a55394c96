package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPluginType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Disconnector;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.DisconnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ParseConnectionSpecArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Property;

/**
 * The base of connector types: the option that selects the type, its properties and the connect
 * plugins it accepts.
 */
public abstract class AbstractConnectorType implements ConnectorType {

	private final FlagProperty selector;

	private final List<Property<?>> properties = new ArrayList<Property<?>>();

	/**
	 * The connect plugins this type accepts.
	 */
	protected final List<ConnectPluginType> plugins = new ArrayList<ConnectPluginType>();

	protected AbstractConnectorType(FlagProperty selector) {
		this.selector = selector;
		// The selector is always the first property, so it leads getProperties and asStringFor.
		addProperty(selector);
	}

	protected static FlagProperty createSelectorProperty(String name, String shortName) {
		return new FlagProperty(name, shortName);
	}

	protected final void addProperty(Property<?> property) {
		// Enums and FlagProperty compare by identity, so a property shared by several plugins is
		// listed once.
		if (!properties.contains(property)) {
			properties.add(property);
		}
	}

	@Override
	public FlagProperty getSelectorProperty() {
		return selector;
	}

	@Override
	public Collection<Property<?>> getProperties() {
		// A read-only view; addConnectPlugin can still add to it.
		return Collections.unmodifiableList(properties);
	}

	@Override
	public String getHelpId() {
		return null;
	}

	/**
	 * The base reads nothing from the spec; each type reads its own form.
	 */
	@Override
	public void parseConnectionSpec(ParseConnectionSpecArgs args) {
	}

	/**
	 * None: the command then closes the connection itself, unless it is the base connection.
	 */
	@Override
	public Disconnector createDisconnector(DisconnectorArgs args) {
		return null;
	}

	@Override
	public boolean supportsConnectPlugin(ConnectPluginType type) {
		// The base accepts no plugin, so ConnectorTypeCache adds plugins only to types that
		// override this.
		return false;
	}

	@Override
	public void addConnectPlugin(ConnectPluginType type) {
		// A plugin's properties come first, then its selector, after the type's own properties.
		for (Property<?> property : type.getProperties()) {
			addProperty(property);
		}
		addProperty(type.getSelectorProperty());
		plugins.add(type);
	}
}
