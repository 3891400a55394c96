package oracle.schema.analysis.queryanalysis;

import java.util.ArrayList;
import java.util.HashMap;

import oracle.schema.analysis.util.SQLOperations;

/**
 * The joinOnly flag has three states: -1 means not yet decided, 1 means join-only and 0 means not
 * join-only. The value is never reset to -1.
 */
public class Column {

	/** The table this column belongs to. */
	private Table table;
	
	/** The name of this column */
	private String name;
	
	/** The name with double quotes removed if quoted, otherwise
	 *  in uppercase. */
	private String validName;
	
	/** The type of this column */
	private String type;

	/**
	 * could be a column that both group by and has aggregate
	 */
	private boolean isGroupBy;
	
    /**
	 * The queries that generated this column.
	 * The key is the queryHash, the value is the order in which the
	 * query was added.
	 */
	private HashMap<Integer,Integer> generatedByQuery = new HashMap<Integer,Integer>();

	/** A column that is only involved in a join in some query */
	private int joinOnly=-1;
	public boolean isJoinOnly() { return joinOnly == 1; }
	public void setJoinOnly() {
		// Only the undecided state is promoted, so once notJoinOnly() has run, later joins do not
		// turn the flag back on.
		if (joinOnly == -1)
			joinOnly = 1;
	}
	public void notJoinOnly() { joinOnly = 0; }
	
	/**
	 * Record all aggregate information of this column in all queries.
	 */
	private ArrayList<String> aggragate = new ArrayList<String>(); 
	
	/**
	 * Record all join information of this column in all queries.
	 */
	private ArrayList<String> joinString = new ArrayList<String>(); 
	
	/**
	 * Record all join column of this column in all queries.
	 */
	private ArrayList<Column> joinColumn = new ArrayList<Column>(); 

	/** Create a Column within the table, looking up its type. */
	public Column(String name, Table table, ParseSql query) {
		
		this.name = SQLOperations.addDoubleQuoteForOracle(name);
		// validName stays null when name is null. If the name contains a double quote, every
		// double quote is removed, so "MyCol" (quoted) becomes MyCol. Otherwise the name is
		// uppercased, so abc becomes ABC.
		if (name != null)
			validName = (this.name.contains("\"") ? this.name.replace("\"",""):
				this.name.toUpperCase());
		// The table must be set before the type lookup, because getFullName() reads it.
		this.table = table;
		/* look up the column type from the database info */
		type = table.getSchema().dbInfo.getColumnType(
				this.getFullName());
		addGeneratedByQuery(query);
	}
	
	/**For creating only a temporary column.*/
	public Column(String name, Table table, boolean noSchema) {
		
		// This constructor leaves validName and type null and records no query, so isAggregate()
		// is always false for such a column.
		this.name = SQLOperations.addDoubleQuoteForOracle(name);
		this.table = table;
	}
	

	/** Returns the table this column belongs to. */
	public Table getTable() {
		return table;
	}

	/**
	 * Returns the name of this column as it originally is.
	 * For quoted names, it's with quote; for unquoted names, it's as-is.
	 **/
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the valid name of this column as it is used directly.
	 * For quoted names, the double quotes are removed; for unquoted names,
	 * it's always in uppercase.
	 **/
	public String getValidName() {
		return validName;
	}
	
	/** Returns the name of this column after removing the double quotes around
	 *  it. */
	public String getCleanName() {
		return SQLOperations.removeDoubleQuoteForPrepareStatement(name);	
	}

	/** Returns this column's type. */
	public String getType() {
		return type;
	}
	
	public ArrayList<String> getAggragate() {
		return aggragate;
	}
	
	public ArrayList<String> getJoins() {
		return joinString;
	}
	
	public ArrayList<Column> getJoinColumn() {
		return joinColumn;
	}
	
	public boolean isGroupBy() {
		return isGroupBy;
	}
	
	/**
	 * set this column as group by or not.
	 * @param isGroupBy
	 */
	public void setGroupBy(boolean isGroupBy) {
		this.isGroupBy = isGroupBy;
	}

	public boolean isAggregate() {
		// Aggregates only count when the type is exactly "NUMERIC". A column of any other type
		// reports false even if aggregates were recorded.
		return aggragate!=null && !aggragate.isEmpty() && 
				type != null && type.equals("NUMERIC");
	}
	
	/**
	 * Whether this column has any non min/max aggregates.
	 */
	public boolean isRealAggregate () {
		if (!isAggregate()) return false;
		// The comparison ignores case. For example, ["MAX","sum"] gives true and ["min","MAX"]
		// gives false.
		for (String agg:aggragate) {
			if (!agg.toLowerCase().equals("min") && 
					!agg.toLowerCase().equals("max"))
				return true;
		}
		return false;
	}
	
	public void addAggregateIfNeeded(String aggregate) {
		if (!this.aggragate.contains(aggregate))
			this.aggragate.add(aggregate);
	}
	
	public void addJoinIfNeeded(String join) {
		if (!this.joinString.contains(join))
			this.joinString.add(join);
	}
	
	public void addJoinIfNeeded(Column join) {
		// Duplicates and self-joins are ignored. The other column is marked join-only only if it
		// is still undecided.
		if (this.joinColumn.contains(join) || join == this)
			return;			
		this.joinColumn.add(join);
		join.setJoinOnly();
	}
	
    
	/**
	 * return columnField for displaying in join column
	 */
	private String getColumnField() {

		// Falls back to a shorter qualification when the table or schema is absent, whereas
		// getFullName() needs both.
		if (table == null)
			return getName();
		
		Schema schema = table.getSchema();
		if (schema == null)
			return table.getName() + "." + getName();
	
		return schema.getName() + "." + table.getName() + "." + getName();
	}

    /**
     * Get the fullName for a Column.
     */
    public String getFullName() {
  	
    	return table.getSchema().getName() + "." + table.getName() + 
    			"." + name;
    }

       
	@Override
	public String toString() {
		return "\n    Column [name=" + name + (type==null?
				"":", type=" + type) + (isGroupBy?", isGroupBy":"") + 
				(joinOnly == 1?", joinOnly":"") + 
				(aggragate.isEmpty()? "":", aggragate=" + aggragate) + 
				(joinColumn.isEmpty()? "":", joinColumn=" + 
				joinColumnFields()) + ", generatedByQuery:"
				+ generatedByQuery.keySet().toString() + "]";
	}

	private String joinColumnFields() {
		
		String res = "[ ";
		String comma = "";
		for (Column column : joinColumn) {
			// Null entries are skipped, and the comma is added only after the first printed entry.
			if (column == null)
				continue;
			res += comma + column.getColumnField();
			comma = ", ";
		}
		res += " ]";
		return res;
	}
	/**
	 * Whether this column has joins.
	 */
	public boolean isJoin() {
		return joinColumn!=null && !joinColumn.isEmpty();
	}
	
	public HashMap<Integer,Integer> getGeneratedByQuery() {
		return generatedByQuery;
	}
	
	/**
	 * Check if this column is from a query.
	 */
	public boolean isGeneratedByQuery(int queryHash) {
		return generatedByQuery.get(queryHash) != null;
	}
    
	/**
	 * Add this column to a query.
	 */
	public void addGeneratedByQuery(ParseSql query) {
				
		// The value stored is the map size before the put, so the first query gets 0 and the next
		// gets 1. Re-adding a query keeps its original order.
		int lastQueryStartId = (query != null ?
				query.getQueryHash() : -1);
		//-1 when no query is given
		
		if (generatedByQuery.get(lastQueryStartId) == null)
			generatedByQuery.put(lastQueryStartId, generatedByQuery.size());
	}
}
