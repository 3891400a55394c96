/*
 * Holds one candidate primary-key column of a table, with its type, nullability and flags for
 * which checks picked it. The four-argument constructor copies type and nullability from the
 * column metadata that SchemaBrowseData keeps for the table.
 */
package oracle.analysis.relational;

public class PK {
	public boolean PKColumnNullAble;
	public String PKColumnType;
	public String PKColumnName;
	public String PKTableName;
	public String PKSchema;
	public String PKessbaseTopDimensionMemberName;
	
	public boolean idByPLSQL = false;
	public boolean idByBloom = false;
	public boolean idByConstraint = false;
	
	public PK() {
	}

	public PK(String tableName, String columnName) {
		PKColumnName = columnName;
		PKTableName = tableName;
	}

	public PK(String tableName, String columnName, String essbaseToAVExportTopValue, SchemaBrowseData data) {
		this(tableName,columnName);
		
		String[] columnNames = data.columnNames.get(tableName);
		String[] columnTypes = data.columnTypes.get(tableName);
		boolean[] columnNullAbles = data.columnNullAbles.get(tableName);
		// Index 0 is skipped. If the table has no metadata, or no column matches, the type,
		// nullability and top member name keep their defaults. If a name appears twice, the last
		// match wins.
		for (int id=1; columnNames != null && id<columnNames.length; id++) {
			if (columnName.equals(columnNames[id])) {
				PKColumnType = columnTypes[id];
				PKColumnNullAble = columnNullAbles[id];
				PKessbaseTopDimensionMemberName = essbaseToAVExportTopValue;
			}
		}
	}
	
	@Override
	public String toString() {
		// One letter is added for each flag that is set. For example, PLSQL plus constraint gives
		// "SC" and no flags gives "".
		return "PK [" + "PKColumnName=" + PKColumnName + ", PKTableName=" + PKTableName
				+ " " + ((idByPLSQL)?"S":"") + ((idByBloom)?"B":"") + ((idByConstraint)?"C":"") + "]";
	}

}
