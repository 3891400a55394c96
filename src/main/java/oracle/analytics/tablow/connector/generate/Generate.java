/*
 * Drives model generation for one analytic view name over a JDBC connection. generateTables loads
 * the views and then each view's columns, and one of the two overloads passes them to JsonHelper,
 * which writes to an OutputStream, or to XmlHelper, which writes to a PrintWriter.
 */
package oracle.analytics.tablow.connector.generate;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.analytics.tablow.connector.generate.model.ColumnMetadata;
import oracle.analytics.tablow.connector.generate.model.Table;
import oracle.analytics.tablow.connector.generate.model.Tables;

public class Generate {
	public Generate(Connection connection) {
		this.connection = connection;
	}

	public void generate(String avName, OutputStream stream) throws SQLException, Exception {
		generateTables(avName, true);
		JsonHelper helper = new JsonHelper(tables, connHelper, avName);
		helper.execute(stream);

	}

	public void generate(String avName, PrintWriter writer) throws Exception {
		generateTables(avName, false);
		XmlHelper helper = new XmlHelper(tables, connHelper);

		// Drill data and relationships are set on the helper before execute writes the output.
		helper.setDrill(avName);
		helper.setRelationships(avName);
		
		helper.execute(writer);
	}
	
	/**
	 * Replaces tables and connHelper on every call; columns are loaded per view with ordinals 1,
	 * 2, 3 in getAllViews order and stored on the views that the helpers later read.
	 */
	private void generateTables(String avName, boolean powerBIMode) throws Exception {
		tables = new Tables();
		tables.setPowerBIMode(powerBIMode);
		tables.generateTables(connection, avName);
		connHelper = new ConnectionHelper(connection);

		int ordinal = 1;
		for (Table table : tables.getAllViews()) {
			ArrayList<ColumnMetadata> columns = connHelper.getColumns(table, tables, ordinal);
			ordinal = ordinal + 1;

			table.setColumns(columns);
		}
	}

	private final Connection connection;
	private ConnectionHelper connHelper;
	private Tables tables;
}
