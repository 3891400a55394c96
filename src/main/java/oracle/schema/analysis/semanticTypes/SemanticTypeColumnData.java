package oracle.schema.analysis.semanticTypes;

import java.io.Serializable;
import java.sql.Connection;
import java.util.HashMap;

import oracle.schema.analysis.charDistribution.AnalyzeColumnCharDistribution;
import oracle.schema.analysis.charDistribution.AnalyzeColumnCharDistributionDateTime;
import oracle.schema.analysis.charDistribution.SQLColumnCharDistribution;

/**
 * This class defines the basic data structure needed for saving collection of different column types with their matching data
 *
 */

public class SemanticTypeColumnData  implements Serializable{

    
	private String semanticTypeName;
	private ColumnDataAttribute cda;
	private String columnName;
	private String columnType;
	private String tableName;
	/**
	 * No constructor sets this field, only setConnString.
	 */
	private String connString;
    private long createTimeMS = 0;
	
	public String toString() {
		return "{ semanticTypeName=" + semanticTypeName + ", columnName=" + columnName 
				+ ", tableName=" + tableName + ", connString=" + connString 
				+ ", cda=" + cda + ", createTimeMS=" + createTimeMS + "}";
	}
	/**
	 * get semantic type name
	 * 
	 * @return semantic type name 
	 */
	public String getSemanticTypeName() {
		return semanticTypeName;
	}
	
	/**
	 * Set the semantic type name 
	 *
	 * @param semanticTypeName semantic type Name
	 * to-be-set as the coloumn 
	 */	
	public void setSemanticTypeName(String semanticTypeName) {
		this.semanticTypeName = semanticTypeName;
	}
	
	/**
	 * gets the column data attribute
	 * @return the Column Data Attribute
	 */
	public ColumnDataAttribute getCda() {
		return cda;
	}
	
	/**
	 * set the column data attribute 
	 * @param cda to-be-set 
	 */
	public void setCda(ColumnDataAttribute cda) {
		this.cda = cda;
	}
	
	/**
	 * get analize char distribution (ACD)
	 * @return  the ACD
	 */
	public AnalyzeColumnCharDistribution getAcd() {
		// This needs cda to be non-null. It is null after setCda(null).
		return cda.getCharDistr();
	}
	
	/**
	 * gets column name according to internal SemanticTypeColumnData object.
	 * @return column name
	 */
	public String getColumnName() {
		return columnName;
	}
	
	/**
	 * sets column name according to internal SemanticTypeColumnData object.
	 * @param columnName name 
	 */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	
	/**
	 * gets table name according to internal SemanticTypeColumnData object.
	 * @return table name
	 */
	public String getTableName() {
		return tableName;
	}
	
	/**
	 * sets table name according to internal SemanticTypeColumnData object.
	 * @param tableName name
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	/**
	 * gets connection string as with  
	 * @return the SQL connection string
	 */
	public String getConnString() {
		return connString;
	}
	
	/**
	 * sets connection string 
	 * @param connString the string 
	 */
	public void setConnString(String connString) {
		this.connString = connString;
	}	

	
	/**
	 * type column constructor 
	 * @param conn sql connection 
	 * @param columnName coumn name in data base
	 * @param columnType coumn type ins data base
	 * @param tableName table Name in data base
	 * @param semanticTypeName name of the 
	 * semantic type
	 * @param cId the column id in the data about holding data
	 * strange concept for CSV files and list holding...
	 */
	public SemanticTypeColumnData(Connection conn, String columnName,
			String columnType, String tableName, String semanticTypeName, int cId) {
		this.tableName        = tableName;
		this.columnName       = columnName;
		this.columnType       = columnType;
		this.semanticTypeName = semanticTypeName;
		// Only the database constructors stamp the creation time. The map constructor leaves it at
		// 0.
		this.createTimeMS = System.currentTimeMillis();
		
		// This constructor reads the column's distinct values from the database, so it costs a
		// query per instance.
		HashMap<String, Integer> columnValues = SQLColumnCharDistribution.getColumnValues(conn, tableName, columnName);
		cda = new ColumnDataAttribute(tableName, columnName, columnType,
				columnValues, cId);
		// The date/time format is derived from cda, so it can only be computed after cda has
		// counted the values. A null result leaves cDDF unset.
		AnalyzeColumnCharDistributionDateTime cdtd = new AnalyzeColumnCharDistributionDateTime(cda);
		StringBuilder tdf = cdtd.getTimeDateFormat();
		cda.setCDDF(tdf);
	}
	
	
	/**
	 * type column constructor from a connection string 
	 * @param connString sql connection string 
	 * @param columnName coumn name in data base
	 * @param columnType coumn type ins data base
	 * @param tableName table Name in data base
	 * @param semanticTypeName name of the 
	 * semantic type
	 * @param cId the column id in the data about holding data
	 * strange concept for CSV files and list holding...
	 */	
	public SemanticTypeColumnData(String connString, String columnName,
			String columnType, String tableName, String semanticTypeName, int cId) {
		// A connection is generated from the string on every call.
		this(AnalyzeColumnCharDistribution.generateConnection(connString), columnName, columnType, tableName, semanticTypeName, cId);
	}
	

	/**
	 * 
	 * Constructor used for creating semantic type on the fly from a column, for example for user view where any column  
	 * can be a semantic type
	 * @param columnValues the ValueDictionary class used by ColumnDataAttribute
	 */
	public SemanticTypeColumnData(HashMap<String, Integer> columnValues) {
		// Only cda is set. The names stay null, and cda has no character distribution, so getAcd
		// returns null.
		cda = new ColumnDataAttribute(columnValues);
	}	

}
