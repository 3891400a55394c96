package oracle.dbtools.restsql.util;

import java.sql.SQLException;

import oracle.dbtools.json.objects.JSONObjectsProvider;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONNode;
import oracle.dbtools.rest.resource.jdbc.JSONItemWriter;

/**
 * Helpers for writing the values of a request back in its response.
 */
public abstract class JSONUtil {

	private JSONUtil() {
	}

	/**
	 * Writes a value: a value read from JSON (text, number, boolean, object or array) as it was
	 * read, any other value, such as a data value, through the item writer.
	 *
	 * @param json       the writer of the response
	 * @param itemWriter the writer of other values
	 * @param value      the value, null writes null
	 * @throws SQLException if a value of the database cannot be read
	 */
	public static void printValue(JSONWriter json, JSONItemWriter itemWriter, Object value) throws SQLException {
		if (value == null) {
			json.nullValue();
		} else if (value instanceof CharSequence) {
			json.value((CharSequence) value);
		} else if (value instanceof Number) {
			json.value((Number) value);
		} else if (value instanceof Boolean) {
			json.value((Boolean) value);
		} else if (value instanceof JSONNode) {
			OBJECTS.write(json, (JSONNode) value);
		} else {
			itemWriter.writeValue(value);
		}
	}

	private static final JSONObjectsProvider OBJECTS = new JSONObjectsProvider();
}
