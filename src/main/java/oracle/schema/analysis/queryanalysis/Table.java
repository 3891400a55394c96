package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.SQLOperations;

/**
 * This class defines the object used to represent a Table generated from a sql query
 * this table has a reference to the query that created it.
 * 
 * ## Rational ## 
 * 
 * 1. Provides to knowledge of what relations are used by other relations 
 * and which attributes are used how on which relations
 * 
 *
 */
public class Table {

	private Schema schema;
	private String name;
	private String validName;
	private String viewSql;
	private ArrayList<Column> columns = new ArrayList<Column>();
	private HashMap<Integer,Integer> generatedByQuery =new HashMap<Integer,Integer>();
	private boolean isFact = false;
	
	/**
	 * Creates a table with name and schema.  
	 *
	 * @param name is the name of the table.
	 * @param schema is the schema in which the table is located.
	 */
	public Table(String name, Schema schema) {
		this.name = name;
		if(name != null) {
			// Quoted names keep their case and only lose the quotes (a quote anywhere counts),
			// while unquoted names are upper cased, so "MyTab" becomes MyTab and emp becomes EMP.
			// A null name leaves validName null.
			this.validName = name.contains("\"") ? name.replace("\"","") : name.toUpperCase();
		}
		this.schema = schema;
	}
	
	/**
	 * Creates a table with name and schema and then updates schema 
	 * with parse query object {@link ParseSql} 
	 *
	 * @param name is the name of the table.
	 * @param schema is the schema in which the table is located.
	 * @param query is a {@link ParseSql} object that created 
	 * the indices for this table.
	 */
	public Table(String name, Schema schema,ParseSql query) {
		// The one-argument constructor must run first, because updateTable reads validName and
		// schema through addColumnIfNeeded.
		this(name,schema);
		updateTable(name, schema, query);
	}
	
	/**
	 * Updates a table based on a query logic
	 *
	 * @param name is the name of the table.
	 * @param schema is the schema in which the table is located.
	 * @param query is a {@link ParseSql} object that created the indices
	 * for this table.
	 */
	public void updateTable(String name, Schema schema, ParseSql query) {
		// A null query changes nothing and is not recorded in generatedByQuery.
		if(query ==null){		
			return;
		}
		String fc=null;
		for (String field : query.getColumn()) {
			// The schema must be non-null here. Only fields that resolve to this schema and table
			// are kept, and blank results are skipped.
			fc=MiscUtil.getColumnIfMatchedSchemaAndTable(field,schema.getName(),name);
			if (fc!=null && !fc.trim().isEmpty()) {
				addColumnIfNeeded(fc,query);
			}
		}
		for (String field :query.getGroupBy()) {
			fc= MiscUtil.getColumnIfMatchedSchemaAndTable(field, schema.getName(), name);
			if (fc!=null && !fc.trim().isEmpty()) {
				Column c=addColumnIfNeeded(fc,query);
				if(c!=null){
					//a column can be joined and at the same time be a column
					//we are currently interested in filtering out only join only columns
					//so any group by should stop that trend.
					c.setGroupBy(true);
					c.notJoinOnly();
				}
			}
		}
		// Every join column is first created or found, then marked join only.
		addJoinIfNeededs(name, schema.getName(), query);

		// Output columns are handled after the joins, so their notJoinOnly call comes after
		// setJoinOnly. Only columns already in the table are touched, and none are added here.
		for (String field : query.getOutCols()) {
			Column column=getColumn(field);
			if (column!=null)
				column.notJoinOnly();
		}
		addAggregateIfNeededs(query.getSum(),"sum",query);
		addAggregateIfNeededs(query.getCount(),"cnt",query);
		addAggregateIfNeededs(query.getAverage(),"avg",query);
		addAggregateIfNeededs(query.getMin(),"min",query);
		addAggregateIfNeededs(query.getMax(),"max",query);
		
		// This runs last and records the query once per hash, even when no column matched.
		addGeneratedByQuery(query);
	}
	
	/**
	 * private function of call the external add fluncation
	 * @param list is a string of fuuly qulified colum name 
	 * that syntactically appears in "stuff(col)" form
	 * @param agg is a string for the aggregate operator 
	 * {sum,max,min,avg,cnt}
	 * @param query is for reference of this Table object that was 
	 * changed and the query that changed the table a reference.
	 */
	private void addAggregateIfNeededs(ArrayList<String> list,String agg ,ParseSql query) {
		for (String column : list) {
			String fc=MiscUtil.getColumnIfMatchedSchemaAndTable(column,schema.getName(),name);
			// Blank names are not trimmed before this test, unlike the column and group by loops.
			if (fc!=null&&!fc.isEmpty()) {
				Column cl = addColumnIfNeeded(fc,query);
				if(cl !=null){
					cl.addAggregateIfNeeded(agg);
				}else{
					AnalysisLogger.logDebug("DBG:addAggregateIfNeededs - " + "Skipped "+ fc + " with "+ agg);
				}
			}
		}
	}	
	
	
	/**
	 * Adds the join information to the columns of the table
	 * that appear on either side of each join condition
	 *
	 * @param table is the table you change.
	 * @param schema is the schema of the table you change, 
	 * used to verify table name.
	 * @param query is a {@link ParseSql} object that created 
	 * the join of the table.
	 */
	public void addJoinIfNeededs(String table,String schema, ParseSql query) {
		for (String join : query.getJoin()) {
			// Each join is split at the "=" that MiscUtil.indexOf returns. Both sides are tested
			// against this table, so a join between two columns of the same table updates both
			// columns, each pointing at the other side.
			int eq = MiscUtil.indexOf(0, join, "=");
			String field1=join.substring(0, eq);
			String field2=join.substring(eq+1);
			String fc= MiscUtil.getColumnIfMatchedSchemaAndTable(field1, schema,table);
			if (fc!=null && !fc.isEmpty())
				addJoinIfNeeded(fc,field2,query);
			fc= MiscUtil.getColumnIfMatchedSchemaAndTable(field2, schema,table);
			if (fc!=null && !fc.isEmpty())
				addJoinIfNeeded(fc,field1,query);
		}
	}
	
	/**
	 * Adds a column if needed to the table
	 * 
	 * @param name is the fully qualified name of the column
	 * for example in the SQL it may apear with double quotes 
	 * "SUPPLY_TYPE_CODE" or not "SUPPLY_TYPE_COD"E 
	 * and the system will handle it
	 * @param query is a {@link ParseSql} object that created 
	 * the Column if missing
	 * 
	 * @return the pre-existing/preexisting column object
	 * or null if no such column exists 
	 */
	public Column addColumnIfNeeded(String name, ParseSql query) {
		Column column= getColumn(name);
		// A new column is created only when it is absent and dbInfo accepts the schema valid name,
		// this table's valid name and the column name upper cased with quotes removed. Otherwise
		// the result is null. A column that already exists only records the query.
		if (column==null && schema.dbInfo.isValid(schema.getValidName(), validName, name.toUpperCase().replace("\"", ""))) {
			// A fully quoted name keeps its case and quotes, and any other name is stored upper
			// cased, which matches how getColumn compares names.
			if(name.startsWith("\"") && name.endsWith("\"")){
				// leave name
			}else{
				name = name.toUpperCase();
			}
			column=new Column(name,this,query);
			columns.add(column);
		} else if (column!=null) {
			column.addGeneratedByQuery(query);
		}
		return column;
	}
	
	/**
	 * Adds a column without checking schema some that are 
	 * generated with out any clear schema or runtime data 
	 * operator in skeletal parsing
	 * 
	 * @param colName is the same as in addColumnIfNeeded == 
	 * the fully qualified name of the column for example in 
	 * the SQL it may apear with double quotes "SUPPLY_TYPE_CODE" 
	 * or not "SUPPLY_TYPE_COD"E and the system will handle it
	 */	
	public void addColumnIfNeededWithoutCheckingSchema(String colName) {
		Column column = getColumn(colName);
		if (column == null) {
			// No schema check is made and no generating query is recorded for this column.
			Column col = new Column(colName, this, true);
			columns.add(col);
		}
		
	}
	
	/**
	 * Gets the column from the table based on name provided
	 * @param name the column name
	 * @return the correct column pointer
	 */
	public Column getColumn(String name) {
		for (Column column : columns) {
			// The first column that oracleEqual matches wins, and null entries are skipped.
			if (column != null && MiscUtil.oracleEqual(column.getName(), name)) {
				return column;
			}
		}
		return null;
	}
	
	/**
	 * Queries the table columns and returns true 
	 * if one or more columns is aggregate
	 * @return is this table is made of 
	 * aggregating operators calls such 
	 * as avg({col}) or sum({col})
	 */
	public boolean isAggregate() {
		for (Column column : columns) {
			if (column != null && column.isAggregate())
				return true;
		}
		return false;
	}
	
	/**
	 * Adds, if needed a new join operator to a column.
	 *
	 * @param name is the name of the to-be-changed 
	 * column
	 * @param field is the other column of the join
	 * regardless of order. 
	 * @param query is a {@link ParseSql} object that created 
	 * the join.
	 * 
	 * @return the pre-existing/preexisting column object
	 * or null if no such column exists 
	 */	
	public Column addJoinIfNeeded(String name, String field, ParseSql query) {
		Column column = addColumnIfNeeded(name,query);
		if (column!=null) {
			column.addJoinIfNeeded(field);
			// Any later group by or output use of the column clears this flag again.
			column.setJoinOnly();
		} else {
			AnalysisLogger.logDebug("null colum " + name);
		}
		return column;
	}
	
	/**
	 * gets table name
	 * @return the actual table name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * gets table name, with name fixes like oracle defaults
	 * @return the validated table name: double quotes removed when 
	 * present, otherwise upper cased
	 */
	public String getValidName() {
		return validName;
	}
	
	/**
	 * gets table name, with fixes to prepare name to into sql query
	 * @return the real name of the table
	 */
	public String getCleanName() {
		return SQLOperations.removeDoubleQuoteForPrepareStatement(name);
	}	
	
	/**
	 * gets the columns list of this table.
	 * Any column appearing in at least ONE query 
	 * that is contained into the schema will 
	 * be in the list
	 * @return the list of column in 
	 * the form of {@link ArrayList<Column>}
	 */
	public ArrayList<Column> getColumns() {
		// This is the live list, so changes made through it change the table.
		return columns;
	}
	
	/**
	 * gets the table's schema
	 * @return gets pointer to the schema 
	 * the table belongs to.
	 */
	public Schema getSchema() {
		return schema;
	}
	
	public String toString() {
		// schema must be non-null here.
		return "\n  Table [name=" + name 
				+ ", schema=" + schema.getName() 
				+ ", columns=" + columns 
				+ ",\n    isView=" + isView() 
				+ ", generatedByQuery:" + generatedByQuery.keySet().toString() + "]";
	}

	/**
	 * gets view sql 
	 * @return is returns the sql string of view parsing.
	 * when on the table is a view, it can be cached and not sent 
	 * to the database again 
	 */
	public String getViewSql() {
		return viewSql;
	}

	/**
	 * sets the view SQL text, to avoid database calls
	 * @param viewSql sql
	 */
	public void setViewSql(String viewSql) {
		this.viewSql = viewSql;
	}

	/**
	 * Is the table a view 
	 * @return if the table is a view
	 */
	public boolean isView() {
		// Any non-null viewSql, even an empty one, makes this table a view.
		if (viewSql == null) {
			return false;
		}else{
			return true;
		}
	}

	/**
	 * gets all the queries that generated the table columns 
	 * @return a pointer to the generating queries,
	 * in the form of {@link Integer} indexed by 
	 * {@link ParseSql} query start Hash  
	 */
	public HashMap<Integer, Integer> getGeneratedByQuery() {
		// This is the live map, not a copy.
		return generatedByQuery;
	}
	
	/**
	 * is the table generated by the queryStartId provided 
	 * @param queryStartId is the id of the query you want 
	 * to know if it appears in the table generate list
	 * @return true if the table returned by query queryStartId
	 */
	public boolean isGeneratedByQuery(int queryStartId) {
		boolean ret=generatedByQuery.get(queryStartId)!=null;
		return ret;
	}
	
	/**
	 * adds the query start Id for this table,
	 * the reason for doing this is so we can assure 
	 * to each column there is a known single generator query
	 * @param query is a {@link ParseSql} object that created
	 * the a column. 
	 */
	public void addGeneratedByQuery(ParseSql query) {
		int lastQueryStartId = query.getQueryHash();
		if(generatedByQuery.get(lastQueryStartId) == null){
			// The value is the order in which queries were first seen: the first query hash gets
			// 0, the next new one 1, and so on. A repeated hash keeps its original index, so
			// indexes stay 0..size-1 with no gaps.
			generatedByQuery.put(lastQueryStartId,generatedByQuery.size());
		}
	} 

	/**
	 * is this table marked as fact (only 
	 * a logical way to represent truth or false 
	 * is this a table with many other columns used, 
	 * not snow flake truths
	 * @return the logical fact.
	 */
	public boolean isFact() {
		return isFact;
	}

	/**
	 * set fact.
	 * sets the logical fact. (only 
	 * a logical way to represent truth or false 
	 * is this a table with many other columns used, 
	 * not snow flake truths
	 * @param isFact sets the fact. 
	 */
	public void setFact(boolean isFact) {
		this.isFact = isFact;
	}
}
