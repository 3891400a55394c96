package oracle.schema.analysis.core;
import java.util.ArrayList;
import oracle.schema.analysis.util.GlobalEnv;

public class AutoCubeData {
	/**
	 * The constructor argument is never stored, so ordinal() follows declaration order and not
	 * these numbers. For example, the multilevel mode has ordinal 0 but value 2, and
	 * ATTRIBS_AS_ATTRIBS has ordinal 7 but value 0.
	 */
	public enum DimDesignationMode {
		DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS(2),
		DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS(1),
		DIM_DESIGNATION_MODE_ALL_FLAT(3),
		DIM_DESIGNATION_MODE_OAV(5),
		DIM_DESIGNATION_MODE_OAV_DIM(6),
		DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM(7),
		CONVERT_TO_CSV(4),
		DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS(0);

		DimDesignationMode(int val) {}
	}

	private  ArrayList<String> deletedDimNames= new ArrayList<>();

	/**
	 * Returns whether the column or any column above it in its one-to-one alias chain is text.
	 * Columns without o2oFlag are judged on their own text flag only.
	 */
	private boolean aliasChainHasText(int _columnId) {
		int columnId = _columnId;
		int workAroundBug = 0; boolean reDo = false;
		boolean hasText = tableFormatScanner.isColText(columnId);
		if (o2oFlag[columnId] == false) {
			return hasText;
		}

		if (o2o[columnId] != 0) {
			columnId = o2o[columnId];
		}

		hasText = tableFormatScanner.isColText(columnId);
		// Each pass climbs to the column that is one-to-one with the current one. workAroundBug
		// allows at most nf extra passes, so a cyclic chain still ends.
		do {
			reDo = false;
			for (int id = 1 ; id <= nf ; id++) {
				if (!isO2O(id, columnId)) {
					continue;
				}

				// Alias found, traverse up the chain
				columnId = id;
				reDo = true;

				if (!hasText) {
					hasText = tableFormatScanner.isColText(id);
				}

				if (hasText) {
					break;
				}
			}
			
			// We have not found text in the chain yet,
			//  we restart it once again
			if(reDo && !hasText && workAroundBug++ < nf) {
				continue;
			}
			
			break;
		} while (true);

		return hasText;
	}

	public int nf;   // number of Fields requested
	public long nr;   // number of Rows requested

	public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;

	public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>();
	public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>();
	public int attribute[];
	public int o2o[];   //one-to-one references
	public int wasAlias[];
	public boolean measure[];
	public boolean measureSumDuplicate[];
	public boolean extreme[];
	private boolean o2oFlag[];
	public boolean noChild[];
	public boolean noParent[];
	public boolean none[];
	public boolean ignore[];
	public boolean remove[];
	public boolean assigned[];

	//Dimension Number (cnt) starts from 1.
	public int dimcnt = 0;

	public int base[];
	public int baseRef[];
	public boolean used[];
	public int dimbase[];

	public boolean extremeColumnExists = false;

	public ColumnType columnTypes[] = null;

	public ArrayList<String> headerText;

	public int uniqCount[];

	public  ArrayList<String> dimNames = new ArrayList<String>();
	public TableFormatScanner tableFormatScanner;
	/**
	 * Defaults to column 0. isOAVDim(int) treats the key as a single column only while the array
	 * has exactly one entry.
	 */
	public int [] PKColumnId ={0};

	boolean wasAnalyzedForDateDimAndFailed = false;

	/**
	 * Detaches a column from its attribute or base role, or from its dimension generator role.
	 * Passing 0 for origDimId makes the method look the dimension up.
	 */
	public void clearColumnAssignment(int columnId, int origDimId) {
		int index;

		if (measure[columnId] == true) {
			measure[columnId] = false;
		}

		if (origDimId == 0) {
			origDimId = getDimensionId(columnId);
		}

		if (attribute[columnId] != 0) {
			index = attr.get(origDimId).indexOf(Integer.valueOf(columnId));
			if (index >= 0) {
				attr.get(origDimId).remove(index);
			}

			attribute[columnId] = 0;
		} else if (baseRef[columnId] != 0) {
			index = dimGenColumns.get(origDimId).indexOf(Integer.valueOf(columnId));
			if (index >= 0) {
				dimGenColumns.get(origDimId).remove(index);
			}

			// The removed column was the dimension's base. The next generator column becomes the
			// base, and every column that referred to the old base is re-pointed to it.
			if (index == 0 && dimGenColumns.get(origDimId).size() > 0) {
				int newBase = dimGenColumns.get(origDimId).get(0).intValue();

				for (int cId = 1 ; cId <= nf ; cId++) {
					if (cId != columnId && baseRef[cId] == columnId) {
						baseRef[cId] = newBase;
					}

					if ((cId != columnId && attribute[cId] == columnId) && 
						(tableFormatScanner.hint[columnId].getName().equals("UI"))) {
						attribute[cId] = newBase;
					}
				}

				base[newBase] = origDimId;
				base[columnId] = 0;
				dimbase[origDimId] = newBase;
			} else if (dimGenColumns.get(origDimId).size() == 0 && attr.get(origDimId).size() > 0) {
				// What upgrade do we need to process? Ignore for now
			}

			// The dimension now has no generator columns. Its name is kept in deletedDimNames and
			// blanked in dimNames, so later dimension numbers keep their positions.
			if (dimGenColumns.get(origDimId).size() == 0) {
				//Dimension is totally empty. Should delete:
				if (dimNames.size() > origDimId) {
					deletedDimNames.set(origDimId , dimNames.get(origDimId));
					dimNames.set(origDimId, "");
				}

				// These three clears must stay in this order, because each line reads the value
				// that the next line resets.
				dimbase[base[baseRef[columnId]]] = 0;
				base[baseRef[columnId]] = 0;
				baseRef[columnId] = 0;
			}
		}

		used[columnId] = false;
		assigned[columnId] = false;
	}

	public void clearColumnAssignment(int columnId) {
		int index;
		int origDimId = getDimensionId(columnId);

		clearColumnAssignment(columnId, origDimId);

		// Remove column from every dimension where it might be in.
		for (int dId = 0 ; dId <= dimcnt ; dId++) {
			while ((index = dimGenColumns.get(dId).indexOf(Integer.valueOf(columnId))) >= 0) {
				dimGenColumns.get(dId).remove(index);
			}
		}

		for (int dId = 0 ; dId <= dimcnt ; dId++) {
			while ((index = attr.get(dId).indexOf(Integer.valueOf(columnId))) >= 0) {
				attr.get(dId).remove(index);
			}
		}
	}

	/**
	 * Each qualifying column becomes its own single-column dimension in which it is the base. A
	 * column that shares an intrinsic hint with any other column is left for assignLeftOvers.
	 */
	private void addFlatDimensions() {
		boolean skip;
		boolean definitMeasures = areDefinitMeasures();

		for (int i = 1 ; i <= nf ; i++) {
			if ((!assigned[i] && !remove[i] && attribute[i] == 0 &&
				(((noChild[i] || (tableFormatScanner.isColText(i) && extreme[i])) &&
				(noParent[i] || getTopParent(i) == i)) || none[i]) &&
				(tableFormatScanner.isColText(i) || (tableFormatScanner.isColInteger(i) && !tableFormatScanner.hint[0].isHeaderHintMeasure(i))
				|| (tableFormatScanner.isColFloat(i) && tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i))))||
					(tableFormatScanner.isColInteger(i) && isHardExtremeMultiValue(i) && definitMeasures)) {
				skip = false;
				for (int j = 1 ; j <= nf ; j++) {
					if (j != i && tableFormatScanner.hint[0].isIntrinsicHints(i,j)) {
						skip = true;
						break;
					}
				}

				if (skip == false) {
					// Dimension numbers start at 1, so the counter is raised before use.
					// dimGenColumns and attr must already hold an entry for the new number.
					dimcnt++;
					dimGenColumns.get(dimcnt).add(Integer.valueOf(i));
					dimbase[dimcnt] = i;
					base[i] = dimcnt;
					baseRef[i] = i;
					assigned[i] = true;
					used[i] = true;
					attribute[i] = 0;
				}
			}
		}
	}

	/**
	 * Returns -1 when every dimension from 1 to dimcnt still has columns.
	 */
	private int findEmptyDimId() {
		int dId;
		
		for (dId = 1 ; dId <= dimcnt ; dId++) {
			if (dimGenColumns.get(dId).size() == 0 && attr.get(dId).size() == 0) {
				break;
			}
		}
		
		if (dId > dimcnt) {
			dId = -1;
		}
		
		return dId;
	}

	/**
	 * True as soon as one column is already a measure or is a plain numeric candidate. The result
	 * lets hard-extreme integer columns become flat dimensions.
	 */
	private boolean areDefinitMeasures () {
		for (int i = 1 ; i <= nf ; i++) {
			if (!used[i] && !assigned[i] &&
				(!o2oFlag[i] && uniqCount[i] > 1 && !extreme[i]) &&
				tableFormatScanner.isColNumeric(i) &&
				!tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i) ) {
				return true;
			}

			if (measure[i]) {
				return true;
			}
		}

		return false;
	}
    private void addDefinitMeasures() {
        for (int cId = 1; cId <= nf; cId++) {
            String colName = headerText.get(cId);
            if (!used[cId] && !assigned[cId] && !remove[cId] && isDBColumnIsOfNumericType(cId)) {
                if (tableFormatScanner.isColNumeric(cId) &&
                        ((!tableFormatScanner.hint[0].isHeaderHintPartOfDimension(cId) &&
                                
                                // not dimension hint
                                ((HeaderHint.vocabularyHint(colName) == HintType.MEASURE) ||
                                        ((tableFormatScanner.hint[0].isHeaderHintMeasure(cId) && 
                                                HeaderHint.multipleCountHint(colName)))))
                                
                                || tableFormatScanner.hint[0].isHardMeasureHint(cId))) {
                    measure[cId] = true;
                    measureSumDuplicate[cId] = tableFormatScanner.hint[0].getMeasureSumDuplicates(cId);
                    assigned[cId] = true;
                    used[cId] = true;
                    attribute[cId] = 0;
                }
            }
        }
    }


	/**
	 * Fallbacks run only while measureCnt is still 0. They try extreme integers with more than one
	 * unique value, then extreme integers with a single value, then measure-hinted numeric columns
	 * that are not their own base.
	 */
	public void addMeasures () {
		int i;
		int measureCnt = 0;

		for (i = 1 ; i <= nf ; i++) {
			if (measure[i]) {
				measureSumDuplicate[i] = tableFormatScanner.hint[0].getMeasureSumDuplicates(i);
				measureCnt++;
			}
		}


		for (i = 1 ; i <= nf ; i++) {
			String colName = headerText.get(i);
			if (!used[i] && !assigned[i] &&
				((!o2oFlag[i]) || HeaderHint.vocabularyHintAll(colName) == HintType.MEASURE) && 
				!remove[i] && isDBColumnIsOfNumericType(i)) {
				if ((tableFormatScanner.isColInteger(i) &&
					!tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i)) ||
					(tableFormatScanner.isColFloat(i) &&
					HeaderHint.vocabularyHint(colName) != HintType.BASE &&
					HeaderHint.vocabularyHint(colName) != HintType.TIME &&
					HeaderHint.vocabularyHint(colName) != HintType.DIMENSION)) {
					measure[i] = true;
					measureSumDuplicate[i] = tableFormatScanner.hint[0].getMeasureSumDuplicates(i);
					assigned[i] = true;
					attribute[i] = 0;
					measureCnt++;
				}
			}
		}

		// No measure yet? Do some more measures.
		if (extremeColumnExists && measureCnt == 0) {
			for (i = 1 ; i <= nf ; i++) {
				if (extreme[i] && tableFormatScanner.isColInteger(i) &&
					!remove[i] && uniqCount[i] > 1 &&
					!tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i) && isDBColumnIsOfNumericType(i)) {

					// Making Measure
					clearColumnAssignment(i);
					measure[i] = true;
					measureSumDuplicate[i] = tableFormatScanner.hint[0].getMeasureSumDuplicates(i);
					assigned[i] = true;
					measureCnt++;
				}
			}
		}

		if (extremeColumnExists && measureCnt == 0) {
			for (i = 1 ; i <= nf ; i++) {
				if (extreme[i] && tableFormatScanner.isColInteger(i) &&
					!remove[i] && uniqCount[i] == 1 &&
					!tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i) && isDBColumnIsOfNumericType(i)) {

					clearColumnAssignment(i);
					measure[i] = true;
					measureSumDuplicate[i] = tableFormatScanner.hint[0].getMeasureSumDuplicates(i);
					assigned[i] = true;
					attribute[i] = 0;
					measureCnt++;
				}
			}
		}

		// There are NO measures. Make them work!!
		if (measureCnt == 0) {
			for (i = 1 ; i <= nf ; i++) {
				if (tableFormatScanner.isColNumeric(i) &&
					!remove[i] && isDBColumnIsOfNumericType(i) &&
					(tableFormatScanner.hint[0].getTypeHint(i) == HintType.MEASURE && baseRef[i] != i) ) {

					clearColumnAssignment(i);
					measure[i] = true;
					measureSumDuplicate[i] = tableFormatScanner.hint[0].getMeasureSumDuplicates(i);
					assigned[i] = true;
					measureCnt++;
				}
			}
		}

		checkForClusteredMeasures();

	}
    /**
     * When no database types are known, the column is not restricted. INTEGER counts as numeric
     * only in OAV modes, and the other type names are matched as substrings.
     */
    private boolean isDBColumnIsOfNumericType(int cId) {
        String[] columnType = tableFormatScanner.getColumnType();
        if (columnType == null || columnType[cId].isEmpty()) {
            return true;
        }
        if ((isOAV() && (columnType[cId].contains("INTEGER"))) ||
                (columnType[cId].contains("DECIMAL")) ||
                (columnType[cId].contains("LONG")) ||
                (columnType[cId].contains("NUMBER")) ||
                (columnType[cId].contains("DOUBLE")) ||
                (columnType[cId].contains("FLOAT"))
                ) {
            return true;
        }
        return false;
    }


    private void checkForClusteredMeasures() {
		// If this is part of a long sequence of measures,
		//  then all of the columns, including the first ones, should be a measure.
        for (int cId = 1; cId <= nf; cId++) {
            if (attribute[cId] != 0) {
				if (isColumnPartOfClusteredMeasure (cId)) {
					clearColumnAssignment(cId);
					measure[cId] = true;
					assigned[cId] = true;
				}
			}
		}

		// Dimension turned into a measure? Do it right now!
        for (int dId = 1; dId <= dimcnt; dId++) {
            if (dimGenColumns.get(dId).size() == 1 && attr.get(dId).size() == 0) {
				int colId = dimGenColumns.get(dId).get(0).intValue();
				if (isColumnPartOfClusteredMeasure (colId)) {                                
                    convertDimColumnsToMeasures(dId);
				}
			}
		}
	}

	/**
	 * The column must be numeric and sit among numeric neighbours within 10 places on each side.
	 * Each side stops at the first non-numeric column, and that column still counts in the span.
	 * For example, testCId 15 with nf 30 and all columns numeric gives the span 5..25, with 21
	 * columns, and at least 9 of the neighbours must be measures. The tested column itself is not
	 * counted.
	 */
	private boolean isColumnPartOfClusteredMeasure (int testCId) {
		int measureCount = 0;

		if (nf < 11) {
			return false;
		}

		if (!tableFormatScanner.isColNumeric(testCId) ||
			tableFormatScanner.hint[0].isHeaderHintPartOfDimension(testCId)) {
			return false;
		}

		// Find start and end of this long sequence, removing out of bound places
		int startId = testCId - 10;
		int endId = testCId + 10;
		if (startId < 1) startId = 1;
		if (endId > nf) endId = nf;

		for (int cId = testCId + 1 ; cId <= endId ; cId++) {
			if (measure[cId]) {
				measureCount++;
			}

			if (!tableFormatScanner.isColNumeric(cId)) {
				endId = cId;
				break;
			}
		}

		for (int cId = testCId - 1 ; cId >= startId ; cId--) {
			if (measure[cId]) {
				measureCount++;
			}

			if (!tableFormatScanner.isColNumeric(cId)) {
				startId = cId;
				break;
			}
		}

		// Sequence NOT long enough or not enough measures
		if ((endId - startId + 1) < 10  || measureCount < 9) {
			return false;
		}

		return true;
	}

	//OAV dimension modes
	boolean isOAVDim() {
		return 	(dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM)
				||(dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM);
	}

	boolean isOAV() {
		return 	(dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM)
				||(dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV)
				||(dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM);
	}
	private boolean isOAVDateDim() {
		if(!isOAVDim()) return false;
		if (wasAnalyzedForDateDimAndFailed) return false;
		boolean acceptTextDate = GlobalEnv.getBoolean("acceptTextDate");
		//if PRIMARY KEY has date or DB table source has date column
		if((columnTypes[PKColumnId[0]] == ColumnType.DATE) &&((tableFormatScanner.isDBColTimeDate(PKColumnId[0])||acceptTextDate))) {
			return true;
		}
		//if other dimension columns uniq count as PK and are time-date. 
		// assuming that it is date if other dimension uniq count is equal to the PK uniq count.
		// it obvious once we know that it is OAV.
		long pKUniqCount = nr;
        for (int cId = 1; cId <= nf; cId++) {
			if ( (wasAlias[cId] == PKColumnId[0]) || (uniqCount[cId] == pKUniqCount)) {
				// With acceptTextDate set, any alias of the key or column with the key's unique
				// count is accepted, whatever its type.
				if(((columnTypes[cId] == ColumnType.DATE) && tableFormatScanner.isDBColTimeDate(cId)) || acceptTextDate) return true;
			}
		}
		return false;
	}

	private boolean isOAVDim(int colId) {
		return (PKColumnId.length == 1) && (PKColumnId[0] == colId);
	}

	/**
	 * Handles every column still unassigned, unremoved and unused. Extreme columns outside OAV-dim
	 * modes become measures or are ignored, and otherwise get their own dimension. Hard aliases
	 * are marked assigned without a role. In OAV-dim modes the rest go to dimension 1.
	 */
	public void assignLeftOvers(AutoCubeBuild autoCube) {
		boolean skip;
		boolean[] traced = new boolean[nf + 1];

		for (int i = 1 ; i <= nf ; i ++) {
			if (assigned[i] || remove[i] || used[i]) {
				continue;
			}

			// If there are only extreme dimensions, simply put them into dimension and go ahead. dnt reject to convert enumeration to dimension			
			// like items CO2_FLAG, CO2_REMARK etc
			if (extreme[i] && isOAVDim() == false) {
				if((tableFormatScanner.isColNumeric(i) || (tableFormatScanner.isColUnknown(i) && (tableFormatScanner.hint[0].getTypeVocabularyHint(i) == HintType.MEASURE ||
                        autoCube.isPartOfColumnNameOverlapsMeasureDimension(i)))) && isDBColumnIsOfNumericType(i) ){
					measure[i] = true;
					assigned[i] = true;
					used[i] = true;
					attribute[i] = 0;            			
				}
				else if (tableFormatScanner.isColEmpty(i) || tableFormatScanner.isColUnknown(i)) {
					ignore[i] = true;
					assigned[i] = true;
					used[i] = true;
				} else {		
					dimcnt++;
					dimGenColumns.get(dimcnt).add(Integer.valueOf(i));
					dimbase[dimcnt] = i;
					base[i] = dimcnt;
					baseRef[i] = i;
					assigned[i] = true;
					used[i] = true;
				}


			} else if (tableFormatScanner.hint[0].isHardAliasHint(i)) {
				assigned[i] = true;
				used[i] = true;
			} else if (isOAVDim()) {
				moveColumnToDimension(i, 1, 0);
			} else {
				skip = false;

				if (tableFormatScanner.isColNumeric(i) &&
					tableFormatScanner.hint[0].getTypeVocabularyHint(i) == HintType.MEASURE &&
					isDBColumnIsOfNumericType(i)) {
					assigned[i] = true;
					used[i] = true;
					measure[i] = true;
					attribute[i] = 0;
					continue;

				} else {
					// The column joins the dimension of the first assigned column it shares an
					// intrinsic hint with. Many-to-many pairs are skipped, and without a partner
					// the column gets a new dimension.
					for (int j = 1 ; j <= nf ; j++) {
						if (assigned[j] && j != i && tableFormatScanner.hint[0].isIntrinsicHints(i,j)) {
							if (isM2M(i, j)) {
								continue;
							}

							skip = true;
							moveColumnToDimension(i, getDimensionId(j), 0);
							break;
						}
					}
				}

				if (skip) {
					continue;
				}

				dimcnt++;
				dimGenColumns.get(dimcnt).add(Integer.valueOf(i));
				dimbase[dimcnt] = i;
				base[i] = dimcnt;
				baseRef[i] = i;
				assigned[i] = true;
				used[i] = true;
			}
		}
	}

}
