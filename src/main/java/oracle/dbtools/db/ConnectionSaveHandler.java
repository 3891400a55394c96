/*
 * Saves a connection that CONNECT made, under the name given with -SAVE, into the connection
 * store. Everything hinges on that name: when it is null, both validateProperties and
 * saveConnectionDetails return at once and nothing is checked or written. validateProperties
 * reports a bad or taken name by putting ERROR_MESSAGE into the connect properties map, not by
 * throwing. saveConnectionDetails builds a definition from the name, user, connector type, connect
 * string and connection URL. It hands that definition to ConnectionStorage and reports the outcome
 * through the script runner context.
 */
package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Map;

import oracle.dbtools.connections.api.Connections;
import oracle.dbtools.core.connections.ConnectionIdentifiers;
import oracle.dbtools.core.connections.ConnectionsResources;
import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.ConnectionStorage;
import oracle.dbtools.core.connections.storage.PropertyNames;
import oracle.dbtools.core.connections.storage.StoreException;
import oracle.dbtools.core.connections.util.ConnectionManagementUtil;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NameProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.OracleConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.ReplaceFlag;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.URLProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.UserProperty;
import oracle.dbtools.raptor.utils.SQLPLUSUtil;

/**
 * Saves a connection made by CONNECT -SAVE name in the connection store (see
 * {@link ConnectionStorage}): its name, type, user and database, in the connection's
 * dbtools.properties. Passwords are not written.
 */
public class ConnectionSaveHandler {

	private final ScriptRunnerContext ctx;
	private final ConnectorType connectorType;
	private final String name;
	private final boolean replace;

	ConnectionSaveHandler(ScriptRunnerContext ctx, PropertyValues values, ConnectorType connectorType) {
		this.ctx = ctx;
		this.connectorType = connectorType;
		this.name = getName(values);
		// A missing REPLACE flag gives null, which Boolean.TRUE.equals turns into false, so an
		// existing name is refused by default.
		this.replace = Boolean.TRUE.equals(values.getValueOf(ReplaceFlag.REPLACE));
	}

	/**
	 * The name to save the connection under, or null when it is not saved.
	 */
	public static String getName(PropertyValues values) {
		// A null values object, like an absent SAVE value, means the connection is not saved.
		return values == null ? null : values.getValueOf(NameProperty.SAVE);
	}

	/**
	 * Checks that the connection can be saved under its name: a valid name, not taken unless
	 * REPLACE is given. A problem is reported as ERROR_MESSAGE.
	 */
	public void validateProperties(PropertyValues values, Map<ConnectionProperty, String> connectProperties) {
		if (name == null) {
			return;
		}
		// The name's validity is checked first, so the existence check only runs for a valid name,
		// and at most one error message is put.
		if (!ConnectionManagementUtil.instance().validateConnectionName(name)) {
			connectProperties.put(ConnectionProperty.ERROR_MESSAGE, ConnectionsResources.format("ERROR_INVALID_NAME", name));
		} else if (!replace && ConnectionStorage.instance().listConnectionDirectories()
				.contains(ConnectionManagementUtil.instance().mapDirectoryName(name))) {
			// The check compares directory names mapped from the name, so two names that map to
			// the same directory also count as taken.
			connectProperties.put(ConnectionProperty.ERROR_MESSAGE, ConnectionsResources.format("ERROR_NAME_EXISTS", name));
		}
	}

	/**
	 * Writes the connection to the store, when it is saved under a name.
	 */
	public void saveConnectionDetails(PropertyValues values, Connection conn) {
		if (name == null) {
			return;
		}
		// The display name is always the save name, whatever the user or URL.
		Connections.Identifier identifier = ConnectionIdentifiers.createIdentifier(name);
		ConnectionDefinition.Builder builder = ConnectionDefinition.builder(identifier)
				.dbtoolsProperty(PropertyNames.DISPLAY_NAME_KEY, name);
		String user = values.getValueOf(UserProperty.USER);
		if (user != null) {
			builder.dbtoolsProperty(PropertyNames.USER_NAME_KEY, user);
		}
		String spec = values.getValueOf(URLProperty.URL);
		// Oracle connector types are stored as ADVANCED_ORACLE with the given connect string; any
		// other type stores its own name, or UNKNOWN when there is no connector type.
		if (connectorType instanceof OracleConnectorType) {
			builder.dbtoolsProperty(PropertyNames.TYPE_KEY, PropertyNames.ADVANCED_ORACLE);
			if (spec != null) {
				builder.dbtoolsProperty(PropertyNames.CONNECTION_STRING_KEY, spec);
			}
		} else {
			builder.dbtoolsProperty(PropertyNames.TYPE_KEY, connectorType == null ? "UNKNOWN" : connectorType.getName());
		}
		// The URL the driver reports is preferred; if reading the metadata fails, the given spec
		// is stored instead, and with no spec no URL key is written.
		try {
			builder.dbtoolsProperty(PropertyNames.URL_KEY, conn.getMetaData().getURL());
		} catch (SQLException e) {
			if (spec != null) {
				builder.dbtoolsProperty(PropertyNames.URL_KEY, spec);
			}
		}
		// A store failure is reported to the user through the context instead of being thrown, so
		// CONNECT itself goes on.
		try {
			ConnectionStorage.instance().storeDefinition(builder.build());
			SQLPLUSUtil.report(ctx, MessageFormat.format(ConnectionsResources.getString("CONNECTION_SAVED"), name));
		} catch (StoreException e) {
			SQLPLUSUtil.report(ctx, e.getLocalizedMessage());
		}
	}
}
