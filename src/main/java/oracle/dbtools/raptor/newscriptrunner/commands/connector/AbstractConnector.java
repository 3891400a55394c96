/*
 * Base for connectors: the constructor copies the context, command, property values, connection
 * spec and property consumer out of the ConnectorArgs into final fields. Each subclass then builds
 * its connection from these in connect().
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.sql.Connection;
import java.util.function.BiConsumer;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Connector;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;

/**
 * The base of connectors: it holds what the CONNECT command handed over.
 */
public abstract class AbstractConnector implements Connector {

	protected final ScriptRunnerContext ctx;

	protected final ISQLCommand cmd;

	protected final PropertyValues properties;

	protected final String connectionSpec;

	/**
	 * Takes a connection property together with a string value; what it does with them is decided
	 * by whoever built the args.
	 */
	protected final BiConsumer<ConnectionProperty, String> propertyConsumer;

	protected AbstractConnector(ConnectorArgs args) {
		this.ctx = args.getScriptRunnerContext();
		this.cmd = args.getCommand();
		this.properties = args.getPropertyValues();
		this.connectionSpec = args.getConnectionSpec();
		this.propertyConsumer = args.getPropertyConsumer();
	}

	/**
	 * Redeclared abstract, so every concrete connector has to supply its own connection logic.
	 */
	@Override
	public abstract Connection connect();
}
