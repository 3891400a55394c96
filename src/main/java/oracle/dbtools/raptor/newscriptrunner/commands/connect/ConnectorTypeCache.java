/*
 * Fixes the list of connector types for a context and wires plugin types into them; factory builds
 * one per context through createDefault. The constructor offers each plugin type to each connector
 * type, adding it where supported, and gathers the properties of every type into one map keyed by
 * name without regard to case. CONNECT can then look up a property by any spelling and list all
 * the names.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.OracleConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.ThirdPartyConnectorType;
import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpBundleBuilder;
import oracle.dbtools.raptor.newscriptrunner.util.help.HelpContainer;

/**
 * The connector types CONNECT knows, the connect plugins they accept, and all their properties
 * by name. One cache belongs to each script runner context.
 */
public class ConnectorTypeCache {

	private static final String HELP_BUNDLE = "oracle.dbtools.raptor.newscriptrunner.commands.connect.help.ConnectHelp";

	private final List<ConnectorType> connectorTypes;

	/**
	 * Sorted and case-insensitive. When two types share a name ignoring case, the later type's
	 * property replaces the earlier value, while the first spelling of the key stays.
	 */
	private final Map<String, Property<?>> properties = new TreeMap<String, Property<?>>(String.CASE_INSENSITIVE_ORDER);

	public ConnectorTypeCache(List<ConnectorType> connectorTypes, List<ConnectPluginType> pluginTypes) {
		// A copy wrapped as unmodifiable, so later changes to the argument list leave the cache as
		// it is.
		this.connectorTypes = Collections.unmodifiableList(new ArrayList<ConnectorType>(connectorTypes));
		for (ConnectorType connectorType : connectorTypes) {
			for (ConnectPluginType pluginType : pluginTypes) {
				if (connectorType.supportsConnectPlugin(pluginType)) {
					// addConnectPlugin changes the connector type objects handed in, not copies of
					// them.
					connectorType.addConnectPlugin(pluginType);
				}
			}
			for (Property<?> property : connectorType.getProperties()) {
				properties.put(property.getName(), property);
			}
		}
	}

	/**
	 * The Oracle connector type, then the one for other JDBC drivers.
	 */
	public static ConnectorTypeCache createDefault() {
		// The plugin list is empty, so the default cache adds no plugins.
		return new ConnectorTypeCache(Arrays.<ConnectorType>asList(new OracleConnectorType(), new ThirdPartyConnectorType()),
				Collections.<ConnectPluginType>emptyList());
	}

	public static ProviderFactory<ConnectorTypeCache> factory() {
		return new ProviderFactory<ConnectorTypeCache>() {
			@Override
			public Class<ConnectorTypeCache> getType() {
				return ConnectorTypeCache.class;
			}

			@Override
			public ConnectorTypeCache create(ScriptRunnerContext ctx) {
				return createDefault();
			}
		};
	}

	public List<ConnectorType> getConnectorTypes() {
		return connectorTypes;
	}

	public Set<String> getPropertyNames() {
		// Copied into a new set whose names stay sorted without regard to case.
		return Collections.unmodifiableSet(new LinkedHashSet<String>(properties.keySet()));
	}

	public Property<?> getProperty(String name) {
		return properties.get(name);
	}

	public Collection<Property<?>> getProperties() {
		return Collections.unmodifiableCollection(properties.values());
	}

	public Collection<HelpContainer> getHelpContainers() {
		// A new help container is built from the bundle on each call.
		return Collections.singletonList(new HelpBundleBuilder(HELP_BUNDLE).build());
	}
}
