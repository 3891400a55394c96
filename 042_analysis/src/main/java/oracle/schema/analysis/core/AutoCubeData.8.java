package oracle.schema.analysis.core;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.SQLOperations;

public class AutoCubeData {

	private boolean enforeceIntrinsicHints = true;

	public enum NamingPriority {
		NONE(0), GENERATIONS(1), DIMENSIONS(2);

		NamingPriority(int val) {}
	}

	public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;

	/**
	 * number of columns
	 */
	public int nf;

	/**
	 * number of rows
	 */

	public long nr, nrh;

	/**
	 * table of one-to-many relations
	 */
	public boolean o2m[ ][ ];

	/**
	 * all the columns of every dimension
	 */
	public ArrayList<ArrayList<Integer>> dimGenColumns=new ArrayList<ArrayList<Integer>>();

	/**
	 * attribute columns of every dimension
	 */
	public ArrayList<ArrayList<Integer>> attr=new ArrayList<ArrayList<Integer>>();

	public int o2o[ ], alternate[ ], wasAlias[];

	private int many[ ], one[ ];

	public int alias[ ];

	public boolean measure[ ], extreme[ ], none[ ], ignore[ ];

	public boolean measureSumDuplicate[ ];

	private boolean o2oFlag[ ];

	/**
	 * column each attribute column belongs to
	 */
	public int attribute[ ];

	public int uda[ ];

	public boolean remove[ ];

	public boolean noChild[ ];
	public boolean noParent[ ];

	/**
	 * columns whose role has been assigned
	 */
	public boolean assigned[ ];
	// id of the date column in the table
	public int dateColumnId = 0;
	public String dateDimString;

	// will be used while detecting time hierarchy
	private ArrayList<Integer> timeHierrarchy;

	/**
	 * number of dimensions (dimensions are numbered from 1 ... dimcnt)
	 */
	public int dimcnt = 0;

	public int base[ ], baseRef[ ];

	/**
	 * marked columns
	 */
	public boolean used[ ];

	/**
	 * column with main dimension names
	 */
	public int dimbase[ ];

	private boolean measureExists;

	public boolean extremeColumnExists = false; // is there at least one
												// aggregation column
	public ColumnType columnTypes[ ] = null;

	private int columnOffset = 0;

	// number of related columns
	private int o2mCnt[ ], m2oCnt[ ], o2oCnt[ ];
	private boolean emptyCells[ ];
	private int widthMergeCount[ ];

	public ArrayList<String> headerText;

	public int[ ] uniqCount;

	public String excelFile;

	public String excelSheetName;

	// names
	public ArrayList<String> attNames = new ArrayList<String >();

	private ArrayList<String> deletedDimNames = new ArrayList<String>();
	public ArrayList<String> dimNames = new ArrayList<String>();
	public ArrayList<String> colNames = new ArrayList<String>();

	public ArrayList<String> genNames = new ArrayList<String>();

	public HashMap<String, Integer>[] columnsValues;

	private int extremeCount;

	public TableFormatScanner tableFormatScanner;

	public AutoCubeBuild autoCubeBuild;

	private String dateFormatString;

	private boolean generatedByCompactDesignations = false;

	public String getDateFormatString() {
		return dateFormatString;
	}

	public void setDateFormatString(String dateFormatString) {
		this.dateFormatString = dateFormatString;
	}

	private MemberTree measureRoot;

	private ArrayList<String> dateDimensionLeaves;

	private MemberTree dateDimension;

	private Calendar maxDate;

	private Calendar minDate;

	private NamingPriority namingPriority;

	public String[] pKColumnName = new String[] { null };

	private String tableName = null;

	public int[] PKColumnId = new int[] { 0 };

	public String fKColumnName[] = new String[] { "" };

	/**
	 * Returns null unless the column has a hard alias hint. An empty reference name, or a
	 * "ref.obj" header that appears more than once after index 0, gives "Default".
	 */
	private String getAliasTableName(int colId) {
		if(!tableFormatScanner.hint[colId].isHardAliasHint()) return null;
		String objName = tableFormatScanner.hint[0].getObjectName(colId);
		String refObjName=tableFormatScanner.hint[0].getReferenceObjectName(colId);
		String aliasTableName = objName;
		if(refObjName.equals("")) aliasTableName = "Default";
		String fullName=refObjName;
		fullName += "." + objName;
		int firstColId = headerText.indexOf(fullName);
		int lastColId = headerText.lastIndexOf(fullName);
		// if there is only one columnA with hint then
		// table name is specified in hint
		// otherwise there is only one table name
		// which is "Default"
		if (firstColId > 0 && firstColId != lastColId)
			aliasTableName = "Default";
		return aliasTableName;
	}

	/**
	 * Reports every pair of columns with the same alias base that resolve to the same alias table.
	 * An empty string means no conflicts.
	 */
	private String checkAliases() {
		String errors = "";
		for (int cId = 1; cId <= nf; cId ++){
			int aId = alias[cId];
			if (aId == 0) continue;
			String aliasTableName = getAliasTableName(cId);
			for (int i = cId + 1; i <= nf; i ++){
				if (alias[i] != aId)continue;
				if (aliasTableName.equals(getAliasTableName(i)))
					errors += "Column " + aId + " has two refrences ("
							+ cId + ", " + i + ") to the same alias table (" +
							aliasTableName + "), this may cause warnings while loading dimensions.\n";
			}
		}// end of for columns
		return errors;
	}

	private void exchangeColumnWithGeneration(int columnId, int gen) {
		int dimId = getDimensionId(columnId);
		ArrayList<Integer> hier = dimGenColumns.get(dimId);
		// Generations count from the end of the hierarchy. gen 1 is the last entry and gen equal
		// to the size is index 0. Any other gen leaves everything unchanged.
		int level = hier.size() - gen;
		if (level < 0 || level >=hier.size()) return;
		int origColumn = hier.get(level);

		// The displaced hierarchy column takes over the attribute link of columnId.
		if(attribute[columnId] != 0){
			attribute[origColumn] = attribute[columnId];
			// If columnId was an attribute of origColumn, the copied link would point at itself,
			// so it is turned back to columnId.
			if(attribute[origColumn] == origColumn)attribute[origColumn] = columnId;
			attribute[columnId] = 0;
			int ind = attr.get(dimId).indexOf(columnId);
			if (ind>=0) attr.get(dimId).set(ind, origColumn);
		} else {
			// The column already sits in the hierarchy, so the two entries swap places.
			int ind = hier.indexOf(columnId);
			hier.set(ind, origColumn);
		}
		hier.set(level, columnId);
	}

	/**
	 * Only the first matching hint branch applies to a column. Each override clears the earlier
	 * assignment first, so the column ends with a single role.
	 */
	private void forceHardHints(AutoCubeBuild autoCubeBuild){
		int refObjId = 0;
		for (int cId = 1; cId <= nf; cId ++){
			if(!tableFormatScanner.hint[0].isHardHint(cId)) continue;
			refObjId = tableFormatScanner.hint[0].getReferenceObjectId(cId);
			// A missing reference id falls back to a dimension with a similar name, and resolves
			// to that dimension's base column.
			if (refObjId == 0){
				String refObjName=tableFormatScanner.hint[0].getReferenceObjectName(cId);
				int dId = findSimilarDimNameIdByName(refObjName);
				if(dId > 0) refObjId = dimbase[dId];
			}

			if(tableFormatScanner.hint[0].isHardAliasHint(cId) && (alias[cId] != refObjId) && refObjId > 0){
				clearColumnAssignment(cId);
				alias[cId] = refObjId;
				assigned[cId]=true;
			} else if(tableFormatScanner.hint[0].isHardAttributeHint(cId) && (refObjId != 0) && (attribute[cId] != refObjId )){
				clearColumnAssignment(cId);
				attribute[cId] = refObjId;
				assigned[cId]=true;
			} else if(tableFormatScanner.hint[0].isHardTimeHint(cId)){
				System.out.printf("Column %d Dates are not implementd yet\n",cId);

			} else if (tableFormatScanner.hint[0].isHardDimensionHint(cId) && (getDimensionId(cId) != 0)
					&& (attribute[cId] != 0)){
				exchangeColumnWithGeneration(cId, tableFormatScanner.hint[0].getGenerationNumber(cId));
			} else if ((tableFormatScanner.hint[0].isHardMeasureHint(cId)||
						tableFormatScanner.hint[0].isHardFormulaHint(cId)) && !measure[cId]){
				clearColumnAssignment(cId);
				measure[cId] = true;
				assigned[cId] = true;
				attribute[cId] = 0;
			} else if (tableFormatScanner.hint[0].isHardUDAHint(cId) && uda[cId]!= refObjId){
				clearColumnAssignment(cId);
				uda[cId] = refObjId;
				assigned[cId] = true;
			} else if (tableFormatScanner.hint[0].isHardUnKnownHint(cId)){

			}

		}
	}

	/**
	 * Returns the first dimension in 1..dimcnt whose name differs from dimName1 but shares a
	 * leading prefix of at least 3 characters. Returns 0 when there is none.
	 */
	private int findSimilarDimNameIdByName(String dimName1) {
		int dId1 = dimNames.indexOf(dimName1);
		String commonName, dimName2;
		int commonLength;
		for(int dId2 = 1; dId2<=dimcnt; dId2++){
			dimName2 = dimNames.get(dId2);
			if (dimName1.equals(dimName2)) continue;
			commonName = AutoCubeBuild.greatestCommonPrefix(dimName1,dimName2);
			if(commonName.equals("")) continue;
			commonLength = commonName.length();
			if(commonLength < 3) continue;
			return dId2;
		}
		return 0;
	}

	private AutoCubeUniqNameManager nameManager = new AutoCubeUniqNameManager();

	/**
	 * The table ids 0, -1 and -2 keep dimension, generation and attribute names apart in the
	 * manager. Entry 0 of each list is never renamed.
	 */
	public void fixDuplicateNames() {
		if (autoCubeDimList == null || autoCubeDimList.isEmpty()) return;
		nameManager = new AutoCubeUniqNameManager();
		updateNameArrayList(dimNames, dimcnt, 0);
		updateNameArrayList(genNames, nf, -1);
		updateNameArrayList(attNames, dimcnt, -2);
		for (AutoCubeDim autoCubeDim : autoCubeDimList) {
			autoCubeDim.fixDuplicateNames(nameManager);
		}
		nameManager = null;
	}

	private void updateNameArrayList(ArrayList<String> names, int count, int tableId) {
		// Bounded by both count and list size, so a short list is not read past its end.
		for (int id = 1; id <= count && id < names.size(); id++) {
			String name = names.get(id);
			if (name == null || name.isEmpty()) continue;
			String newName = nameManager.add(name, tableId, id);
			// change the name if it was not same with the new name
			if(!newName.equals(name)) names.set(id, newName);
		}
	}


	private int getWidthMergeCount(int colId) {
		return widthMergeCount[colId];
	}

	private void setWidthMergeCount(int[] widthMergeCount) {
		// A null argument gives zero counts for the 1-based columns 1..nf.
		if(widthMergeCount == null) this.widthMergeCount = new int[nf + 1];
		else this.widthMergeCount = widthMergeCount;
	}

	/**
	 * Threshold compared against the product of level counts in cubeSize.
	 */
	private static double BSOMaxBlockCount = Math.pow(2, 52);

	/**
	 * Multiplies, over dimensions 1..dimcnt, one plus the summed unique counts of each dimension's
	 * columns. Example: dimensions with counts {3,10} and {5} give 14*6 = 84. A double is used so
	 * large products do not wrap.
	 */
	public double cubeSize(){
		double virtualCubeSize = 1;
		// Without unique counts the size is 1 and nothing is logged.
		if (uniqCount == null) return virtualCubeSize;
		int levelCnt = 0;
		for (int dId = 1; dId <=dimcnt; dId ++){
			levelCnt = 1;
			for (int cId : dimGenColumns.get(dId)){
				levelCnt += uniqCount[cId];
			}
			virtualCubeSize *= levelCnt;
		}
		AnalysisLogger.log("virtualCubeSize/max[%]=" + (virtualCubeSize/ BSOMaxBlockCount * 100));
		return virtualCubeSize;
	}

	public boolean cubeExceedsBSOLimits() {
		return cubeSize() > BSOMaxBlockCount;
	}


	/**
	 * A dimension is flat when it has exactly one generation column.
	 */
	private boolean isFlatDim(int dId) {
		return (dimGenColumns != null && dimGenColumns.get(dId)!= null &&
				dimGenColumns.get(dId).size() == 1);
	}

	public NamingPriority getNamingPriority() {
		return namingPriority;
	}

	public void setNamingPriority(NamingPriority namingPriority) {
		this.namingPriority = namingPriority;
	}

	public MemberTree getDateDimension() {
		return dateDimension;
	}

	public void setDateDimensionLeaves(ArrayList<String> dateDimensionLeaves) {
		this.dateDimensionLeaves = dateDimensionLeaves;

	}

	public void setMinDate(Calendar minDate) {
		this.minDate = minDate;

	}

	public void setMaxDate(Calendar maxDate) {
		this.maxDate = maxDate;

	}

	/**
	 * Header names are quoted before comparing. The last matching column wins, and with no match
	 * PKColumnId keeps its previous value.
	 */
	public void setPKColumn(String pKColumnName2) {
		this.pKColumnName[0] = pKColumnName2;
		if(headerText == null) return;
		for (int cId = 1; cId < headerText.size(); cId ++){
			String name = SQLOperations.addDoubleQuoteForOracle(headerText.get(cId));
			if (name.equals(pKColumnName2)) {
				PKColumnId[0] = cId;
			}
		}
	}

	public void setPKColumn(String pKColumnName2[]) {
		this.pKColumnName = pKColumnName2;
		// Reallocated, so a key name with no matching header keeps id 0.
		PKColumnId  = new int[pKColumnName2.length];
		if(headerText == null) return;
		for (int pkId = 0; pkId < pKColumnName2.length; pkId ++)
			for (int cId = 1; cId < headerText.size(); cId ++){
				String name = SQLOperations.addDoubleQuoteForOracle(headerText.get(cId));
				if (name.equals(pKColumnName2[pkId])) {
					PKColumnId[pkId] = cId;
				}

			}
	}

	public void setFKColumn(String fKColumnName) {
		this.fKColumnName[0] = fKColumnName;
	}

	public void setFKColumn(String fKColumnName[]) {
		this.fKColumnName = fKColumnName;
	}

	public String[] getFKColumn() {
		return fKColumnName;
	}

	public String getFKColumn(int fkId) {
		return fKColumnName[fkId];
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	private int baseColumnOfOAVDim;
	public ArrayList<AutoCubeDim> autoCubeDimList;

	/**
	 * Returns null when dimensions, headers or table name are missing. Otherwise it also stores
	 * the result in query.
	 */
	public String generateQuery() {
		if(dimGenColumns == null|| headerText ==null || tableName ==null) return null;
		ArrayList<String> header = headerText;
		// The original header is used only when it covers every column.
		if (originalHeaderText != null
				&& originalHeaderText.size() >= nf)
			header = originalHeaderText;

		query = "select ";
		String comma = "";
		ArrayList<String> sorttedDimNames = (ArrayList<String>)dimNames.clone();
		// Entry 0 is dropped because dimensions are numbered from 1. Sorting by name fixes the
		// column order of the select list.
		if(sorttedDimNames.size()>0) sorttedDimNames.remove(0);
		Collections.sort(sorttedDimNames);
		for (String dimName : sorttedDimNames){
			int dimId = dimNames.indexOf(dimName);
			for (int cId :  dimGenColumns.get(dimId)){
				query += comma + header.get(cId);
				comma = ",";
			}
		}
		// Columns of dimension 0 are wrapped in trunc and always come last.
		for (int cId : dimGenColumns.get(0)){
			query += comma + "trunc(" + header.get(cId)+ ")";
			comma = ",";
		}
		query += " from " + tableName;
		return query;
	}

	private String query;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public ArrayList<String> originalHeaderText;
	public boolean supportOAV;
	@Override
	public String toString() {
		return "AutoCubeData [enforeceIntrinsicHints="
				+ enforeceIntrinsicHints + ", dimDesignationMode="
				+ dimDesignationMode + ", nf=" + nf + ", nr=" + nr + ", nrh="
				+ nrh + ", o2m=" + Arrays.toString(o2m) + ", dimColumns="
				+ dimGenColumns + ", attr=" + attr + ", alternate="
				+ Arrays.toString(alternate) + ", attribute="
				+ Arrays.toString(attribute) + ", o2o=" + Arrays.toString(o2o)
				+ ", many=" + Arrays.toString(many) + ", one="
				+ Arrays.toString(one) + ", alias=" + Arrays.toString(alias)
				+ ", uda=" + Arrays.toString(uda) + ", wasAlias="
				+ Arrays.toString(wasAlias) + ", measure="
				+ Arrays.toString(measure) + ", measureSumDuplicate="
				+ Arrays.toString(measureSumDuplicate) + ", extreme="
				+ Arrays.toString(extreme) + ", o2oFlag="
				+ Arrays.toString(o2oFlag) + ", noChild="
				+ Arrays.toString(noChild) + ", noParent="
				+ Arrays.toString(noParent) + ", none="
				+ Arrays.toString(none) + ", ignore=" + Arrays.toString(ignore)
				+ ", remove=" + Arrays.toString(remove) + ", assigned="
				+ Arrays.toString(assigned) + ", dateColumnId=" + dateColumnId
				+ ", dateDimString=" + dateDimString + ", timeHierrarchy="
				+ timeHierrarchy + ", dimcnt=" + dimcnt + ", base="
				+ Arrays.toString(base) + ", baseRef=" + Arrays.toString(baseRef)
				+ ", used=" + Arrays.toString(used) + ", dimbase="
				+ Arrays.toString(dimbase) + ", measureExists=" + measureExists
				+ ", extremeColumnExists=" + extremeColumnExists
				+ ", columnTypes=" + Arrays.toString(columnTypes)
				+ ", columnOffset=" + columnOffset + ", o2mCnt="
				+ Arrays.toString(o2mCnt) + ", m2oCnt="
				+ Arrays.toString(m2oCnt) + ", o2oCnt="
				+ Arrays.toString(o2oCnt) + ", emptyCells="
				+ Arrays.toString(emptyCells) + ", widthMergeCount="
				+ Arrays.toString(widthMergeCount) + ", headerText="
				+ headerText + ", uniqCount=" + Arrays.toString(uniqCount)
				+ ", excelFile=" + excelFile + ", excelSheetName="
				+ excelSheetName + ", attNames=" + attNames
				+ ", deletedDimNames=" + deletedDimNames + ", dimNames="
				+ dimNames + ", colNames=" + colNames + ", genNames="
				+ genNames + ", columnsValues="
				+ Arrays.toString(columnsValues) + ", extremeCount="
				+ extremeCount + ", tableFormatScanner=" + tableFormatScanner
				+ ", autoCubeBuild=" + autoCubeBuild + ", dateFormatString="
				+ dateFormatString + ", generatedByCompactDesignations="
				+ generatedByCompactDesignations + ", measureRoot="
				+ measureRoot + ", dateDimensionLeaves=" + dateDimensionLeaves
				+ ", dateDimension=" + dateDimension + ", maxDate=" + maxDate
				+ ", minDate=" + minDate + ", namingPriority=" + namingPriority
				+ ", pKColumnName=" + pKColumnName + ", tableName=" + tableName
				+ ", PKColumnId=" + PKColumnId + ", fKColumnName="
				+ fKColumnName + ", baseColumnOfOAVDim=" + baseColumnOfOAVDim
				+ ", autoCubeDimList=" + autoCubeDimList + ", nameManager="
				+ nameManager + ", query=" + query + ", originalHeaderText="
				+ originalHeaderText + ", supportOAV=" + supportOAV + "]";
	}

	private ArrayList<Integer> constraintColumnsId;

	public long[] nulCount;

	private AutoCubeDateDim autoCubeDateDim;

	public void setConstraint(ArrayList<Integer> constraintColumnsId) {

		this.constraintColumnsId = constraintColumnsId;
	}

	// collects the non-measure columns that are not entirely null and not external dimensions,
	// merges them by hinted names and drops fact base leaf columns that have nulls
	public void resturcturEFKCWithNonFKC() {
		ArrayList<Integer> nonFKList = new ArrayList<Integer>();
		for (int cId = 1; cId <= nf; cId ++){
			if(measure[cId]) continue;
			// A null count of at least nr means the column is entirely null.
			if(nulCount[cId] >= nr) continue;
			if (findExternalDim(cId)!=null) continue;
			nonFKList.add(cId);
		}
		// Merging runs before the null check, and names are regenerated afterwards so they match
		// the final assignment.
		mergeHintedColumnsByName(nonFKList);
		removeFactBaseLeafColumnsWithNull(nonFKList);
		if(autoCubeBuild != null){
			autoCubeBuild.generateColumnNames();
		} else {
			AnalysisLogger.logWarn("autoCubeBuild is null at resturcturEFKCWithNonFKC");
		}
	}

	/**
	 * wasAlias and alias are made the same array, so the reordering below writes straight into
	 * alias. isAlias and getAliasBase read wasAlias, so it must be set before the call.
	 */
	public void reOrderAliasBase() {
		wasAlias = alias;

		reOrderWasAliasBase();
		alias = wasAlias;
	}

	// makes a text column the base of each alias group whose base is not a text column
	private void reOrderWasAliasBase() {
		boolean done[] = new boolean[nf + 1];
		int bId = 0;
		int cId = 0;
		for (int i = 1; i <= nf; i ++){
			cId = getAliasBase(i);
			// Groups are keyed by their root, so each group is handled once however many members
			// it has.
			if(cId <=0 || done[cId])continue;
			done[cId] = true;
			if(tableFormatScanner.isColText(cId)) continue;
			boolean found = false;
			for (int j = 1; j <= nf; j ++){
				bId = getAliasBase(j);
				if (bId != cId) continue;
				if(!tableFormatScanner.isColText(j)) continue;
				found = true;
				bId = j;
				break;
			}

			if(!found) continue;
			// Example: root 2 is not text, and 5 and 7 point at it, with 7 text. The result is
			// wasAlias[2]=7, wasAlias[5]=7 and wasAlias[7]=0. Only the old root and columns
			// pointing directly at it are repointed.
			for (int j = 1; j <= nf; j ++){
				if(wasAlias[j] != cId && j != cId) continue;
				wasAlias[j] = j == bId ? 0 : bId;
			}
		}
	}

	/**
	 * For each listed column, the first column of its dimension is checked. With nulls, it becomes
	 * a measure if it is numeric and hinted as one, and is ignored otherwise.
	 */
	private void removeFactBaseLeafColumnsWithNull(ArrayList<Integer> nonFKList) {

		for (int cId : nonFKList){
			int dId = getDimensionId(cId);
			if(dId == 0) continue;
			if(measure[cId]) continue;

			ArrayList<Integer> dim = dimGenColumns.get(dId);
			if(dim == null || dim.size() <=0) continue;
			int baseCId = dim.get(0);
			if (!isColumnWithNulls(baseCId))	continue;
			clearColumnAssignment(baseCId);
			if(isTypeNumericHinttedAsMeasure(baseCId)) {
				measure[baseCId] = true;
			} else {
				AnalysisLogger.log("Fact column " + headerText.get(baseCId) + " has nulls - removed from model" );
				ignore[baseCId] = true;
			}
			assigned[baseCId] = true;
		}

	}

	public String getStringOAVTypeOfDateDimColumn(int cId) {
		String res = null;
		if(autoCubeDateDim != null) res = autoCubeDateDim.getStringOAVTypeOfDateDimColumn(cId);
		return res;
	}

	public void cleanMemoryFromDimStructure() {
		cleanMemoryFromDimStructure(true);
	}

	/**
	 * Passing false keeps the one-to-many tables while dropping value maps. References are cleared
	 * here and in the scanner so neither copy keeps the data reachable.
	 */
	public void cleanMemoryFromDimStructure(boolean cleanO2m) {
		if(cleanO2m) o2m = null;
		columnsValues= null;
		if(cleanO2m) tableFormatScanner.o2m = null;
		tableFormatScanner.columnsValues= null;
		tableFormatScanner.saxExcelAnalysis.setColumnsValues(null);
		if(cleanO2m) tableFormatScanner.saxExcelAnalysis.o2m = null;
		tableFormatScanner.saxExcelAnalysis.setO2mTransposed(null);
		System.gc();
	}

	/**
	 * A column counts as an alias whether it points at another column or another column points at
	 * it. Column 0, out-of-range ids and a null wasAlias give false.
	 */
	public boolean isAlias(int colId) {
		if(wasAlias == null || colId<1 || colId>= wasAlias.length) return false;
		if(wasAlias[colId]!=0) return true;
		for (int i = 1; i < wasAlias.length; i++) {
			if(wasAlias[i] == colId) return true;
		}
		return false;
	}

	/**
	 * Returns 0 for a column in no alias pair. The root column of a group has wasAlias 0 but is
	 * referenced, so it returns itself.
	 */
	public int getAliasBase(int colId) {
		if(!isAlias(colId)) return 0;
		int base=colId;
		// follow the alias chain to its root, at most nf steps
		for(int cnt = nf; wasAlias[base] > 0 && cnt-->0; base = wasAlias[base]);
		return base;
	}

	public long getNr() {
		return nr;
	}

}
