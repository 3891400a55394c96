/*
 * Holds connection property values in a map keyed by the shared Property instances. Callers read
 * typed values, set or clear them, take independent copies and list the values of one connector
 * type.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of connection properties.
 */
public class PropertyValues {

	private final Map<Property<?>, Object> values;

	public PropertyValues() {
		this(new LinkedHashMap<Property<?>, Object>());
	}

	private PropertyValues(Map<Property<?>, Object> values) {
		this.values = values;
	}

	public PropertyValues createCopy() {
		// The copy gets its own map, so setting or clearing values on it leaves this set
		// unchanged; the value objects themselves are shared.
		return new PropertyValues(new LinkedHashMap<Property<?>, Object>(values));
	}

	@SuppressWarnings("unchecked")
	public <T> T getValueOf(Property<T> property) {
		// The cast is unchecked, so a value stored under the wrong type fails only where the
		// caller uses it as T.
		return (T) values.get(property);
	}

	/**
	 * Null removes the value.
	 */
	public void setValueOf(Property<?> property, Object value) {
		if (value == null) {
			values.remove(property);
		} else {
			values.put(property, value);
		}
	}

	/**
	 * The values of the connector type's properties, one "NAME=value" per entry, secrets shown as
	 * asterisks.
	 */
	public String asStringFor(ConnectorType connectorType, String separator) {
		StringBuilder sb = new StringBuilder();
		// The order follows the connector type's property list, and properties without a value are
		// skipped; e.g. USER=u1 and a redacted property P with separator ", " give "USER=u1,
		// P=******".
		for (Property<?> property : connectorType.getProperties()) {
			Object value = values.get(property);
			if (value != null) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				sb.append(property.getName()).append('=').append(property.isRedacted() ? "******" : value.toString());
			}
		}
		return sb.toString();
	}
}
