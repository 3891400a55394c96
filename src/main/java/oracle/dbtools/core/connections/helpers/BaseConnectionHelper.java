package oracle.dbtools.core.connections.helpers;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.PropertyNames;
import oracle.dbtools.core.util.MessageLogger;

/**
 * The base of connection helpers: the stored definition, the logger and helpers for both.
 */
public abstract class BaseConnectionHelper implements ConnectionHelper {

	protected final ConnectionDefinition definition;

	protected final MessageLogger logger;

	protected BaseConnectionHelper(ConnectionHelperContext ctx) {
		// Both are copied once; the helper keeps them even if a new context is made later.
		this.definition = ctx.getDefinition();
		this.logger = ctx.getLogger();
	}

	protected static boolean hasLength(String text) {
		return text != null && !text.isEmpty();
	}

	/**
	 * The dbtools.properties value of the key, or null.
	 */
	protected static String getDbtoolsProperty(ConnectionDefinition definition, String key) {
		return definition.getDbtoolsProperties().getProperty(key);
	}

	/**
	 * The stored user name, or null.
	 */
	protected static String getUsername(ConnectionDefinition definition) {
		return getDbtoolsProperty(definition, PropertyNames.USER_NAME_KEY);
	}

	protected static DisplayEntry createDisplayEntry(String key, String value) {
		return createDisplayEntry(key, value, false);
	}

	protected static DisplayEntry createDisplayEntry(String key, String value, boolean useNewLine) {
		return ConnectionHelper.displayEntry(key, value, useNewLine);
	}

	/**
	 * The EZConnect spec host:port/service; the port is left out when there is none.
	 */
	protected static String getConnectionSpecWithServiceName(String host, String port, String serviceName) {
		// Example: ("db", "1522", "orcl") gives "db:1522/orcl"; a null or empty port gives
		// "db/orcl".
		return host + (hasLength(port) ? ":" + port : "") + "/" + serviceName;
	}

	/**
	 * The spec host:port:sid.
	 */
	protected static String getConnectionSpecWithSID(String host, String port, String sid) {
		// Unlike the service form, a missing port becomes 1521, e.g. ("db", null, "XE") gives
		// "db:1521:XE".
		return host + ":" + (hasLength(port) ? port : "1521") + ":" + sid;
	}
}
