package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * What a connector type reads and fills in while it parses a connection spec.
 */
public interface ParseConnectionSpecArgs {

	String getConnectionSpec();

	<T> T getPropertyValue(Property<T> property);

	/**
	 * Set a value of the property's own type, since getPropertyValue returns it as that type.
	 */
	void setPropertyValue(Property<?> property, Object value);

	ScriptRunnerContext getScriptRunnerContext();

	ConnectorTypeCache getConnectorTypeCache();

	/**
	 * Records why the spec does not suit the connector type.
	 */
	void addError(String message);
}
