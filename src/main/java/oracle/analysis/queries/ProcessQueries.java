/*
 * Parses SQL text into individual queries and files them under the database schemas they
 * reference, building up tables, columns and join links. addQuery strips comments, cuts the text
 * into named sub-queries, and wraps each one in a ParseSql. It then registers each query with each
 * of its schemas, loading DBInfo metadata through the connection first, and resolves the query's
 * join fields. Finally it drops any schema touched by the call that ended up with no tables. merge
 * folds another instance's schemas and queries into this one. The static timers and counters add
 * up across every instance.
 */
package oracle.analysis.queries;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import oracle.analysis.db.DBInfoExtractor;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.queryanalysis.Column;
import oracle.schema.analysis.queryanalysis.DBInfo;
import oracle.schema.analysis.queryanalysis.MiscUtil;
import oracle.schema.analysis.queryanalysis.ParseSql;
import oracle.schema.analysis.queryanalysis.Schema;
import oracle.schema.analysis.queryanalysis.Table;
import oracle.schema.analysis.util.PropEnv;

public class ProcessQueries {
    /**
     * Read once, when the class loads, through PropEnv with a default of true. It decides how
     * isQueryTableAQuery classifies a query and whether addQuery skips queries that select from
     * other sub-queries.
     */
    private static boolean processQueryTables = PropEnv.getPropEnv("processQueryTables", true);
	/**
	 * Keyed by the name as first added, but lookups go through getSchema, which matches on
	 * MiscUtil.oracleEqual rather than on the key.
	 */
	private HashMap<String, Schema> schemas = new HashMap<String, Schema>();
	
	/**
	 * Matched against lowercased text. The trailing space keeps words such as "selected" from
	 * counting as a keyword.
	 */
	final private static String select = "select ";
	final private static String with = "with ";
	private DBInfo dbInfo;
	private Connection conn;
    public DBInfo getDbInfo() {
        return dbInfo;
    }

    /**
     * Sub-queries from the latest addQuery call, keyed by name. The map is replaced on each call
     * and handed to Schema.addQueryIfNeeded, including by merge on another instance.
     */
    private HashMap<String, ParseSql> ql = null;
    /**
     * Falls back to the extractor's connection when none is given, then loads DBInfo for the
     * connection's current schema. A SQLException is only printed, so construction still
     * completes.
     */
    public ProcessQueries (Connection conn) {
	    DBInfoExtractor ix = new DBInfoExtractor (conn);
	    dbInfo = ix.dbInfo;
	    this.conn = conn;
	    if (conn == null) this.conn = ix.conn;
	    try {
	        dbInfo.load (this.conn, this.conn.getSchema());
        } catch (SQLException e) {
            e.printStackTrace();
        }

	}
    /**
     * Only fills an empty slot and never replaces a connection already held.
     */
    public void setConnIfNull (Connection conn) {
        if (this.conn == null)
            this.conn = conn;
    }
	/**
	 * Both dbInfo and the connection come from an extractor built without a connection.
	 */
	public ProcessQueries() {
	    AnalysisLogger.logDebug ("ProcessQueries: Error - no connection transferred");
	    DBInfoExtractor ix = new DBInfoExtractor (null);
	    dbInfo = ix.dbInfo;
	    conn = ix.conn;
	}
	
	/**
	 * Each schema of spq is found or created here; creation depends on spq.dbInfo accepting the
	 * name. A schema with no DBInfo adopts spq's. Queries with no result schema are tagged with
	 * their source schema before being added.
	 */
	public void merge(ProcessQueries spq) {
		for (String schName:spq.getSchemas().keySet()) {
			Schema schema = addSchemaIfNeeded(schName, spq.dbInfo);
            if (schema.dbInfo == null) {
                schema.dbInfo = spq.dbInfo;
            }
			Schema schema2 = spq.getSchema(schName);
			for (ParseSql qry : schema2.getQuery()) {
			    if (qry.getResultSchema() == null)
			        qry.setResultSchema(schema2); // set schema for the query
				schema.addQueryIfNeeded(qry, true, spq.ql);
			}
		}
	}
	
    /**
     * Nanosecond totals for the phases of addQuery and its helpers; this class only ever adds to
     * them.
     */
    public static long t1 = 0;
    public static long t2 = 0;
    public static long t3 = 0;
    public static long t4 = 0;
    public static long t5 = 0;
    public static long t6 = 0;
    public static long t7 = 0;
    public static long t8 = 0;
    public static long t9 = 0;
    public static long t10 = 0;
    public static long t11 = 0;
    public static long t12 = 0;
    public static long t13 = 0;
    public static long t14 = 0;
    public static long t15 = 0;
    /**
     * c1 counts join links made; c2 counts table-loop restarts caused by adding a table.
     */
    public static long c1 = 0;
    public static long c2 = 0;
    

	/**
	 * Shared by all instances, so generated names keep rising across calls: "1", "2" and so on.
	 */
	static int qId = 0;
	/**
	 * Returns false when comment removal yields nothing or a referenced schema cannot be found or
	 * created. On that early exit, queries and schemas already registered stay, and the
	 * empty-schema cleanup is skipped.
	 */
	public boolean addQuery(String sql, String user) 
	{
	    long st = System.nanoTime();
	    
	    // remove comments
	    StringBuilder q = ParseSql.removeCommentsAndUnRelatedQueries (sql);
	    long et;
	    t1 += (et = System.nanoTime()) - st;
	    st = et;
	    
	    if (q == null)
	        return false;
	    
	    // The split also shortens q, cutting each bracketed sub-query out of it.
	    HashMap<String, String> sba = SplitMultiQueries(q);
	    t2 += (et = System.nanoTime()) - st;
	    st = et;
	    
	    // multiple "select " exists
        ql = new HashMap<String, ParseSql>();
        ArrayList<String> schemaList = new ArrayList<String>();
	    for (Map.Entry<String, String> entry : sba.entrySet()) {	  
	        String str = entry.getValue();
	        String qName = entry.getKey();
	        // Unnamed parts get the next number from qId.
	        if (qName == null || qName.isEmpty())
	            qName = "" + ++qId;
	        ql.put(qName, new ParseSql(str, user, qName));
	    }
	    t3 += (et = System.nanoTime()) - st;
        st = et;
        
	    // Stays true until the first schema refuses a query; after that, every later
	    // addQueryIfNeeded call in this run gets false.
	    boolean startQuery = true;
        // loop through these multiple select statements
        for (Map.Entry<String, ParseSql> entry : ql.entrySet()) {
            ParseSql query = entry.getValue();

            // if the processQueryTables property is false, do not process if from clauses of select contain other subqueries.
            // in this case, ignore those fields from subqueries, as they will be processed when those subqueries are processed
            // separately in the for loop
            if (isQueryTableAQuery (ql, query)  &&  !processQueryTables)
            {
                continue;
            }
            
            t4 += (et = System.nanoTime()) - st;
            st = et;
            // A query that touches several schemas is registered with each of them.
            for (String schemaName : query.getSchema())  
    			{
                    if (dbInfo != null) { // load dbInfo for the current schema
                    try {
                        // Quotes are stripped and the name upper-cased before loading, so "\"hr\""
                        // loads as HR; load errors are only logged.
                        dbInfo.load(conn, schemaName.replace("\"", "").toUpperCase());
                    }
                    catch (SQLException e) {
                        AnalysisLogger.logDebug("Error while loading dbinfo: " + e.getMessage());
                    }
                }
    			    
                Schema schema = addSchemaIfNeeded(schemaName, dbInfo); // create schema
    			if (schema == null)
        			    return false; //non-null schema is required
                t5 += (et = System.nanoTime()) - st;
                st = et;
    			schema.setdbInfo(dbInfo);
    			// The second if is not governed by the first: every schema name reaches
    			// schemaList, whether or not the query was added.
    			if (!schema.addQueryIfNeeded(query, startQuery, ql)) // add query
                    startQuery = false;
    			    if (!schemaList.contains(schemaName))
    			        schemaList.add (schemaName);
    			}
              // Runs after the query is registered with all of its schemas, so join fields can
              // resolve against any of them.
              addJoinColumns(user, query); // adds join columns constraints to query
              t6 += (et = System.nanoTime()) - st;
              st = et;
            }
           // remove empty schema
           for (String schemaName:schemaList) {
               Schema schema = getSchema (schemaName);
               if (schema != null && (schema.getTables() == null || schema.getTables().isEmpty())) {
                   schemas.remove(schemaName);
               }
           }
           return true;
	}
	
	/**
	 * Aliases are stripped, then each FROM entry is checked against ql. Example: FROM "t a, q2"
	 * with q2 in ql gives 2 tables and 1 virtual. That is false when processQueryTables is true,
	 * since not all entries are queries, and true when it is false.
	 */
	private boolean isQueryTableAQuery (HashMap<String, ParseSql> ql, ParseSql query) {
	    int totalTables = 0;
	    int virtualTables = 0;
	    for (String tableName : query.getFrom()) {
	        String tbl = MiscUtil.removeAliasFromName (tableName);
	        totalTables++;
	        if (ql.containsKey (tbl)) {
	            virtualTables++;
	        }
	    }
	    if (processQueryTables)
	        return totalTables == virtualTables; // process as table only if all the from are queries
	    else
	        return virtualTables > 0;            // process as table if any from is a query
	}
	
	/**
	 * Scans the lowercased copy one character at a time, tracking bracket depth and quote state,
	 * and marks each "select " as a start at the current depth. A closing bracket that drops below
	 * that depth ends a bracketed sub-query: it is stored, cut out of q together with its
	 * brackets, and the scan restarts. ';' ends a statement, "with" and commas in a WITH clause
	 * set the next name, and a trailing select is stored after the loop. Names are numbers from
	 * "0", with "_" appended on clashes. For example, "select * from (select a from t) x" stores
	 * "select a from t" as "0" and the shortened outer text as "1".
	 */
	private static HashMap< String, String> SplitMultiQueries(StringBuilder q) 
	{
	    // Positions found in this lowercased copy are applied to q, so the copy keeps its length.
	    String strLC = q.toString().toLowerCase();
		HashMap< String, String> res = new HashMap< String, String> ();
		int qn = 0;
		String queryName = "" + qn++;
		int start = -1;
		int startNest = 0;
		int last = -1;
		int nest = 0;
		boolean inDoubleQuote = false, inSingleQuote = false;
		boolean ok = true;
		boolean withQ = false;
		for(int i=0; i < strLC.length(); i++) {
		    char c = strLC.charAt (i);
		    switch (c) {
		    case '(':
		    case '{':
			        if (ok) nest++;
		        break;
		    case ')':
		    case '}':
                // The depth drops only outside quotes. In "(select ...)", the '(' makes depth 1
                // and select is marked at 1; the ')' brings depth to 0, below 1, so the sub-query
                // is cut.
                if (ok && --nest < startNest && start >= 0) {
	                    while (res.containsKey(queryName))
	                        queryName += "_";
	                    res.put (queryName, q.substring(start, i));
	                    // Deletes from the character just before the select through the closing
	                    // bracket, so the outer text no longer holds the sub-query.
	                    q.delete (start-1, i+1);
	                    strLC = q.toString().toLowerCase();
	                    // An inner select overwrites the outer one's start, so a rescan of the
	                    // shortened text is what finds the outer select again.
	                    i = -1; // rescan the shortened text from the beginning
	                    start = -1;
	                    startNest = 0;
	                    queryName = "" + qn++;
	                    last = i;
	                    nest = 0;
	                    last = - 1;
		        }
		        break;
		    case ',': // for the with clause
		        // Only at depth 0, in a WITH clause, outside any started select: the text up to
		        // the position MiscUtil.traverseR returns names the next query, and scanning
		        // resumes after it.
		        if (withQ && nest == 0 && start < 0) {
		            int end = MiscUtil.traverseR (i+1, q);
		            queryName = q.substring (i+1, end).trim();
		            i = end; // i will be incremented in loop
		        }
		        break;
		    case ';': // a more natural split
		        if (ok && start >= 0) {
                    if (strLC.substring(start).contains (select)) {
                        while (res.containsKey(queryName))
                            queryName += "_";
                        res.put (queryName, q.substring(start, i));
                        queryName = "" + qn++;
                    }
                    start = -1;
                    startNest = 0;
                    last = i;
                }
                break;
		    case 's':
		        // Each later "select " replaces the recorded start and depth; skipping the
		        // keyword's length avoids rereading it.
		        if (ok && strLC.substring (i).startsWith (select)) {
		            start = i;
		            startNest = nest;
		            i += select.length()-1;
		        }
		        break;
			case 'w':
	            // Names the next query from the text after "with " up to traverseR's position and
	            // enables comma naming.
	            if (ok && strLC.substring (i).startsWith (with)) {
	                i += with.length()-1;
	                int end = MiscUtil.traverseR (i, q);
                    queryName = q.substring (i, end).trim();
                    withQ = true;
                    i = end; // i will be incremented in loop
	            }
	            break;		
		    // Quote marks toggle only when not inside the other kind, and ok is false inside
		    // either, so brackets, keywords and ';' within literals are ignored.
		    case '"':
                if (!inSingleQuote)
                    inDoubleQuote = !inDoubleQuote;
                ok = !inDoubleQuote && !inSingleQuote; 
		        break;
		    case '\'':
		        if (!inDoubleQuote)
                    inSingleQuote = !inSingleQuote;
                ok = !inDoubleQuote && !inSingleQuote; 
		        break;
		    default:
		        break;
		    }
		}
		
		// Stores the tail only outside quotes, with a select started since the last cut, and when
		// last is more than 12 characters (select length plus 5) before the end. The tail runs
		// from the last ';' (or 0) to the end.
		if (ok && last < strLC.length() - select.length() - 5 && start >= 0) {
            if (last < 0) last = 0;
	        res.put (queryName, q.substring(last, strLC.length()));
		}
		
		return res;
	}

	static long dbg = 0;
    
    /**
     * For each table and column of each schema in the query, every join field is resolved in turn:
     * first as an existing column, then as a new column on an existing table, then as a new table
     * with that column. On the first field that gets none of these, the column's remaining join
     * fields are skipped for this pass. Adding a table changes the schema's table list during
     * iteration, so all loops are left and the scan starts again from the first table. updateTable
     * can therefore run several times on one table.
     */
    private void addJoinColumns(String user, ParseSql query) {
        long st = System.nanoTime();
        for (String schemaName : query.getSchema())  {
            Schema schema = getSchema(schemaName);
            // loop through the tables
            boolean restartTableLoop = false;
            do {
                restartTableLoop = false;
                tableLoop:
                for (Table table : schema.getTables()) {
                    // loop through the columns
                    for (Column column : table.getColumns()) {
                        // loop through the join to "columns" for the column
                        
                        joinStep:
                        for (String field: column.getJoins()) {
                            Column joinColumn = getColumnByField(field, user); // try to get the column information
                            long et;
                            t7 += (et = System.nanoTime()) - st;
                            st = et;
                            if (joinColumn == null) {
                                joinColumn = addColumnByField (field, user, query); // try to add the column to an existing table
                                t8 += (et = System.nanoTime()) - st;
                                st = et;

                                if (joinColumn == null) {
                                    Column col = addTableAndColumnByField (field, user, query);
                                    t9 += (et = System.nanoTime()) - st;
                                    st = et;
                                    // if col != null then we have to restart this loop
                                    // since the tables are added to the schema which would get appended
                                    // to tables that are being looped
                                    // Also, we have to get put this field back for further processing
                                    // in the next loop
                                    if (col != null){
                                        restartTableLoop = true;
                                    c2++;
                                    }
                                    break joinStep;
                                }
                            } 
                            column.addJoinIfNeeded(joinColumn);
                            t10 += (et = System.nanoTime()) - st;
                            st = et;
                            c1++;
                        }
                        if (restartTableLoop)
                            break;
                    }
                    st = System.nanoTime();
                    table.updateTable (table.getName(), schema, query); // fill up missing column information from dbInfo
                    long et;
                    t11 += (et = System.nanoTime()) - st;
                    st = et;
                    if (restartTableLoop)
                        break tableLoop;
                }
            } while (restartTableLoop);
        }
    }
    
    /**
     * An existing schema is returned whatever its validity. A new one is created only when dbInfo
     * accepts the name; otherwise the result is null.
     */
    private Schema addSchemaIfNeeded(String name, DBInfo dbInfo) 
	{
		Schema schema = getSchema(name);
		if (schema == null && dbInfo.isValid (name)) {
			schema = new Schema (name);
			schemas.put (name, schema);
		}
		return schema;
	}
    /**
     * When the field has no third name, the first two are read as table and column in the user's
     * schema. For example, user HR with names EMP and DEPTNO resolves as HR.EMP.DEPTNO. Null is
     * returned when the schema, table or column is absent.
     */
    private Column getColumnByField (String field, String user) {
        // go get the column in the schema, table and field
        String f1 = MiscUtil.getFirstNameFromField (field);
        String f2 = MiscUtil.getSecondNameFromField (field);
        String f3 = MiscUtil.getThirdNameFromField (field);
        if (f3 == null) {
            f3 = f2;
            f2 = f1;
            f1 = user;
        }
        Schema schema = getSchema (f1);
        if (schema == null)
            return null;
        Table table = schema.getTable (f2);
        if (table == null)
            return null;
        Column column = table.getColumn (f3);
        return column;
    }
    
    /**
     * Uses the same name shifting as getColumnByField, but asks an existing table to add the
     * column when missing. Null is returned if the schema or table is not known.
     */
    private Column addColumnByField (String field, String user, ParseSql query) {
        // go get the column in the schema, table and field
        String f1 = MiscUtil.getFirstNameFromField (field);
        String f2 = MiscUtil.getSecondNameFromField (field);
        String f3 = MiscUtil.getThirdNameFromField (field);
        if (f3 == null) {
            f3 = f2;
            f2 = f1;
            f1 = user;
        }
        Schema schema = getSchema (f1);
        if (schema == null)
            return null;
        Table table = schema.getTable (f2);  // get from schema.tables[] in memory
        if (table == null)
            return null;
        Column column = table.addColumnIfNeeded (f3, query);
        return column;
    }
    
    /**
     * The last fallback also creates the table in an existing schema. The result is null if the
     * schema is unknown, or if no table comes back, which is logged.
     */
    private Column addTableAndColumnByField (String field, String user, ParseSql query) {
        long st = System.nanoTime();
        String f1 = MiscUtil.getFirstNameFromField (field);
        String f2 = MiscUtil.getSecondNameFromField (field);
        String f3 = MiscUtil.getThirdNameFromField (field);
        long et;
        t12 += (et = System.nanoTime()) - st;
        st = et;
        if (f3 == null) {
            f3 = f2;
            f2 = f1;
            f1 = user;
        }
        Schema schema = getSchema (f1);
        t13 += (et = System.nanoTime()) - st;
        st = et;
        if (schema == null)
            return null;
        Table table = schema.addTableIfNeeded (f2, query);
        t14 += (et = System.nanoTime()) - st;
        st = et;
        Column column = null;
        if (table != null) {
            column = table.addColumnIfNeeded (f3, query);
            t15 += (et = System.nanoTime()) - st;
            st = et;
        } else {
            AnalysisLogger.logDebug("Internal error: no table:" + f2);
        }
        return column;
    }

    /**
     * A linear scan comparing each schema's own name with MiscUtil.oracleEqual. Entries with a
     * null key are skipped, and the first match in HashMap order wins.
     */
    private Schema getSchema(String name) {
		for (Map.Entry<String, Schema> set : schemas.entrySet()) {
		    if (set.getKey() == null)
		        continue;
			if (MiscUtil.oracleEqual (set.getValue().getName(), name)) {
				return set.getValue();
			}
		}
		return null;
	}
	
	/**
	 * Returns the live map, so changes by callers affect later lookups.
	 */
	public HashMap<String, Schema> getSchemas() {
		return schemas;
	}
	
}
