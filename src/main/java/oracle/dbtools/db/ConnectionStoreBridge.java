package oracle.dbtools.db;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;

/**
 * Joins the connections of a script runner context to the connection store: it keeps the
 * connections CONNECT made in the context and creates the handlers that save them.
 */
public class ConnectionStoreBridge {

	private final List<ConnectionDetails> connections = new ArrayList<ConnectionDetails>();

	/**
	 * The bridge of the context, kept as its connection manager.
	 */
	public static synchronized ConnectionStoreBridge getBridge(ScriptRunnerContext ctx) {
		// The bridge is kept in the context under CLI_CONN_MGR, and any other object found there
		// is replaced. The class lock keeps two threads from creating two bridges for one context.
		Object bridge = ctx.getProperty(ScriptRunnerContext.CLI_CONN_MGR);
		if (!(bridge instanceof ConnectionStoreBridge)) {
			bridge = new ConnectionStoreBridge();
			ctx.putProperty(ScriptRunnerContext.CLI_CONN_MGR, bridge);
		}
		return (ConnectionStoreBridge) bridge;
	}

	public ConnectionSaveHandler createSaveHandler(ScriptRunnerContext ctx, PropertyValues values, ConnectorType connectorType) {
		// A new handler each call; the name to save under comes from the values given.
		return new ConnectionSaveHandler(ctx, values, connectorType);
	}

	/**
	 * Records a connection CONNECT made.
	 */
	public synchronized void addConnection(ConnectionDetails details) {
		// Synchronized because threads sharing the context may add connections at once. The list
		// only grows here.
		connections.add(details);
	}
}
