package oracle.dbtools.core.connections.helpers;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.util.MessageLogger;

/**
 * What a connection helper works from: the stored definition of the connection and where to log.
 */
public final class ConnectionHelperContext {

	private final ConnectionDefinition definition;
	private final MessageLogger logger;

	/**
	 * Neither value is checked here; BaseConnectionHelper copies both into final fields when
	 * built.
	 */
	public ConnectionHelperContext(ConnectionDefinition definition, MessageLogger logger) {
		this.definition = definition;
		this.logger = logger;
	}

	public ConnectionDefinition getDefinition() {
		return definition;
	}

	public MessageLogger getLogger() {
		return logger;
	}
}
