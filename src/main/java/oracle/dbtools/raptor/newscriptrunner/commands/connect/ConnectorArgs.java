/*
 * Carries the inputs of one connect call to a connector as a single value. create builds it, and
 * the getters return the references stored, with no copies made here.
 * ConnectionContext.cloneCurrentConnection passes createCopy() of its current property values
 * rather than the values themselves.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.function.BiConsumer;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a connector needs to connect: the connection spec, the property values, the context and
 * command, and where to report the outcome.
 */
public class ConnectorArgs {

	private final String connectionSpec;
	private final PropertyValues propertyValues;
	private final ScriptRunnerContext ctx;
	private final ISQLCommand cmd;
	/**
	 * Where the connector reports ERROR_MESSAGE and the other ConnectionProperty values, as
	 * Connector.connect describes.
	 */
	private final BiConsumer<ConnectionProperty, String> propertyConsumer;

	private ConnectorArgs(String connectionSpec, PropertyValues propertyValues, ScriptRunnerContext ctx, ISQLCommand cmd,
			BiConsumer<ConnectionProperty, String> propertyConsumer) {
		this.connectionSpec = connectionSpec;
		this.propertyValues = propertyValues;
		this.ctx = ctx;
		this.cmd = cmd;
		this.propertyConsumer = propertyConsumer;
	}

	public static ConnectorArgs create(String connectionSpec, PropertyValues propertyValues, ScriptRunnerContext ctx,
			ISQLCommand cmd, BiConsumer<ConnectionProperty, String> propertyConsumer) {
		return new ConnectorArgs(connectionSpec, propertyValues, ctx, cmd, propertyConsumer);
	}

	public String getConnectionSpec() {
		return connectionSpec;
	}

	public PropertyValues getPropertyValues() {
		return propertyValues;
	}

	public ScriptRunnerContext getScriptRunnerContext() {
		return ctx;
	}

	public ISQLCommand getCommand() {
		return cmd;
	}

	public BiConsumer<ConnectionProperty, String> getPropertyConsumer() {
		return propertyConsumer;
	}
}
