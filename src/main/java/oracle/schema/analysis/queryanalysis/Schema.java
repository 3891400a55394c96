package oracle.schema.analysis.queryanalysis;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.PropEnv;
import oracle.schema.analysis.util.SQLOperations;

/**
 * One database schema, holding the tables and queries that refer to it.
 */
public class Schema {
	private static final boolean generateDebugData = PropEnv.getPropEnv("generateDebugData", false);
	private String name;
	private String validName;//Name without quotes, upper-cased if unquoted
	ArrayList<Table> factTables = new ArrayList<Table>();
    ArrayList<Table> tables = new ArrayList<Table>();
    ArrayList<ParseSql> query = new ArrayList<ParseSql>();
    int lastQueryStartId = 0;	
    public DBInfo dbInfo;

	public Schema(String name) {
		// dbInfo has no initializer and no constructor sets it, so it is null here and every name
		// is accepted. A null name leaves validName unset.
		if(dbInfo==null || dbInfo.isValid(name)) {
			this.name = name;
			if (name != null) {
				this.validName = name.contains("\"") ? name.replace("\"", "") : name.toUpperCase(); 
			}
		}
	}
	
	public Schema(String name,ParseSql sql) {
		this(name);
		if(dbInfo==null || dbInfo.isValid(name)) {
			addQueryIfNeeded(sql,false,null);
		}
	}
	public Schema(String name,String sql) {
		this(name,new ParseSql(sql,name));
	}
	//the table names started with virtual Table and value is query sql
	public boolean addQueryIfNeeded(ParseSql sql,boolean startQuery,HashMap<String,ParseSql> ql) {
		boolean match = false;
		// Marks the index in query where the entries for the current top-level query begin.
		if (startQuery) {
			lastQueryStartId = query.size(); //Start id for the current query;
		}
		ParseSql vt = null;
		for (String field:sql.getTable()) {
			// A table without a schema prefix is matched against the query's default schema.
			if ((field != null) && MiscUtil.oracleEqual(getSchemaName(field, sql.getDefaultSchema()),name)) {
				match = true; //This is the query we need 
				String tableName = getTableName(field, null);
				Table t;
				t = addTableIfNeeded(tableName, sql);
				// Tables rejected by dbInfo are looked up as virtual tables in ql, which must then
				// be non-null.
				if (t == null) {//is a virtual table
					if((vt = oracleEquelVirtualTable(getSchemaName(field, sql.getDefaultSchema()),tableName, ql))!= null) {
					}	
				}
			}
		}
		// The query is added once, however many of its tables belong here.
		if (match) {
			this.query.add(sql);
			startQuery = false;//Current query ended
		}
		// Returns false once this schema took the query. Otherwise the caller's flag is passed
		// back unchanged.
		return startQuery;
	}

	/**
	 * Only the table name is used for the lookup; schemaName plays no part.
	 */
	private ParseSql oracleEquelVirtualTable(String schemaName, String tableName,
			HashMap<String, ParseSql> ql) {
		return ql.get(tableName);
	}

	/**
	 * When dbInfo has not been set through setdbInfo, every table name is accepted. Returns null
	 * when the table is neither present nor valid.
	 */
	public Table addTableIfNeeded(String name, ParseSql sql) {
		String validName = (dbInfo != null) ? dbInfo.getValidTableName(this.name, name) : null;
		// Prefers the spelling dbInfo reports for the table, falling back to the given name when
		// it reports none.
		name = (validName != null && !(validName.isEmpty())) ? validName : name;
		Table table = getTable(name);
		if(table==null) {
			// Validity is checked on names with double quotes removed.
			if (dbInfo == null || dbInfo.isValid(this.name.replace("\"", ""), name.replace("\"", ""))) {
				table = new Table(name, this,sql);
				tables.add(table);
			} else { 
				AnalysisLogger.logDebug("Skipped "+ name);
			}
		} else {
			table.updateTable(name, this,sql);
		}
		return table;
	}
		
	/**
	 * Linear search that returns the first match by oracleEqual, or null.
	 */
	public Table getTable(String name) {
		for (Table table : tables) {
			if ((table != null) && MiscUtil.oracleEqual(table.getName(), name)) {
				return table;
			}
		}
		return null;
	}
	/*
	 * if table name is "schema.tab" will return schema part, else return default schema
	 */
	private String getSchemaName(String field,String defaultName) {
		StringBuilder f = new StringBuilder(field);
		if (MiscUtil.indexOf(0, f, ".")<0)return defaultName;		
		return MiscUtil.getFirstNameFromField(field);
	}

	/*
	 * if table name is "schema.tab" will return tab part, else return default name if one is given
	 */
	private String getTableName(String field,String defaultName) {
		StringBuilder f = new StringBuilder(field);
		if (MiscUtil.indexOf(0, f, ".")<0 && defaultName!=null)return defaultName;		
		return MiscUtil.getSecondNameFromField(field);
	}
	
	public String getName() {
		return name;
	}
	
	public String getValidName() {
		return validName;
	}

	public String getCleanName() {
		return SQLOperations.removeDoubleQuoteForPrepareStatement(name);
	}
	
	public ArrayList<Table> getTables() {
		return tables;
	}

	public ArrayList<ParseSql> getQuery() {
		return query;
	}

	@Override
	public String toString() {
		// The query list is printed only when the generateDebugData property is enabled.
		return "\nSchema [name=" + name + ", table=" + tables + (generateDebugData ? (",\n query=" + query) : "") + "]\n";
	}
	
	
	public void setdbInfo(DBInfo dbInfo) {
		this.dbInfo = dbInfo; 
	}

	public void addViews(Connection conn) {
		ArrayList<String[]> viewAndSqls;
		try {
			viewAndSqls = SQLOperations.getViewsOfSchema(conn, SQLOperations.removeDoubleQuoteForPrepareStatement(name));
		} catch (Exception e) {
			AnalysisLogger.logError("ERROR while fetching views: " + e.getMessage());
			return;
		}
		// Each entry is name then SQL. Views are appended without checking for existing tables of
		// the same name.
		for (String[] viewAndSql : viewAndSqls) {
			Table view = new Table(viewAndSql[0], this);
			view.setViewSql(viewAndSql[1]);
			tables.add(view);
		}
	}

	public void setTables(ArrayList<Table> tables) {
		this.tables = tables;
	}

	/**
	 * Aggregate tables other than QRY_ANALYSIS, with the likeliest fact table moved to the front.
	 */
	public ArrayList<Table> getSuggestedFact(Connection conn) {
		ArrayList<Table> facts = new ArrayList<Table>();
		for (Table table : tables) {
			if (table.isAggregate() && !table.getName().equals("QRY_ANALYSIS")) facts.add(table);
		}
		// The score is rows × columns: 5000 rows × 2 columns = 10000 loses to 1000 × 12 = 12000.
		if(facts.size()>1) {//Find the table which will have max Row X ColumnCount
			long top = 0;
			Table best = facts.get(0);
			for (Table table : facts) {
				try {
					String tableName = table.getSchema().getName() + "." + table.getName();
					long rc = SQLOperations.getRowCount(conn, tableName);
					int cc = SQLOperations.getTableColumnsCount(conn, tableName);
					// Strict comparison keeps the earlier table on ties. Tables whose counts fail,
					// or all scoring zero, leave the first table in front.
					if(top < rc*cc) {
						top = rc*cc;
						best = table;
					}
				} catch (Exception e) {
					//Ignore error
				}
			}
			facts.remove(best);
			facts.add(0, best);
		}
		return facts;
	}

	public void fillSuggestedFact(Connection conn) {
		factTables = getSuggestedFact(conn);
	}

	public ArrayList<Table> getFactTables() {
		return factTables;
	}

	public void setFactTables(ArrayList<Table> factTables) {
		this.factTables = factTables;
	}
//Remove a table from tables list of schema
	public void removeTable(String tableNameToBeRemoved) {
		 // The name match is case-insensitive and only the first match is removed.
		 for(Table table:tables) {
			 if(table.getName().toLowerCase().equals(tableNameToBeRemoved.toLowerCase())) {
				 // The break is needed because the loop must not continue after the list was
				 // modified during the for-each.
				 tables.remove(table);
				 break;
			 }
		 }
	}
	//a join input will be like SalesHistory.ProductID=SalesHistory.OrderPromID	
	//For each table update the col=ref in join
	public void addJoinIfNeededs(String join) {
		// "SalesHistory.ProductID=SalesHistory.OrderPromID" yields table SalesHistory, column
		// ProductID, and the other side "SalesHistory.OrderPromID".
		int eq = MiscUtil.indexOf(0,join,"=");
		int dot1 = MiscUtil.indexOf(0,join,".");
		int dot2 = MiscUtil.indexOf(eq,join,".");
		String field1 = join.substring(0,eq);
		String table1 = join.substring(0,dot1);
		String column1 = join.substring(dot1+1,eq);
		String field2 = join.substring(eq+1);
		String table2 = join.substring(eq+1,dot2);
		String column2 = join.substring(dot2+1);
		// Both tables must already be in this schema. Each side records its own column as
		// referring to the other side's full field.
		Table table = getTable(table1);		
		table.addJoinIfNeeded(column1,field2, null);
		table = getTable(table2);
		table.addJoinIfNeeded(column2,field1, null);
	}	
}
