/*
 * Covers the JSON output path. The constructor loads relationships for the given name through
 * connHelper at once, buildDataModelSchema passes them with the tables to DataModelBuilder, and
 * execute hands the resulting JSON text and the stream to PowerBITemplate.
 */
package oracle.analytics.tablow.connector.generate;

import java.io.OutputStream;
import java.util.List;

import oracle.analytics.tablow.connector.generate.model.Relationship;
import oracle.analytics.tablow.connector.generate.model.Tables;

public class JsonHelper {
	public JsonHelper(Tables tables, ConnectionHelper connHelper, String avName) throws Exception {
		this.connHelper = connHelper;
		this.tables = tables;
		setRelationships(avName);
	}

	public String buildDataModelSchema() throws Exception {
		DataModelBuilder builder = new DataModelBuilder(tables, connHelper, relationships);
		return builder.generate();
	}

	public void execute(OutputStream out) throws Exception {
		String dataModel = buildDataModelSchema();
		PowerBITemplate template = new PowerBITemplate(dataModel);
		template.generateTemplate(out);
	}

	/**
	 * connHelper must be assigned before this runs, as the constructor does; calling it again
	 * replaces the relationships used by the next build.
	 */
	public void setRelationships(String avName) throws Exception {
		relationships = connHelper.getRelationships(tables, avName);
	}

	List<Relationship> relationships;
	final Tables tables;
	private final ConnectionHelper connHelper;
}
