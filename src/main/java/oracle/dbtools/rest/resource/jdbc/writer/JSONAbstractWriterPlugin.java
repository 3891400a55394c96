package oracle.dbtools.rest.resource.jdbc.writer;

import java.sql.SQLException;
import java.util.Map;

/**
 * The base of the plugins: holds their context.
 */
public abstract class JSONAbstractWriterPlugin implements JSONItemWriterPlugin {

	protected JSONAbstractWriterPlugin(JSONItemWriterPlugin.Context context) {
		this.context = context;
	}

	public JSONItemWriterPlugin.Context getContext() {
		return context;
	}

	/**
	 * Writes a nested row as an item without links.
	 */
	protected void writeItem(Map<String, Object> row) throws SQLException {
		// The nested row goes through the context, so it is written by the item writer's own rules
		// and JSON writer.
		context.writeItem(row);
	}

	private final JSONItemWriterPlugin.Context context;
}
