package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;
import java.util.Map;

import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.rest.resource.jdbc.Dependencies;

/**
 * Writes the column values of some data types as JSON, for the item writer.
 */
public interface JSONItemWriterPlugin {

	/**
	 * What a plugin writes with: the JSON writer and the services of the item writer.
	 */
	interface Context {

		/**
		 * The services of the item writer that a plugin may use while writing.
		 */
		Dependencies getDependencies();

		/**
		 * The writer shared with the item writer. Whatever a plugin appends lands in the same
		 * output.
		 */
		JSONWriter getJSONWriter();

		/**
		 * Writes a row, such as a row of a nested cursor, as an item without links.
		 *
		 * @param row the values of the row by alias
		 */
		void writeItem(Map<String, Object> row) throws SQLException;
	}

	/**
	 * @return the text of the value in a hyperlink
	 */
	String getHyperlinkValue(Object value);

	/**
	 * @return true when the value can be written into a hyperlink
	 */
	boolean isSupportedHyperlinkValue(Object value);

	/**
	 * @return true when the plugin writes the value
	 */
	boolean isSupportedValue(Object value);

	/**
	 * Writes a value this plugin supports. It may throw SQLException because reading a value can
	 * reach the database.
	 */
	void writeValue(Object value) throws SQLException;
}
