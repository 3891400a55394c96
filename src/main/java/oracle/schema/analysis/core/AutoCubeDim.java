package oracle.schema.analysis.core;

import java.util.ArrayList;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.util.JoinString;

/** 
 * An AutoCubeDim instance describes the dimension so that 
 * it can be recreated.
 * <p>
 * The basic minimum parameters to populate a dimension
 * are the query and the name of the columns for the genNames and attribute names.
 */


public class AutoCubeDim {
	/**
	 * Set to colNames.size() + 1 and used only as an upper bound on the ids whose names are made
	 * unique.
	 */
	private int nf = 0;
	public String query;
	public String essbaseQuery;
	public String essbaseConnection;
	public ArrayList<String> genNames;
	public ArrayList<String> colNames;
	public ArrayList<ArrayList<Integer>> dimGenColumns;
	public int[] attribute;
	public int[] wasAlias;
	public String dimJoin;
	public String dimName;
	public int[] FKColumnNumber = { 0 };
	public ArrayList<String> attNames;
	public ColumnType[] columnTypes;
	public int[] uniqCount;
	public ArrayList<String> headerText;
	private String tableName;

	public int parentColumnId = 0;
	public ArrayList<AutoCubeDim> autoCubeDimList;
	public boolean isConstarain = false;
	private boolean isDuplicateDim;
	public String essbaseTopDimensionMemberName;
	private long[] nulCount;
	private long nr;
	private double accuracy;
	private String[] columnType;
	private AutoCubeDateDim autoCubeDateDim;

	private ColumnDataAttribute[] cda;


	public ColumnDataAttribute[] getCda() {
		return cda;
	}


	public AutoCubeDateDim getAutoCubeDateDim() {
		return autoCubeDateDim;
	}


	public boolean isAutoCubeDateDim() {
		return autoCubeDateDim == null ? false : true;
	}


	public String getColumnType(int columnId) {
		// Ids start at 1, so 0, an out-of-range id or a missing array gives null.
		if ( columnType == null || columnType.length <= columnId || columnId <= 0 ) return null; 

		return columnType[columnId];
	}


	public boolean isColumnWithNulls(String colName) {
		int colId = columnNameToId(colName);
		if ( colId == 0 ) {
			AnalysisLogger.log("Did not match " + colName + " in " + headerText);
			return false;
		}
		// A zero or negative accuracy never reports nulls. Otherwise, e.g. 1000 rows at accuracy
		// 0.99 report a column with more than 10 nulls.
		return ( accuracy <= 0 ? false : ( nulCount[colId] > nr * ( 1 - accuracy) ? true : false ) );
	}

	/**
	 * @param colName the column name, matched ignoring case
	 * @return the column id, 0 if not found
	 */
	private int columnNameToId(String colName) {
		int colId = 0;
		// Entry 0 of headerText is not a column and is skipped.
		for (int cId = 1; cId < headerText.size(); cId++) {
			if (colName.equalsIgnoreCase(headerText.get(cId))) {
				colId = cId;
				break;
			}
		}
		return colId;
	}

	/**
	 * Makes every hierarchy start with the base column of the first hierarchy
	 * when there is more than one hierarchy.
	 */

	private void fixDimGenColumns() {
		// Fewer than three entries means at most one hierarchy, since entry 0 is skipped. For
		// example, hierarchies [5,2] and [7,3] become [5,2] and [5,7,3].
		if ( dimGenColumns.size() < 3) return;

		int baseColId = dimGenColumns.get(1).get(0);
		for ( int i = 1; i < dimGenColumns.size(); i++) {
			ArrayList<Integer> hierarchy = dimGenColumns.get(i);
			if ( hierarchy.size() > 0 && hierarchy.get(0).intValue() != baseColId) hierarchy.add(0, baseColId);
		}
	}


	public boolean isDuplicateDim() {
		return isDuplicateDim;
	}


	/**
	 * Over write the current settings tableName
	 * @param tableName
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;

	}


	public AutoCubeDim(AutoCubeData autoCubeData,String joinCondition, int[] fkColumnNumber,  String queryText ) {
		// A null queryText falls back to the sheet name.
		this.query = (queryText == null? autoCubeData.excelSheetName:queryText);
		this.nulCount = autoCubeData.nulCount;
		this.accuracy = autoCubeData.getAccuracy();
		this.nr = autoCubeData.nr;

		this.essbaseConnection = autoCubeData.excelFile;
		// This is the list held by autoCubeData rather than a copy, so fixDimGenColumns changes it
		// there too.
		this.dimGenColumns = autoCubeData.dimGenColumns;
		// Must run before generateOrderedQuery so that the query includes the added base columns.
		fixDimGenColumns();
		this.attribute = autoCubeData.attribute;
		this.wasAlias = autoCubeData.wasAlias;
		this.colNames = autoCubeData.colNames;
		this.headerText = autoCubeData.headerText;
		this.genNames = autoCubeData.genNames;
		this.dimName = autoCubeData.getTableName();
		this.tableName = autoCubeData.getTableName();
		this.attNames  = autoCubeData.getAttDimensionNames();
		this.dimJoin = joinCondition;
		this.FKColumnNumber = fkColumnNumber;
		this.columnTypes = autoCubeData.columnTypes;
		this.uniqCount = autoCubeData.uniqCount;
		this.nf = this.colNames.size() + 1;

		this.essbaseQuery = generateOrderedQuery();
		this.parentColumnId = autoCubeData.parentColumnId;
		this.autoCubeDimList = autoCubeData.autoCubeDimList;
		this.isConstarain = autoCubeData.isConstarain();
		// joinCondition must be non-null. The dimension is a duplicate when the join does not
		// contain "." followed by the first FK column and "=".
		this.isDuplicateDim = (!joinCondition.contains("."+autoCubeData.getFKColumn()[0] + "=") );
		this.essbaseTopDimensionMemberName = autoCubeData.essbaseTopDimensionMemberName;
		this.columnType = autoCubeData.getColumnType();

		this.autoCubeDateDim = autoCubeData.getAutoCubeDateDim();
		this.cda = autoCubeData.getCda();
	}


	/**
	 * Each hierarchy, unlike in toString entry 0 included, is emitted last column first, and each
	 * column is followed by the columns whose attribute entry names it. For example, hierarchy
	 * [5,7,3] selects 3, 7, 5. A shared base column appears once per hierarchy.
	 */
	private String generateOrderedQuery() {

		String q = "select ";
		String comma = "";
		for ( int h = 0; h < this.dimGenColumns.size(); h++ ) {
			for ( int i = this.dimGenColumns.get(h).size() - 1 ; i >= 0 ; i-- ) {
				int cId = this.dimGenColumns.get(h).get(i);
				q += comma + headerText.get(cId);
				comma = ",";
				for ( int aId = 1;  aId < this.attribute.length; aId++ ) {
					if ( this.attribute[aId] == cId) {
						q += comma + this.headerText.get(aId);
					}
				}
			}
		}
		q += " from " + tableName;
		return q;
	}


	public AutoCubeDim() {}
	private boolean hierFormat = false;
	public String toString() {
		String dim = "";
		// This nf is the attribute array length, not the field.
		int nf = this.attribute.length;
		dim += " (" + ( this.isDuplicateDim()?"Duplicate ":"" ) + this.dimName + ( this.parentColumnId==0?"" : " Parent-Child") + ") Using Query: " + this.query + "  \n With join :"  + this.dimJoin + " {\n";
		for ( int h = 1; h < this.dimGenColumns.size(); h++ ) {
			if (hierFormat) {
				dim += (h == 1 ? "  {\n" : "  }{\n" );
			}
			// A column id of 0 ends a hierarchy early. The last entry is generation 0, so in a
			// three-column hierarchy the first listed column is generation 2.
			for ( int j = 0; j < this.dimGenColumns.get(h).size() &&  this.dimGenColumns.get(h).get(j) != 0 ; j++ ) {
				int gen = this.dimGenColumns.get(h).size() - j -1;
				dim += ( hierFormat ? " ":"" ) +  "  generation" + gen + "(" + this.genNames.get(this.dimGenColumns.get(h).get(j)) + ") Column " + PF(this.dimGenColumns.get(h).get(j));

				for (int n = 1; n < nf; n++ ) {
					if ( AutoCubeBuild.getfirstColumnInChain(this.attribute, n) == this.dimGenColumns.get(h).get(j).intValue()) {
						dim += ( this.wasAlias != null && this.wasAlias[n] != 0  ? " Att(WasAlias(" + this.wasAlias[n] + ")) " : " attribute " ) + PF(n);
					}
				}
				dim += "\n";
			}
			if (hierFormat) {
				if (h == this.dimGenColumns.size() - 1) {
					dim += "  }\n";
				}
			}
		}
		return dim;
	}

	/**
	 * Formats a column as type letter, id, unique count and name, e.g. TEXT column 4 with 12
	 * unique values named Region gives "t4[12](Region)". Without a known type the letter is "?".
	 */
	private String PF(int colId) {
		String tmp = new String();
		if (this.columnTypes == null || columnTypes[colId] == null) tmp = "?" + colId; else {
			switch ( columnTypes[colId]) {
				case FLOAT:
					tmp = "f" + colId;
					break;
				case INTEGER:
					tmp = "n" + colId;
					break;
				case TEXT:
					tmp = "t" + colId;
					break;
				case DATE:
					tmp = "D" + colId;
					break;
				case BOOLEAN:
					tmp = "B" + colId;
					break;
				case EMPTY:
					tmp = "E" + colId;
					break;
				case UNKNOWN:
					tmp = "U" + colId;
					break;
				default:
					tmp = "?" + colId;
					break;
			}
		}
		if ( this.uniqCount != null ) tmp += "[" + this.uniqCount[colId] + "]";
		return tmp + "(" + this.colNames.get(colId) + ")";

	}
	/**
	 * Makes the genNames and attNames unique using the given name manager.
	 */

	public void fixDuplicateNames( AutoCubeUniqNameManager nameManager) {
		// Both lists are renamed using the first FK column number as the table id.
		updateNameArrayList(this.genNames, this.nf, this.FKColumnNumber[0], nameManager);
		updateNameArrayList(this.attNames, this.nf, this.FKColumnNumber[0], nameManager);

	}
	/**
	 * Replaces each name with the unique name returned by the name manager.
	 */
	private void updateNameArrayList(ArrayList<String> names, int count, int tableId, AutoCubeUniqNameManager nameManager) {
		String newName;
		// Stops at count or the end of the list, whichever comes first. Null and empty names are
		// left alone.
		for (int id = 1; (id <= count) && id < names.size(); id++ ) {
			String name = names.get(id);
			if (name == null || name.isEmpty()) continue;
			// Only names the manager changed are replaced.
			if ( !(newName=nameManager.add(name, tableId, id)).equals(name)) {
				names.set(id, newName);
			}
		}		
	}
	/**
	 * Query to populate the detail of the dimension.
	 * <br>For each hierarchy it selects the columns from generation 0 down to
	 * the base column, each column followed by its attribute columns.
	 */
	public String getQuery() {
		return this.essbaseQuery;
	}
	/**
	 * 
	 * @return the connection of the dimension data
	 */
	public String getEssbaseConnection() {
		return this.essbaseConnection;
	}

	/**
	 * The generation names, indexed by column id.
	 * 
	 * @return
	 */
	public ArrayList<String> getGenNames() {

		return this.genNames;
	}
	/**
	 * The column names, indexed by column id.
	 * @return
	 */
	public ArrayList<String> getColNames() {
		return this.colNames;
	}

	/**
	 * The column ids of each hierarchy of the dimension.
	 * @return (ArrayList<ArrayList<Integer>> dimGenColumns)
	 */
	public ArrayList<ArrayList<Integer>> getDimGenColumns() {
		return dimGenColumns;
	}

	/**
	 * For each column, the column it is an attribute of.
	 * @return (int[] attribute )
	 */
	public int[] getAttribute() {
		return attribute;
	}
	/**
	 * The join condition of the dimension.
	 */
	public String getDimJoin() {
		return dimJoin;
	}
	/**
	 * The dimension name.
	 * @return
	 */
	public String getDimName() {
		return dimName;
	}

	/**
	 * The attribute names, indexed by column id.
	 * 
	 * @return
	 */
	public ArrayList<String> getAttDimensionNames() {
		return attNames;
	}
	/**
	 * @return the Foreign Key column numbers
	 */
	public int[] getFKColumnNumber() {
		return FKColumnNumber;
	}
	  
	/**
	 * The columnType associated with each column in the Table  
	 * Format.
	 * <p>The column number corresponds to the column number that
	 * the query saves the data in (so col 1 is columnType[1])
	 * @return columnType
	 */
	public ColumnType[] getColumnTypes() {
		return columnTypes;
	}
    public void setColumnTypes( ColumnType[] columnTypes ) {
		this.columnTypes =  columnTypes;
	}
    /**
     * The number of unique values of each column.
     */
	public int[] getUniqCount() {
		return uniqCount;
	}
	   public void setUniqCount(int[] uniqCount ) {
	       this.uniqCount = uniqCount;
	   }
	/**
	 * @return true if the dimension join is a composite join
	 */
	public boolean isCompositeJoin() {
		return JoinString.isCompositeJoin(dimJoin);
	}


	/**
	 * @return the table used for this join
	 */
	public String getTableName() {
		// Derived from the join, not from the tableName field, and null when the join has no "=".
		String tableName = null;
		if (dimJoin != null && dimJoin.contains("=")) {
			tableName = JoinString.getTable2(dimJoin);
		}
		return tableName;
	}


	public String getStringOAVTypeOfDateDimColumn(int cId) {
		String type = null;
		if (this.autoCubeDateDim != null ) {
			type = this.autoCubeDateDim.getStringOAVTypeOfDateDimColumn(cId);
		}
		return type;
	}
}
