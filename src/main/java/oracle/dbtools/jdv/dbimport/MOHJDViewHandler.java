/*
 * Reads JSON duality view metadata from the Oracle dictionary and builds JDVView objects whose
 * table and column elements form a tree. The DBA_ dictionary views are queried when isDBA reports
 * it, otherwise the ALL_ ones. generate and getJDVViewAndUsedTablesDetails follow the same order:
 * fetch the view row, then its tables (the first becomes the definition), columns and links, then
 * buildView, then strip redundant properties. buildView imports the underlying tables into a fresh
 * design through getTablesMap and uses their foreign keys with the link rows to attach nested and
 * singleton subtables. getTablesMap sets static design flags on each call, so that state is shared
 * across the process.
 */
package oracle.dbtools.jdv.dbimport;

import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.dbtools.crest.imports.metadata.DBObject;
import oracle.dbtools.crest.imports.metadata.oracle.DBMExtractionHandlerOracle;
import oracle.dbtools.crest.imports.metadata.oracle.SchemaDDLGenerator;
import oracle.dbtools.crest.model.PropertiesObject;
import oracle.dbtools.crest.model.design.ContainedObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.relational.Column;
import oracle.dbtools.crest.model.design.relational.FKElement;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableSet;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.metadata.MetaFileLoader;
import oracle.dbtools.crest.model.persistence.LogicalDataTypesReader;
import oracle.dbtools.crest.util.logging.ImportLogger;
import oracle.dbtools.crest.util.options.Settings;
import oracle.dbtools.jdv.model.JDVElement;
import oracle.dbtools.jdv.model.JDVLink;
import oracle.dbtools.jdv.model.JDVView;

public class MOHJDViewHandler extends MOHJDVHandler
{
	/**
	 * Matched case-insensitively against each selected object's type in generate, and used as the
	 * type of the object built in getJDVView.
	 */
	public final static String OBJECT_TYPE = "DUALITY_VIEW";
	/**
	 * Each DBA_/ALL_ pair is picked by the dba flag in the SQL builders below; both forms are
	 * filtered by view owner and view name.
	 */
	public final static String DBA_TABLE = "SYS.DBA_JSON_DUALITY_VIEWS";
	public final static String ALL_TABLE = "SYS.ALL_JSON_DUALITY_VIEWS";
	public final static String DBA_JDV_TABLES = "SYS.DBA_JSON_DUALITY_VIEW_TABS";
	public final static String ALL_JDV_TABLES = "SYS.ALL_JSON_DUALITY_VIEW_TABS";
	public final static String DBA_JDV_TAB_COLS = "SYS.DBA_JSON_DUALITY_VIEW_TAB_COLS";
	public final static String ALL_JDV_TAB_COLS = "SYS.ALL_JSON_DUALITY_VIEW_TAB_COLS";
	public final static String DBA_JDV_LINKS = "SYS.DBA_JSON_DUALITY_VIEW_LINKS";
	public final static String ALL_JDV_LINKS = "SYS.ALL_JSON_DUALITY_VIEW_LINKS";

	/**
	 * Joined in getSQL only to add the EDITIONABLE column to the view row.
	 */
	public final static String ALL_OBJECTS = "SYS.ALL_OBJECTS";
	public final static String DBA_OBJECTS = "SYS.DBA_OBJECTS";

	public MOHJDViewHandler(DBMExtractionHandlerJDV dbmeHandler) {
		super(dbmeHandler);
	}
	
	@Override
	public List<PropertiesObject> generate(Connection conn, List<DBObject> selectedObjects) throws Exception {
		// The flag is computed once and passed to every detail query, so all dictionary reads in
		// one call use the same DBA_ or ALL_ family.
		boolean dba =  isDBA(conn);
		String sql = getSQL(dba);
		List<PropertiesObject> res = new ArrayList<PropertiesObject>();
		try {
			// Other object types are ignored; if none remain, no query runs and an empty list is
			// returned.
			List<DBObject> dbos = selectedObjects.stream().filter(dbo -> OBJECT_TYPE.equalsIgnoreCase(dbo.getType())).collect(Collectors.toList());
			if (dbos.size() > 0) {
				// One statement is reused for all objects, rebinding owner and name each time.
				try (PreparedStatement ps = conn.prepareStatement(sql)) {
					for (DBObject dbo: dbos) {
						String schema = dbo.getSchema();
						String name = dbo.getName();
						ps.setString(1, schema);
						ps.setString(2, name);
						try (ResultSet rs = ps.executeQuery()) {
							// Every returned column, including EDITIONABLE, is stored as a
							// property under its dictionary column name.
							int count = rs.getMetaData().getColumnCount();
							ResultSetMetaData meta = rs.getMetaData();
							// Only the first row is read; an object with no visible row is skipped
							// without any entry in the result.
							if (rs.next()) {
								JDVView view = new JDVView();
								for (int i = 1; i <= count; i++) {
									String cname = meta.getColumnName(i);
									String value = rs.getString(cname);
									view.setProperty(cname, value);
								}
								// Properties are filled first, then validated and copied into
								// fields, so getters like getView_owner work only after
								// propsToVars.
								view.validate();
								view.propsToVars();
								res.add(view);
							}
						}
					}
				}
				// Detail queries run in a second pass, after the view statement is closed.
				for (PropertiesObject obj: res) {
					JDVView view = (JDVView)obj;
					List<JDVElement> tables = getTables(conn, view, dba);
					// Tables come back ordered by table_number, so the lowest-numbered one becomes
					// the root definition; an empty table list makes get(0) throw, which the catch
					// below rethrows wrapped.
					view.setDefinition(tables.get(0));
					List<JDVElement> columns = getColumns(conn, view, dba);
					List<JDVLink> links = getLinks(conn, view, dba);
					buildView(conn, view, tables, columns, links);
					// Done after buildView has finished linking elements and copying link data
					// into them.
					clearSomeProperties(tables, columns);
					view.removeProperty("JSON_SCHEMA");
				}
			}
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e.getMessage());
			throw new RuntimeException(e);
		}
	}
	private void clearSomeProperties(List<JDVElement> tables, List<JDVElement> columns) {
		for (JDVElement el: tables) {
			el.clearRedundantProperties();
		}
		for (JDVElement el: columns) {
			el.clearRedundantProperties();
		}
	}

	/**
	 * Indexes table elements by table_number, then walks the columns. A column with a JSON key
	 * name becomes a child of its table. A column without one is checked for a foreign key to link
	 * a nested child table (FK on the child) or a singleton subtable (FK on this table), taking
	 * key name and join type from the matching link row. Returns the long-name-to-Table map from
	 * the import.
	 */
	Map<String, Table> buildView(Connection conn, JDVView view, List<JDVElement> tables, List<JDVElement> columns, List<JDVLink> links) throws Exception {
		Map<String, Table> map = getTablesMap(conn, tables);
		setDesignTables(tables, map);
		// If two elements share a table_number, the later one wins.
		Map<String, JDVElement> tablesNumberMap = new HashMap<String, JDVElement>();
		for (JDVElement el: tables) {
			tablesNumberMap.put(el.getTable_number(), el);
		}
		for (JDVElement el: columns) {
			// Every column's table_number is expected among the tables; otherwise t is null and
			// the next line throws.
			JDVElement t = tablesNumberMap.get(el.getTable_number());
			JDVElement parentt = null;
			if (t.getParent_table_number() != null) {
				parentt = tablesNumberMap.get(t.getParent_table_number());
			}
			if (parentt != null) {
				// Many columns share a table, so the child element is added to its parent only
				// once.
				JDVElement usedTable = parentt.getTableWithNumber(el.getTable_number());
				if (usedTable == null) {
					parentt.getElements().add(t);
				}
				
			}
			if (el.getJson_key_name() == null) {
				// The table must have been imported under the same long name, or table is null
				// here.
				Table table = map.get(t.getLongName());
				Column col = (Column)table.getElementByName(el.getColumn_name());
				if (col != null) {
					FKIndexAssociation fk = col.getFKIndexAssociation();
					if (fk != null) {
						Table rt = (Table)fk.getRemoteTable();
						// Nested case: t is the child and its FK points at the parent table
						// parentt.
						if ("nested".equalsIgnoreCase(t.getRelationship())) {
							if (t.getRelationship().equalsIgnoreCase("nested") && parentt != null) {
								JDVElement vtab = t;
								if (vtab != null) {
									FKElement[] cols = fk.getColumns();
									// Joins all FK column names with commas, e.g. columns A and B
									// give "A,B".
									String names = "";
									for (int i = 0; i < cols.length; i++) {
										if (i > 0) {
											names = names + ",";
										}
										names = names + cols[i].getName();
									}
									Column fcol = (Column)cols[0];
									// The parent's first primary key element gives the link's from
									// column; without one, the first column of the FK's remote
									// index is used instead.
									JDVElement pkel = parentt.getFirstPKColumn();
									String pkColName = null;
									if (pkel == null) {
										ContainedObject[] cobs = fk.getRemoteIndex().getColumns();
										Column pkCol = (Column)cobs[0];
										pkColName = pkCol.getName();
									} else {
										pkColName = pkel.getColumn_name();
									}
									JDVLink link = getLink(links, parentt.getTable_owner(), parentt.getTable_name(), 
											vtab.getTable_owner(), vtab.getTable_name(), 
											pkColName, fcol.getName());
									// Key name and FK details are copied only when a link row
									// matches; otherwise the element keeps its own values.
									if (link != null) {
										if (link.getKey_name() != null) {
											vtab.setJson_key_name(link.getKey_name());
										}
										vtab.setFkColumns(names);
										vtab.setFkName(fk.getName());
									}
								}
							}
						} else {
							// Singleton case: finds the unclaimed singleton element under this
							// column's table whose owner and name match the FK's remote table.
							JDVElement vtab = getTable(tables, el.getTable_number(), rt.getSchema(), rt.getName(), "singleton");
							if (vtab != null) {
								// Guards against adding the same singleton twice when several
								// columns reach it.
								JDVElement usedTable = t.getTableWithNumber(vtab.getTable_number());
								if (usedTable == null) {
									t.getElements().add(vtab);
								}
								FKElement[] cols = fk.getColumns();
								String names = "";
								for (int i = 0; i < cols.length; i++) {
									if (i > 0) {
										names = names + ",";
									}
									names = names + cols [i].getName();
								}
								ContainedObject[] cobs =fk.getRemoteIndex().getColumns(); 
								Column pkCol = (Column)cobs[0];
								// parent table, child table, parent column, child column
								JDVLink link = getLink(links, t.getTable_owner(), t.getTable_name(), 
										vtab.getTable_owner(), vtab.getTable_name(), 
										col.getName(), pkCol.getName());
								if (link != null) {
									if (link.getKey_name() != null) {
										vtab.setJson_key_name(link.getKey_name());
									}
									// An inner join in the link marks the singleton as unnested.
									if (link.getJoin_type().equalsIgnoreCase("inner")) {
										vtab.setUnnested("true");
									}
									// The Other_ setters record an FK owned by the parent t,
									// unlike the nested case, where the FK belongs to the child.
									vtab.setOther_FkColumns(names);
									vtab.setOther_FkName(fk.getName());
								}
							}
						}
					}
				}
			} else {
				t.getElements().add(el);
			}
		}
		return map;
	}

	/**
	 * Returns the first element whose parent number, owner and name match exactly, whose
	 * relationship matches ignoring case, and which has no JSON key name yet. Because a singleton
	 * given a key name from its link is skipped afterwards, a second FK to the same remote table
	 * can reach a different element.
	 */
	JDVElement getTable(List<JDVElement> tables, String parentNumber, String owner, String name, String relationship) {
		for (JDVElement el: tables) {
			if (
					parentNumber.equals(el.getParent_table_number()) &&
					owner.equals(el.getTable_owner()) &&
					name.equals(el.getTable_name()) && 
					relationship.equalsIgnoreCase(el.getRelationship()) &&
					el.getJson_key_name() == null) {
				return el;
			}
		}
		return null;
	}
	/**
	 * Returns the first link whose parent and child owner, table and from and to columns all match
	 * exactly, or null.
	 */
	private JDVLink getLink(List<JDVLink> links,
			String parOwner, String parTable,
			String chOwner, String chTable,
			String parColumn, String chColumn) {
		for (JDVLink link: links) {
			if (parOwner.equals(link.getParent_table_owner()) && parTable.equals(link.getParent_table_name()) &&
					chOwner.equals(link.getChild_table_owner()) && chTable.equals(link.getChild_table_name()) &&
					parColumn.equals(link.getFrom_column()) && chColumn.equals(link.getTo_column())) {
				return link;
			}
		}
		return null;
	}

	List<JDVElement> getTables(Connection conn, JDVView view, boolean dba) throws Exception {
		return getTables(conn, view.getView_owner(), view.getView_name(), dba);
	}
	/**
	 * Rows are ordered by table_number and carry the literal object_type 'table'; each column of a
	 * row becomes a property before validate and propsToVars.
	 */
	List<JDVElement> getTables(Connection conn, String owner, String name, boolean dba) throws Exception {

		List<JDVElement> res = new ArrayList<JDVElement>();
		String sql = getTablesSQL(dba);
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			// Fetches up to 100 rows per round trip.
			ps.setFetchSize(100);
			ps.setString(1, owner);
			ps.setString(2, name);
			try (ResultSet rs = ps.executeQuery()) {
				int count = rs.getMetaData().getColumnCount();
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					JDVElement elem = new JDVElement();
					for (int i = 1; i <= count; i++) {
						String cname = meta.getColumnName(i);
						String value = rs.getString(cname);
						elem.setProperty(cname, value);
					}
					elem.validate();
					elem.propsToVars();
					res.add(elem);
				}
			}
		}
		return res;
	}
	/**
	 * Imports the view's tables and writes them under the key "usedTables"; returns "{}" when the
	 * import produced no tables.
	 */
	public String getUsedTablesJSON(Connection conn, String owner, String name) throws Exception {
		List<JDVElement> tables = getTables(conn, owner, name, isDBA(conn));
		Map<String, Table> map = getTablesMap(conn, tables);
		List<Table> list = new ArrayList<Table>(map.values());
		if (list.size() > 0) {
			try (StringWriter sw = new StringWriter()) {
				Transform.transformFromListOfObjects(list, "usedTables", sw, false);
				String res = sw.toString();
				return res;
			}
		}
		return "{}";
	}

	/**
	 * Writes the tables as a bare JSON array, or "[]" for an empty collection.
	 */
	public String getUsedTablesAsJSONArray(Collection<Table> list) throws Exception {
		if (list.size() > 0) {
			try (StringWriter sw = new StringWriter()) {
				Transform.transformListOfObjectsToJSON_Array(list, sw, false);
				String res = sw.toString();
				return res;
			}
		}
		return "[]";
	}
	/**
	 * Same row-to-element copying as getTables, ordered by table_number and tagged 'column'.
	 */
	List<JDVElement> getColumns(Connection conn, JDVView view, boolean dba) throws Exception {

		List<JDVElement> res = new ArrayList<JDVElement>();
		String sql = getColumnsSQL(dba);
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setFetchSize(100);
			String schema = view.getView_owner();
			String name = view.getView_name();
			ps.setString(1, schema);
			ps.setString(2, name);
			try (ResultSet rs = ps.executeQuery()) {
				int count = rs.getMetaData().getColumnCount();
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					JDVElement elem = new JDVElement();
					for (int i = 1; i <= count; i++) {
						String cname = meta.getColumnName(i);
						String value = rs.getString(cname);
						elem.setProperty(cname, value);
					}
					elem.validate();
					elem.propsToVars();
					res.add(elem);
				}
			}
		}
		return res;
	}
	
	/**
	 * Link rows are unordered, so getLink takes whichever match comes first.
	 */
	List<JDVLink> getLinks(Connection conn, JDVView view, boolean dba) throws Exception {

		List<JDVLink> res = new ArrayList<JDVLink>();
		String sql = getLinksSQL(dba);
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setFetchSize(100);
			String schema = view.getView_owner();
			String name = view.getView_name();
			ps.setString(1, schema);
			ps.setString(2, name);
			try (ResultSet rs = ps.executeQuery()) {
				int count = rs.getMetaData().getColumnCount();
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next()) {
					JDVLink elem = new JDVLink();
					for (int i = 1; i <= count; i++) {
						String cname = meta.getColumnName(i);
						String value = rs.getString(cname);
						elem.setProperty(cname, value);
					}
					elem.validate();
					elem.propsToVars();
					res.add(elem);
				}
			}
		}
		return res;
	}
	
	/**
	 * Runs generate for a single view and returns it, or null when the dictionary has no row for
	 * it.
	 */
	public JDVView getJDVView(Connection conn, String schema, String name) throws Exception {
		DBObject dbo = new DBObject(true, name, OBJECT_TYPE, schema);
		List<DBObject> list = new ArrayList<DBObject>();
		list.add(dbo);
		List<PropertiesObject> res = generate(conn, list);
		if (res != null && res.size() > 0) {
			return (JDVView)res.get(0);
		}
		return null;
	}
	/**
	 * Repeats generate's steps for one view, but keeps the table map to emit {"view":…,
	 * "usedTables":[…]}. Returns "{}" when no view row is found, and exceptions propagate
	 * unwrapped.
	 */
	public String getJDVViewAndUsedTablesDetails(Connection conn, String schema, String name) throws Exception {
		boolean dba =  isDBA(conn);
		String sql = getSQL(dba);
		JDVView view = null;
		try (PreparedStatement ps = conn.prepareStatement(sql)) {
			ps.setString(1, schema);
			ps.setString(2, name);
			try (ResultSet rs = ps.executeQuery()) {
				int count = rs.getMetaData().getColumnCount();
				ResultSetMetaData meta = rs.getMetaData();
				if (rs.next()) {
					view = new JDVView();
					for (int i = 1; i <= count; i++) {
						String cname = meta.getColumnName(i);
						String value = rs.getString(cname);
						view.setProperty(cname, value);
					}
					view.validate();
					view.propsToVars();
				}
			}
		}
		if (view != null) {
			List<JDVElement> tables = getTables(conn, view, dba);
			view.setDefinition(tables.get(0));
			List<JDVElement> columns = getColumns(conn, view, dba);
			List<JDVLink> links = getLinks(conn, view, dba);
			Map<String, Table> map = buildView(conn, view, tables, columns, links);
			clearSomeProperties(tables, columns);
			view.removeProperty("JSON_SCHEMA");
			String res = "{\n\"view\":" + view.toJSONString(true);
			res += ",\n\"usedTables\":" + getUsedTablesAsJSONArray(map.values()) + "\n}";
			return res;
		}
		return "{}";
	}
	/**
	 * Binds owner, then name; the join on owner and object name adds EDITIONABLE from the objects
	 * view.
	 */
	String getSQL(boolean dba) {
		String sql = 
				"select v.*, o.EDITIONABLE  from \r\n" 
						+ (dba? DBA_TABLE:ALL_TABLE)
						+ " v,"
						+ (dba? DBA_OBJECTS:ALL_OBJECTS)
						+ " o \r\n"
				+ " where v.view_owner = ? and v.view_name = ? \r\n"
				+ " and V.VIEW_OWNER = O.OWNER and V.VIEW_NAME = O.OBJECT_NAME";
		return sql;
	}
	String getTablesSQL(boolean dba) {
		String sql = 
				"select v.*, 'table' as object_type from \r\n" 
				+ (dba? DBA_JDV_TABLES: ALL_JDV_TABLES)
				+" v \r\n"
				+ "where view_owner = ? and view_name = ? \r\n"
				+ "order by table_number";
		return sql;
	}
	String getColumnsSQL(boolean dba) {
		String sql = 
				"select v.*, 'column' as object_type from \r\n" 
						+ (dba? DBA_JDV_TAB_COLS: ALL_JDV_TAB_COLS)
						+ " v \r\n"
						+ "where view_owner = ? and view_name = ? \r\n"
						+ "order by table_number";
		return sql;
	}
	
	String getLinksSQL(boolean dba) {
		String sql = 
				"select v.* from \r\n" 
						+ (dba? DBA_JDV_LINKS: ALL_JDV_LINKS)
						+ " v \r\n"
						+ "where view_owner = ? and view_name = ? ";
		return sql;
	}
	/**
	 * Creates a new design for each call, initialises the Oracle extraction handler on the
	 * connection, imports each distinct table once and maps every imported table by its long name.
	 */
	static Map<String, Table> getTablesMap(Connection conn, List<JDVElement> tables) throws Exception {
		Map<String, Table> map = new HashMap<String, Table>();
		// These are static assignments repeated on every call, so they affect every design in the
		// process.
		Design.dmInternalsDistDir = SchemaDDLGenerator.webPath;
		MetaFileLoader.DMWEB = true;	
		Design des = getDesign();
		RelationalDesign relModel = des.getRelationalDesign();
		DBMExtractionHandlerOracle handler = new DBMExtractionHandlerOracle(des);
		handler.init(conn);
		relModel.setSelectedRDBMSSite(handler.getRDBMSSite());
		StorageDesign sd = relModel.getStorageDesign();
		sd.openStorageDesign();
		// Duplicate table long names are dropped before import.
		List<DBObject> objects = getObjectsToImport(tables, false);
		ImportLogger importLog = new ImportLogger();
		handler.generateDesign(conn, objects, importLog);
		TableSet ts = relModel.getTableSet();
		for (int i = 0; i < ts.size(); i++) {
			Table t = (Table)ts.getElement(i);
			map.put(t.getLongName(), t);
		}
		return map;
	}
	/**
	 * Builds a design with logical types and one relational model, marked as importing and
	 * loading. The settings turn off partitions, secondary tables, column details, spatial
	 * properties, triggers, comments, and the default-settings, storage, tablespace and logging
	 * clauses in DDL.
	 */
	static Design getDesign() {
		Design des = new Design();
		LogicalDataTypesReader lr = new LogicalDataTypesReader();
		lr.recreateLogicalTypes(des);
		RelationalDesign relModel = des.addRelationalDesign();
		des.setRelationalDesign(relModel);
		des.setPropagatePKChahges(false);
		des.setImporting(true);
		des.setLoading(true);
		Settings settings = des.getSettings();
		settings.setImportPartitions(false);
		settings.setImportSecondaryTables(false);
		settings.setImportColumnDetails(false);
		settings.setImportSpatialProperties(false);
		settings.setImportTriggers(false);
		settings.setScanForUsedStructuredTypes(false);
		settings.setIncludeDefaultSettingsInDDL(false);
		settings.setIncludeStorageInDDL(false);
		settings.setIncludeTablespaceInDDL(false);
		settings.setIncludeLoggingInDDL(false);
		settings.setImportCommentsInRDBMS(false);
		return des;
	}
	/**
	 * Elements whose table was not imported are left without a Table.
	 */
	private void setDesignTables(List<JDVElement> tables, Map<String, Table> map) {
		for (JDVElement el: tables) {
			Table t = map.get(el.getLongName());
			if (t != null) {
				el.setTable(t);
			}
		}
		
	}
	/**
	 * The set keeps one DBObject per long name; a table that appears both at the root and nested
	 * is imported once.
	 */
	private static List<DBObject> getObjectsToImport(List<JDVElement> tables, boolean b) {
		List<DBObject> res = new ArrayList<DBObject>();
		Set<String> set = new HashSet<String>();
		for (JDVElement el: tables) {
			if (!set.contains(el.getLongName())) {
				res.add(new DBObject(true, el.getTable_name(), "TABLE", el.getTable_owner()));
			}
			set.add(el.getLongName());
		}
		return res;
	}
}
