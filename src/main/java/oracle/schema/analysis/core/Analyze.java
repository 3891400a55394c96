package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Columns are numbered 1..nf in every array, and index 0 is never used.
 */
public class Analyze {
	private int[] o2mCnt;        // Counts of number of o2m and m2o and o2o for each column
	private int[] m2oCnt;
	private int[] o2oCnt;
	private int nf;
	private boolean[][] o2m;
	private int extremeCount = 0;

	public AutoCubeData autoCubeData;

	/**
	 * Object responsible for analysing the relationships between the columns in a
	 * part of a spreadsheet identified by a table format scanner. <br>
	 * Call prepareAnalyzeTabularData() to run the analysis.
	 * @param autoCubeData the data to analyse
	 */
	public Analyze (AutoCubeData autoCubeData ) {
		this.autoCubeData = autoCubeData;
		this.nf = autoCubeData.nf;
		this.o2m = autoCubeData.o2m;
	}

	/**
	 * @return the extremeCount
	 */
	public int getExtremeCount() {
		return extremeCount;
	}

	/**
	 * Sized nf + 1 so that columns can be indexed from 1.
	 */
	private boolean analyzeAllocation() {
		o2mCnt = new int[nf + 1];
		m2oCnt = new int[nf + 1];
		o2oCnt = new int[nf + 1];
		return true;
	}
	/**
	 * For column i, o2m true in one direction only counts as one-to-many or many-to-one, and false
	 * in both counts as one-to-one. True in both counts nowhere. Extreme columns are left out, so
	 * call this again after extreme flags change.
	 */
	private void reCalculateCounts() {
		for ( int i = 1; i <= nf; i++ ) {
			int[] o2mCnt = this.o2mCnt;
			int[] m2oCnt = this.m2oCnt;
			o2oCnt[i] = 0;
			m2oCnt[i] = 0;
			o2mCnt[i] = 0;
			for ( int j = 1; j <= nf; j++ ) {
				if ( autoCubeData.extreme[j] ) continue;
				if ( j == i )
					continue;


				if ( o2m[i][j] && !o2m[j][i] ) this.o2mCnt[i]++; else if ( !o2m[i][j]	&& o2m[j][i] ) this.m2oCnt[i]++; else if ( !o2m[i][j] && !o2m[j][i] ) o2oCnt[i]++;
			}

		}
	}

	/**
	 * Marks the extreme columns ( set with extreme[col] = true ).
	 * These include columns that:
	 * <ul>
	 * <li>have at most one unique value
	 * <li>are one to many or many to one with all the other columns
	 * <li>have only two values, one of them empty or occurring only once
	 * <li>have (nearly) as many values as there are rows
	 * </ul>
	 * Empty columns are ignored.
	 * @return true if an extreme column exists
	 */

	private boolean  analyzeExtreme() {
		// Allowed shortfall of unique values against the row count for the sampled data

		long realRowCount = 0;
		// Any failure reading the sheet's row count is swallowed, and the divisor falls back to 1.
		try {realRowCount = autoCubeData.tableFormatScanner.excelReader.getNumberOfRowsInCurrentSheet();}catch(Exception e){/*ignore*/}
		// The allowance scales by sampled rows over real rows. For example, nr 5000 with an
		// unknown real count gives 5, while equal counts round down to 0 and are raised to 1
		// below.
		int sampleErrorSize = (int) (autoCubeData.nr * (1 - 0.999) / (realRowCount > 0 ? realRowCount : 1));
		int floatSampleErrorSize = (int) (autoCubeData.nr * (1 - 0.995) / (realRowCount > 0 ? realRowCount : 1));
		sampleErrorSize = Integer.max(sampleErrorSize, 1);
		floatSampleErrorSize = Integer.max(floatSampleErrorSize, 1);


		reCalculateCounts();
		for ( int i = 1; i <= nf; i++ ) {
			if ( this.o2mCnt[i] + this.o2oCnt[i] == this.nf - 1 || this.m2oCnt[i] + this.o2oCnt[i] == this.nf - 1 || autoCubeData.uniqCount[i] <= 1 ) {
				autoCubeData.extreme[i] = true;
				if ( autoCubeData.tableFormatScanner.getColType(i) == ColumnType.FLOAT && this.o2mCnt[i] + this.o2oCnt[i] >= this.nf - 1 ) autoCubeData.none[i] = true;
				autoCubeData.noChild[i] = true;
				autoCubeData.noParent[i] = true;
				autoCubeData.ignore[i] = true;
				extremeCount++; // Count of extreme columns

				// Set only when the column relates one way or one-to-one to every other
				// non-extreme column.
				if ( this.m2oCnt[i] + this.o2oCnt[i] >= this.nf - 1 ) autoCubeData.extremeColumnExists = true;
				// A single value equal to the header text makes the column removable as well as
				// ignored.
				if ( autoCubeData.uniqCount[i] == 1 && autoCubeData.columnsValues[i].containsKey(autoCubeData.headerText.get(i)) ) {
					autoCubeData.remove[i] = true;
					autoCubeData.tableFormatScanner.hint[i].setType(HintType.IGNORE);
				}
				continue;
			}
		}

		// Counts are redone without the columns just flagged, and extremeCount is added so that a
		// column spanning every remaining column is caught. This pass does not raise extremeCount.
		reCalculateCounts();
		// Repeat this taking the count of extreme columns into account
		for ( int i = 1; i <= nf; i++ ) {
			if ( ( this.o2mCnt[i] + this.o2oCnt[i] + extremeCount >= this.nf - 1 || this.m2oCnt[i] + this.o2oCnt[i] + extremeCount >= this.nf - 1 ) && !autoCubeData.extreme[i] ) {
				autoCubeData.extreme[i] = true;
				if ( autoCubeData.tableFormatScanner.getColType(i) == ColumnType.FLOAT && this.o2mCnt[i] + this.o2oCnt[i] >= this.nf - 1 ) autoCubeData.none[i] = true;
				autoCubeData.noChild[i] = true;
				autoCubeData.noParent[i] = true;
				autoCubeData.ignore[i] = true;

				if ( this.m2oCnt[i] + this.o2oCnt[i] >= this.nf - 1 ) autoCubeData.extremeColumnExists = true;
				continue;
				
			}
		}

		for ( int i = 1; i <= nf; i++ ) {
			// Empty columns without a hard hint are ignored and treated as placed, but they are
			// not marked extreme.
			if ( ( autoCubeData.tableFormatScanner.getColType(i) == ColumnType.EMPTY ) && !autoCubeData.tableFormatScanner.hint[0].isHardHint(i) ) {
				// A column with all empty
				autoCubeData.ignore[i] = true;
				autoCubeData.used[i] = autoCubeData.assigned[i] = true;
				
			}
		}
		//   If we have:
		//       2 Column Values and one of them occurs only once or a value is "" then mark as EXTREME
		//  ALSO Check that we have no column containing all values ( ie no mapping to lookup table )
		for ( int i = 1; i <= nf; i++ ) {
			if ( !autoCubeData.extreme[i] && autoCubeData.columnsValues[i].size() == 2 ) {
				for ( int value : autoCubeData.columnsValues[i].values() ) {
					// Marks the column when either value occurs only once or one value is "", e.g.
					// {Y:5, N:1} is marked and {Y:5, N:3} is not.
					if ( value > 1 && !autoCubeData.columnsValues[i].containsKey("") ) continue; // At least one value 2 times so at least one not unique
					autoCubeData.extreme[i] = true;
					autoCubeData.noChild[i] = true;
					autoCubeData.noParent[i] = true;
					autoCubeData.ignore[i] = true;
					break;
				}
				
			}
			// Nearly unique columns are marked, e.g. with 200 rows and an allowance of 1, 199
			// distinct values are enough.
			if ( !autoCubeData.extreme[i] && autoCubeData.columnsValues[i].size() >= (autoCubeData.nr - (autoCubeData.tableFormatScanner.getColType(i) == ColumnType.FLOAT?floatSampleErrorSize:sampleErrorSize) )) {
				autoCubeData.extreme[i] = true;
				autoCubeData.noChild[i] = true;
				autoCubeData.noParent[i] = true;
				autoCubeData.ignore[i] = true;
				
			}
		}

		// Only the flag set by the first two passes is returned. The later rules mark columns
		// without changing it.
		return autoCubeData.extremeColumnExists;
	}
	/**
	 * Sets the wasAlias of every extreme column whose unique count reaches the row count
	 * to the id of the first such column.
	 * <br>
	 * With a single primary key column the base column of the first hierarchy is used
	 * as the first column instead.
	 */
	public static void setHEMVwasAliases(AutoCubeData autoCubeData) {
		// With a single positive primary key column, the first hierarchy's base column is the
		// leader, so dimGenColumns.get(1) must then be non-empty.
		int firstHEMVCId = 0;
		if (autoCubeData.PKColumnId.length == 1 && autoCubeData.PKColumnId[0] > 0) {
			firstHEMVCId = autoCubeData.dimGenColumns.get(1).get(0);
		}
		for ( int  i = 1; i <= autoCubeData.nf; i++) {
			if ( autoCubeData.extreme[i] && (autoCubeData.uniqCount[i] >= autoCubeData.nr ) ) {
				// The leader itself keeps no wasAlias.
				if ( i == firstHEMVCId ) continue;
				if ( firstHEMVCId == 0 ) {
					// First one in HEMV is Ok.
					firstHEMVCId = i;
				} else {
					// Not the first one, point it at the first one
					autoCubeData.wasAlias[i] = firstHEMVCId;
				}
			}
		}
	}
	private void analyzeUpdateOneMany(boolean clear) {	
		autoCubeData.analyzeUpdateOneMany(clear);
	}

	/**
	 * o2o[c] links each column to the next in its one-to-one chain, and 0 ends the chain. Chains
	 * are walked from the highest column down, skipping columns already aliased.
	 */
	private boolean analyzeOne2One() {
		analyzeUpdateOneMany(false);
		for ( int i = nf; i > 0; i-- ) {
			if ( autoCubeData.o2o[i] == 0 ) continue;
			if ( autoCubeData.alias[i] != 0 ) continue;
			int c = i;
			int m = 0;
			// The leader search stops at the first ignored column.
			while ( (c != 0) && !autoCubeData.ignore[c] ) {
				m = getBetterAliasLeader(c, m);
				c = autoCubeData.o2o[c];
			}
			if  ( m == 0 && autoCubeData.alias[i] == 0 ) {
				// If there is no base column then set the left most column as the leader ( of the list so far).
				autoCubeData.ignore[i] = false;
				m = i;
			}
			c = i;
			// The whole chain, ignored members included, points at the leader. The leader gets no
			// alias.
			while ( c != 0 ) {
				if ( c != m ) autoCubeData.alias[c] = m;
				autoCubeData.baseRef[c] = m; // point all the entries at the base column
				c = autoCubeData.o2o[c];
			}
			m = 0;
		}
		return true;
	}

	/**
	 * A column where isConstarain is false and the type is not INTEGER leads only when there is no
	 * leader yet and it ends the chain; otherwise it is ignored. The same rule applies to an
	 * alias-leader hint on an OAV dimension with a DATE base. Any other column becomes the leader
	 * unless a leader exists and isConstarain is false for it. PKColumnId[0] must index a column.
	 */
	private int getBetterAliasLeader(int c, int m) {

		ColumnType baseType = autoCubeData.tableFormatScanner.getColType(autoCubeData.PKColumnId[0]);
		ColumnType type = autoCubeData.tableFormatScanner.getColType(c);
		if ( autoCubeData.isOAVDim() && baseType == ColumnType.DATE && autoCubeData.tableFormatScanner.hint[c].isAliasLeader(c)){
			if (m == 0 && autoCubeData.o2o[c] == 0 ) {
				m = c;
			} else {
				autoCubeData.ignore[c] = true;
			}
		} else
		// Set to be m if either m==0 OR c is not constant and m is
		if ( !autoCubeData.isConstarain(c) && type != ColumnType.INTEGER ) {
			if ( m == 0 && autoCubeData.o2o[c] == 0 ) m = c; else autoCubeData.ignore[c] = true;
		} else if ( m != 0  && !autoCubeData.isConstarain(c) )
				autoCubeData.ignore[c] = true;
			else m = c;
			return m;
	}

	private void analyzeModifyOneMany() {
		analyzeUpdateOneMany(true);
		autoCubeData.analyzeModifyOneMany();
	}
	/**
	 * It is possible to map each column in turn with each other column.<br>
	 * The purpose of this method is to assign a relationship ( OnetoOne, OntoMany, ManytoOne)
	 * of each column to each other column in a table format 
	 * @return the sorted relationships, one per line
	 */
	public String allRelationships(AutoCubeBuild ab ) {
		List<String> resultList = new ArrayList<String>();
		String res = "";
		for ( int i = 1; i <= this.nf; i++ ) {
			if (this.autoCubeData.extreme[i]) {

				res  = ab.autoCubeData.headerText.get(i);
				if (this.autoCubeData.isHardExtremeMultiValue(i)) {
					res += "\tHEMV";
				} else
					if (this.autoCubeData.isSoftExtremeMultiValue(i)) {
						res += "\tSEMV";
					} else
						if (this.autoCubeData.isHardExtremeSingleValue(i)) {
							res += "\tHESV";
						} else
							if (this.autoCubeData.isSoftExtremeSingleValue(i)) {
								res += "\tSESV";
							} else
								res += "\trelationships can't be identified";
				resultList.add(res);
				continue;
			}
			for ( int  j = i + 1; j <= this.nf; j++ ) {
				if (relationship(i, j).isEmpty()) continue;
				if (this.autoCubeData.extreme[j]) continue;

				if ( relationship(i, j).equals("O2M") ) {
					resultList.add(ab.autoCubeData.headerText.get(i) + "\tO2M\t" + ab.autoCubeData.headerText.get(j));
				}
				else if ( relationship(i,j).equals("M2O") ) {
					resultList.add(ab.autoCubeData.headerText.get(j) + "\tO2M\t" + ab.autoCubeData.headerText.get(i));
				}
				else if ( relationship(i,j).equals("O2O") ){
					resultList.add(ab.autoCubeData.headerText.get(i) + "\tO2O\t" + ab.autoCubeData.headerText.get(j));
				}
			}
		}
		Collections.sort(resultList);
		res = "";
		for ( String l: resultList) {
			res += l+"\n";
		}
		return res;
	}

	/**
	 * True in both directions gives "", which allRelationships skips.
	 */
	private String relationship(int col1, int col2) {

		String res;
		if (this.autoCubeData.o2m[col1][col2]) {
			if (this.autoCubeData.o2m[col2][col1]) {
				res = "";
			}
			else
				res = "O2M";
		}
		else {
			if (this.autoCubeData.o2m[col2][col1]) {
				res = "M2O";
			}
			else
				res = "O2O";
		}
		return res;
	}

	public int[] geto2mCnt() {
		return o2mCnt;
	}

	public int[] getm2oCnt() {
		return m2oCnt;
	}

	public int[] geto2oCnt() {
		return o2oCnt;
	}
	/**
	 * Order matters. Arrays are allocated before counting, and the ignore flags set by
	 * analyzeExtreme bound the chain walks in analyzeOne2One.
	 */
	public void prepareAnalyzeTabularData() {

		this.analyzeAllocation();
		this.analyzeExtreme();
		this.analyzeOne2One();
		this.analyzeModifyOneMany();
	}

}
