package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;
import java.util.function.BiConsumer;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;

/**
 * How the current connection of a script runner context was made: its connector type, connection
 * spec, property values and CONNECT command. One belongs to each context.
 */
public class ConnectionContext {

	private final ScriptRunnerContext ctx;
	private final PropertyValues contextPropertyValues = new PropertyValues();
	private ConnectorType currentConnectorType;
	private String currentConnectionSpec;
	/**
	 * Never null: the setter turns null into an empty set of values.
	 */
	private PropertyValues currentPropertyValues = new PropertyValues();
	private ISQLCommand currentCommand;

	public ConnectionContext(ScriptRunnerContext ctx) {
		this.ctx = ctx;
	}

	/**
	 * Tells the provider container how to build the ConnectionContext of a given script runner
	 * context.
	 */
	public static ProviderFactory<ConnectionContext> factory() {
		return new ProviderFactory<ConnectionContext>() {
			@Override
			public Class<ConnectionContext> getType() {
				return ConnectionContext.class;
			}

			@Override
			public ConnectionContext create(ScriptRunnerContext ctx) {
				return new ConnectionContext(ctx);
			}
		};
	}

	/**
	 * The property values every CONNECT starts from.
	 */
	public PropertyValues getContextPropertyValues() {
		return contextPropertyValues;
	}

	public ConnectorType getCurrentConnectorType() {
		return currentConnectorType;
	}

	public void setCurrentConnectorType(ConnectorType connectorType) {
		this.currentConnectorType = connectorType;
	}

	public void setCurrentConnectionSpec(String connectionSpec) {
		this.currentConnectionSpec = connectionSpec;
	}

	public PropertyValues getCurrentPropertyValues() {
		return currentPropertyValues;
	}

	public void setCurrentPropertyValues(PropertyValues propertyValues) {
		this.currentPropertyValues = propertyValues == null ? new PropertyValues() : propertyValues;
	}

	public void setCurrentCommand(ISQLCommand command) {
		this.currentCommand = command;
	}

	/**
	 * A second connection made the way the current one was; problems go to the consumer and
	 * give null.
	 */
	public Connection cloneCurrentConnection(BiConsumer<ConnectionProperty, String> propertyConsumer) {
		// No CONNECT has run yet, so there is nothing to repeat; the message goes to the consumer.
		if (currentConnectorType == null) {
			propertyConsumer.accept(ConnectionProperty.ERROR_MESSAGE, Messages.getString(Messages.Key.NO_CURRENT_CONNECTION));
			return null;
		}
		Connector connector = currentConnectorType.createConnector(ConnectorArgs.create(currentConnectionSpec,
				currentPropertyValues.createCopy(), ctx, currentCommand, propertyConsumer));
		// Null when connecting fails, the reason having gone to the consumer as ERROR_MESSAGE.
		return connector.connect();
	}
}
