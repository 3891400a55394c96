/*
 * For each selected object of type VIEW, reads the query text, columns and comment from the
 * dictionary and builds a TableView in the relational design, then stamps it with its source
 * connection and names. generate prepares its three statements once, rebinds them for each view,
 * and stores the number of views done through the base class. getSchemaObject attaches each view
 * to the model schema of its owner, and views of the same owner share that one schema.
 */
package oracle.dbtools.crest.imports.metadata.oracle;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.crest.imports.metadata.AbstractDBMExtractionHandler;
import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.MOHTable;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.SchemaObject;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.util.logging.ImportLogger;
import oracle.dbtools.crest.util.logging.Logger;

/**
 * Imports views: the query, the columns and the comment of each selected view.
 */
public class MOHViewOracle extends MOHTable {

	private static final Logger LOGGER = new Logger(MOHViewOracle.class);

	protected boolean dbaUser = false;

	/**
	 * The primary and unique keys of the imported views by owner + key name, for the foreign keys
	 * of tables that refer to a view.
	 */
	private final Map<String, Object> ukMap = new HashMap<String, Object>();

	public MOHViewOracle(AbstractDBMExtractionHandler dbmeHandler) {
		super(dbmeHandler);
	}

	public MOHViewOracle(AbstractDBMExtractionHandler dbmeHandler, boolean dbaUser) {
		super(dbmeHandler);
		this.dbaUser = dbaUser;
	}

	@Override
	public int getCountOfObjectsToProcess(List selected) {
		// Counts only objects whose type is VIEW, case ignored; every element must be a DBObject
		// or the cast fails.
		int res = 0;
		for (Object o : selected) {
			if ("VIEW".equalsIgnoreCase(((DBObject) o).getType())) {
				res++;
			}
		}
		return res;
	}

	@Override
	public void generate(Connection sqlConnection, List selectedObjects, ImportLogger importLog) throws Exception {
		String viewSql = "select text from " + (dbaUser ? "dba_views" : "all_views") + " where owner = ? and view_name = ?";
		String colSql = "select column_name from " + (dbaUser ? "dba_tab_columns" : "all_tab_columns")
				+ " where owner = ? and table_name = ? order by column_id";
		String comSql = "select comments from " + (dbaUser ? "dba_tab_comments" : "all_tab_comments")
				+ " where owner = ? and table_name = ?";
		PreparedStatement viewSt = null;
		PreparedStatement colSt = null;
		PreparedStatement comSt = null;
		int processed = 0;
		try {
			for (Object o : selectedObjects) {
				DBObject dbo = (DBObject) o;
				if (!"VIEW".equalsIgnoreCase(dbo.getType())) {
					continue;
				}
				// All three statements are prepared on the first view only, so a list without
				// views opens none.
				if (viewSt == null) {
					viewSt = sqlConnection.prepareStatement(viewSql);
					colSt = sqlConnection.prepareStatement(colSql);
					comSt = sqlConnection.prepareStatement(comSql);
				}
				viewSt.setString(1, dbo.getSchema());
				viewSt.setString(2, dbo.getName());
				String text = null;
				try (ResultSet rs = viewSt.executeQuery()) {
					// A view the dictionary does not return is skipped before any model object is
					// made; it is not counted.
					if (!rs.next()) {
						continue;
					}
					Object value = rs.getObject(1);
					// Reads the text through the Clob when the driver gives one, otherwise as a
					// string.
					text = value instanceof Clob ? ((Clob) value).getSubString(1, (int) ((Clob) value).length()) : rs.getString(1);
				}
				RelationalDesign rd = getRelationalDesign();
				TableView view = rd.createTableView(dbo.getName());
				// The owner's schema object; with an empty or null schema the view gets none.
				view.setSchemaObject(getSchemaObject(rd, dbo.getSchema()));
				view.setUserDefinedSQL(text == null ? "" : text.trim());
				colSt.setString(1, dbo.getSchema());
				colSt.setString(2, dbo.getName());
				try (ResultSet rs = colSt.executeQuery()) {
					while (rs.next()) {
						// Columns are added in COLUMN_ID order, the order of the view's select
						// list.
						view.createColumnView(rs.getString(1));
					}
				}
				// Comments are read only when the design settings ask for them; a null comment
				// leaves the view's comment unchanged.
				if (getDesign().getSettings().isImportCommentsInRDBMS()) {
					comSt.setString(1, dbo.getSchema());
					comSt.setString(2, dbo.getName());
					try (ResultSet rs = comSt.executeQuery()) {
						if (rs.next() && rs.getString(1) != null) {
							view.setCommentInRDBMS(rs.getString(1));
						}
					}
				}
				stampModelObject(view, dbo);
				processed++;
			}
		} catch (Exception e) {
			LOGGER.error("MOHViewOracle.generate():", e);
		} finally {
			Closeables.close(viewSt, colSt, comSt);
			// Set in finally, so after a failure the count still holds the views done before it.
			// The count replaces the stored value rather than adding to it.
			setCountOfProcessedObjedcts(processed);
		}
	}

	public Map getUkMap() {
		return ukMap;
	}

	/**
	 * The schema of the relational model with that name, created when the model has none.
	 */
	static SchemaObject getSchemaObject(RelationalDesign rd, String name) {
		// Null or empty gives null, so no nameless schema is created.
		if (name == null || name.isEmpty()) {
			return null;
		}
		SchemaObject so = (SchemaObject) rd.getSchemaObjectSet().getByName(name);
		// Created on the first view of that owner; later views find it by name and share it.
		if (so == null) {
			so = rd.createSchemaObject(name);
		}
		return so;
	}
}
