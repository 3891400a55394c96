package oracle.analysis.relational;

import java.util.ArrayList;

import oracle.schema.analysis.util.BloomFilter2;

/**
 * A column that may be a foreign key, with the PK candidates its values were found in and how it
 * was identified.
 */
public class FK {
	public boolean FKColumnNullAble;
	public String FKColumnType;
	public String FKColumnName;
	public String FKTableName;
	public int FKColumnId;
	/** one bit per PK the values of this column may point to */
	public long[] FKMasks;
	/** per PK the number of values found in it; the last entry is the number of values tested */
	public long[] hits;
	public double FKGrade;
	public int FKCompetitors;

	public boolean idByPLSQL = false;
	public boolean idByBloom = false;
	public boolean idByConstraint = false;
	public boolean wasNotInOriginalList = false;

	private ArrayList<String> alternateList;

	public FK() {
	}

	public FK(String tableName, String columnName) {
		FKColumnName = columnName;
		FKTableName = tableName;
	}

	public FK(String tableName, String columnName, int columnId, String columnType, boolean columnNullAble) {
		this(tableName, columnName);
		FKColumnId = columnId;
		FKColumnType = columnType;
		FKColumnNullAble = columnNullAble;
	}

	/**
	 * The PKs this column may point to, as "column.table".
	 */
	public ArrayList<String> getAlternateList() {
		return alternateList;
	}

	/**
	 * Lists the PKs whose bits are set in FKMasks; null when there is no mask.
	 */
	public void setAlternateList(SchemaBrowseData data) {
		// No mask gives a null list rather than an empty one, so callers of getAlternateList must
		// check for null.
		if (FKMasks == null) {
			alternateList = null;
			return;
		}
		alternateList = new ArrayList<String>();
		int bit = -1;
		while ((bit = BloomFilter2.nextBitLocation(FKMasks, bit)) >= 0) {
			// Bits beyond data.pk, or pointing to a null PK slot, are skipped.
			if (bit < data.pk.length && data.pk[bit] != null) {
				alternateList.add(data.pk[bit].PKColumnName + "." + data.pk[bit].PKTableName);
			}
		}
	}

	@Override
	public String toString() {
		// S, B and C show which of idByPLSQL, idByBloom and idByConstraint are set.
		return "FK [" + "FKColumnName=" + FKColumnName + ", FKTableName=" + FKTableName
				+ " " + ((idByPLSQL)?"S":"") + ((idByBloom)?"B":"") + ((idByConstraint)?"C":"") + "]";
	}

}
