package oracle.schema.analysis.core;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.util.GlobalEnv;

public class AutoCubeData {

	public static enum DimDesignationMode {
		DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS(2), DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS(1),
		DIM_DESIGNATION_MODE_ALL_FLAT(3), DIM_DESIGNATION_MODE_OAV(5), DIM_DESIGNATION_MODE_OAV_DIM(6),
		DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM(7), CONVERT_TO_CSV(4), DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS(0);

		DimDesignationMode(int val) {
		}
	};

	boolean preferName = GlobalEnv.getBoolean("preferNames");
	public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
	public int nf;
	public long nr;

	// [d 1..n] [ g ] => column
	public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>();
	public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>();

	// parent
	public int[] attribute;
	// alias master
	public int[] alias; // this set only if not in the dimension

	public int[] wasAlias; // initially set if alias, for exact uniq count duplication scan reset every thing else.

	// measure primary
	public boolean measure[];
	// hard extreme?
	public boolean extreme[];
	// extreme that is converted to other column
	public boolean ignore[];

	public boolean remove[];
	public boolean assigned[];

	public int dateColumnId = 0;
	public String dateDimString;
	private ArrayList<Integer> timeHierrarchy;

	public int dimcnt = 0;
	// base reference
	public int baseRef[];

	public boolean used[];

	public ColumnType[] columnTypes = null;

	public ArrayList<String> headerText;

	public int uniqCount[];
	public ArrayList<String> dimNames = new ArrayList<String>();
	public ArrayList<String> colNames = new ArrayList<String>();

	public HashMap<String, Integer> columnsValues[];

	public TableFormatScanner tableFormatScanner;
	public AutoCubeBuild autoCubeBuild;

	private String dateFormatString;

	private MemberTree measureRoot;
	private ArrayList<String> dateDimensionLeaves;
	private MemberTree dateDimension;

	/**
	 * Several steps act only when there is exactly one PK column.
	 */
	public int[] PKColumnId = { 0 };

	private int baseColumnOfOAVDim;

	public int parentColumnId;

	private boolean isEssbaseExport = false;

	private long maxAlowedDimRows;
	public String essbaseTopDimensionMemberName;
	public long[] nulCount;

	private void moveColIdToBaseGeneration(int bestGenColID, ArrayList<Integer> dim) {
		int origGen = getfirstColumnInChain(bestGenColID);
		// origGen must be in dim. Otherwise indexOf returns -1 and the final set throws
		// IndexOutOfBoundsException.
		int ind = dim.indexOf(origGen);

		for (int i = 1; i <= nf; i++) {
			if (attribute[i] == origGen)
				attribute[i] = bestGenColID;
		}
		// Parents are rewired after the loop. If bestGenColID was itself an attribute of origGen,
		// the loop points it at itself, and the next line clears that self-reference. bestGenColID
		// ends up with no parent, and origGen becomes its attribute.
		attribute[origGen] = bestGenColID;
		attribute[bestGenColID] = 0;

		for (int i = 1; i <= nf; i++) {
			if (wasAlias[i] == origGen)
				wasAlias[i] = bestGenColID;
		}
		wasAlias[origGen] = bestGenColID;
		wasAlias[bestGenColID] = 0;

		dim.set(ind, bestGenColID);
	}

	private double gradeColumnIdForGeneration(int colId) {
		String name = headerText.get(colId).toLowerCase();
		double grade = 0d;

		// With preferName, name-like columns get +3 and id-like columns -1; otherwise names get 0
		// and ids +2. Example without preferName: a BASE-hinted "cust_id" scores |2*3/2| + 2 = 5.
		// With preferName, a TEXT "cust_name" scores 3*0.3 + 3*1.5 = 5.4.
		double grade4Name = preferName ? +3d : 0d;
		double grade4Id = preferName ? -1d : +2d;

		HintType type = tableFormatScanner.hint[colId].getTypeVocabularyHint(colId);
		if (type == HintType.BASE) {
			// Math.abs keeps the hint bonus positive even when grade4Id is -1, so BASE adds 1.5
			// and GENERATION adds 1.
			grade = Math.abs(grade4Id * 3d / 2d);
		}
		if (type == HintType.GENERATION) {
			grade = Math.abs(grade4Id);
		}

		if (columnTypes[colId] == ColumnType.TEXT) {
			grade += grade4Name * 0.3d;
		}

		// Suffix checks run on the lowercased name, and the first match wins. "key" matches any
		// name ending in those letters.
		if (name.endsWith("_name")) {
			grade += grade4Name * 1.5d;
		} else if (name.endsWith("_desc")) {
			grade += grade4Name * 1.0d;
		} else if (name.endsWith("_id")) {
			grade += grade4Id * 1.0d;
		} else if (name.endsWith("_id1")) {
			grade += grade4Id * 1.0d;
		} else if (name.endsWith("_id2")) {
			grade += grade4Id * 1.0d;
		} else if (name.endsWith("_sk")) {
			grade += grade4Id * 1.0d;
		} else if (name.endsWith("_pk")) {
			grade += grade4Id * 1.0d;
		} else if (name.endsWith("_fk")) {
			grade += grade4Id * 1.0d;
		} else if (name.endsWith("_seq")) {
			grade += grade4Id * 1.0d;
		} else if (name.endsWith("key")) {
			grade += grade4Id * 1.0d;
		} else if (name.endsWith("total")) {
			grade += grade4Name * 1.2d;
		} else {
			grade += grade4Name * 1.1d;
		}

		grade += gradeCommonNames(colId);
		return grade;
	}

	private double gradeCommonNames(int colId) {
		String name = headerText.get(colId);
		double grade = 0d;

		return grade;
	}

	private void removeEmptyColumns() {
		for (int cId = 1; cId <= nf; cId++) {
			// A column whose null count equals the row count is null in every row. It is dropped
			// unless an external dimension refers to it.
			if (nulCount[cId] == nr && findExternalDim(cId) == null) {
				AnalysisLogger.log("Empty column " + headerText.get(cId) + " was removed from model");
				clearColumnAssignment(cId);
				ignore[cId] = true;
				assigned[cId] = true;
			}
		}
	}

	private void mergeAllDimsAsAttributesToOneDim() {
		if (dimcnt == 1)
			return;

		// move all to dim 1
		for (int dId = 2; dId <= dimcnt; dId++) {
			mergeDimensionIntoDimension(dId, 1);
		}
	}

	private void ignoreLargeCDcolumns() {
		for (int cId = 1; cId <= nf; cId++) {
			if (maxAlowedDimRows > 0 && !measure[cId]
					&& sample2RealMaxRowCount(uniqCount[cId]) > maxAlowedDimRows) {
				long actualRows = tableFormatScanner.excelReader.getRealUniqCount(headerText.get(cId));
				if (actualRows > maxAlowedDimRows) {
					AnalysisLogger.log("Removing column " + headerText.get(cId) + "(" + actualRows
							+ ") to avoid AV performance issue");
					clearColumnAssignment(cId);
					ignore[cId] = true;
					assigned[cId] = true;
					used[cId] = true;
				}
			}
		}
	}

	public void setMaxAlowedDimRows(long maxAlowedDimRows) {
		this.maxAlowedDimRows = maxAlowedDimRows;
	}

	private long sample2RealMaxRowCount(long count) {
		long realRowCount = tableFormatScanner.excelReader.getRowCount();
		long sampleRowCount = tableFormatScanner.excelRowCount;
		// Example: 50 distinct values in a 1,000-row sample of 100,000 rows give 5,000. A zero
		// sample count makes the factor infinite; the long cast then yields Long.MAX_VALUE, or 0
		// when count is 0 (NaN).
		double sample2RealRowCountFactor = (double) realRowCount / (double) sampleRowCount;

		return (long) (count * sample2RealRowCountFactor);
	}

	private void verifyAttributeGeneration() {
		for (int cId = 1; cId <= nf; cId++) {
			// An attribute must not have more distinct values than its parent. Otherwise it is
			// detached and placed back into its dimension.
			if (attribute[cId] > 0 && uniqCount[cId] > uniqCount[attribute[cId]]) {
				int dId = getDimensionId(cId);
				clearColumnAssignment(cId, dId);
				moveColumnToDimension(cId, dId, 0);
			}
		}
	}

	private void resetHierarchyForEssbaseExport() {
		if ("MBR".equals(headerText.get(1)) && "TOP".equals(headerText.get(nf))) {
			// correct format
			if (columnsValues[nf].keySet().size() == 1) {
				for (String s : columnsValues[nf].keySet()) {
					essbaseTopDimensionMemberName = s;
				}
			}
			if (headerText.size() == 3) {
				return;
			}
			dimGenColumns = new ArrayList<ArrayList<Integer>>();
			int hierarchyCount = 0;

			// The first pass only validates names and finds the highest hierarchy number. Entry 0
			// of dimGenColumns is left empty, and entries 1..hierarchyCount hold the hierarchies.
			for (int cId = 2; cId < nf; cId++) {
				String name = headerText.get(cId);
				if (!name.matches("H\\d+GEN\\d+")) {
					AnalysisLogger.log("Error in export format " + name + " does not match 'H\\d+GEN\\d+'");
					return;
				}
				int gen = name.indexOf("GEN");
				int h = Integer.parseInt(name.substring(1, gen));
				Integer.parseInt(name.substring(gen + 3));
				if (h > hierarchyCount) {
					hierarchyCount = h;
				}
			}

			for (int i = 0; i <= hierarchyCount; i++) {
				ArrayList<Integer> hier = new ArrayList<Integer>();
				if (i > 0) {
					hier.add(1);
					hier.add(nf);
				}
				dimGenColumns.add(hier);
			}
			for (int cId = 2; cId < nf; cId++) {
				String name = headerText.get(cId);
				int gen = name.indexOf("GEN");
				int h = Integer.parseInt(name.substring(1, gen));
				Integer.parseInt(name.substring(gen + 3));
				// add column at base of chain do not worry about order
				dimGenColumns.get(h).add(1, 0);
			}
			for (int cId = 2; cId < nf; cId++) {
				String name = headerText.get(cId);
				int gen = name.indexOf("GEN");
				int h = Integer.parseInt(name.substring(1, gen));
				int g = Integer.parseInt(name.substring(gen + 3));
				// Generation g lands at index g-1, so GEN1 would overwrite the MBR column at index
				// 0. Any GEN number above the column count makes set throw.
				dimGenColumns.get(h).set((g - 1), cId);
			}

			Arrays.fill(attribute, 0);
			Arrays.fill(alias, 0);
			Arrays.fill(wasAlias, 0);

			for (ArrayList<Integer> a : attr) {
				a.clear();
			}
			dimcnt = hierarchyCount;
		} else {
			return;
		}
	}

	private void setPKBaseOfHierarchy() {

		int baseId = 0;

		// check if 1 hierarchy and if name id do not chose
		if (dimGenColumns != null && dimGenColumns.size() > 1
				&& dimGenColumns.get(1) != null
				&& dimGenColumns.get(1).size() > 0) {
			baseId = dimGenColumns.get(1).get(0);
			// if id check uniq and if bigger then 1 clear old
			if (baseId != 0 && PKColumnId.length == 1 && baseId != PKColumnId[0]
					&& uniqCount[baseId] >= uniqCount[PKColumnId[0]]) {
				clearColumnAssignment(baseId);
			}
		}
		if (PKColumnId.length == 1 && baseId != PKColumnId[0]) {
			moveColumnToDimension(PKColumnId[0], 1, 0);
			for (int cId : attr.get(1)) {
				// Attributes of the old base are repointed to the PK unless they are related to
				// that base.
				if (attribute[cId] == baseId && !areColumnsRelated(cId, baseId)) {
					attribute[cId] = PKColumnId[0];
				}
			}
		}

	}

	private void convertExtremeBaseAliasToAttribute() {
		if (dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM
				|| dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM) {
			if (PKColumnId.length == 1) {
				baseColumnOfOAVDim = PKColumnId[0];
			}
		}
		// assume base is self, check for extremes
		for (int cId = 1; cId <= nf; cId++) {
			if (isHardExtremeMultiValue(cId) && ignore[cId] && PKColumnId.length == 1
					&& baseColumnOfOAVDim != PKColumnId[0]) {
				if ((dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM
						|| dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM)
						&& cId != PKColumnId[0]) {
					wasAlias[cId] = PKColumnId[0];
				}
				// convert to attribute!
				assigned[cId] = true;
				used[cId] = true;
				attribute[cId] = baseColumnOfOAVDim;
			} else if (isHardExtremeSingleValue(cId) && ignore[cId]) {
				// add it to basecollist if possible and shift the hierarchy
				int last = dimGenColumns.get(1).size() - 1;
				// With an empty first hierarchy, a single-value extreme is left unassigned.
				if (last >= 0) {
					int currentTopParrent = dimGenColumns.get(1).get(last);
					if (isBetterForTop(cId, currentTopParrent)) {
						// fewer members: append as new top, otherwise replace the current top
						if (uniqCount[cId] < uniqCount[currentTopParrent] && parentColumnId == 0) {
							dimGenColumns.get(1).add(cId);
						} else {
							attribute[currentTopParrent] = cId;
							dimGenColumns.get(1).set(last, cId);
						}
					} else {
						attribute[cId] = currentTopParrent;
					}
					assigned[cId] = true;
					baseRef[cId] = baseColumnOfOAVDim;
					used[cId] = true;
				}
			}
		}
	}

	private boolean isBetterForTop(int cId, int currentTopParrent) {
		if (uniqCount[cId] < uniqCount[currentTopParrent])
			return true;

		if (isConstarain(cId) && !isConstarain(currentTopParrent))
			return true;
		if (!isConstarain(cId) && isConstarain(currentTopParrent))
			return false;
		if (isEssbaseExport && headerText.get(cId).equals("TOP"))
			return true;

		if (tableFormatScanner.hint[0].getTypeVocabularyHint(cId) == HintType.BASE
				&& tableFormatScanner.hint[0].getTypeVocabularyHint(currentTopParrent) != HintType.BASE) {
			return true;
		}
		if (tableFormatScanner.hint[0].getTypeVocabularyHint(cId) == HintType.DIMENSION
				&& tableFormatScanner.hint[0].getTypeVocabularyHint(currentTopParrent) != HintType.DIMENSION) {
			return true;
		}

		return false;
	}

	public void convertAllToFlatDimensions() {

		for (int cId = 1; cId <= nf; cId++) {
			if (!measure[cId] && !tableFormatScanner.hint[0].isHardHint(cId)) {
				addNewFlatDimension(cId, true);
			}
		}

		for (int cId = 1; cId <= nf; cId++) {
			if (!measure[cId] && !tableFormatScanner.hint[0].isHardHint(cId)
					&& columnTypes[cId].equals(ColumnType.FLOAT)) {
				int dimId = getDimensionId(cId);
				if (dimId > 0) {
					convertDimColumnsToMeasures(dimId);
				}
			}
		}
	}

	private void convertFlatDimensionsWithCommonMeasurePrefix() {
		String common = null;
		for (int cId = 1; cId <= nf; cId++) {
			if (measure[cId] || tableFormatScanner.hint[0].isHardMeasureHint(cId)) {
				if (common == null) {
					common = tableFormatScanner.hint[cId].getObjectName();
				} else {
					common = AutoCubeBuild.greatestCommonPrefix(common,
							tableFormatScanner.hint[cId].getObjectName());
				}
			}
		}
		// A shared prefix of 3 characters or fewer is too weak to reclassify columns.
		if (common == null || common.length() <= 3) {
			return;
		}

		for (int cId = 1; cId <= nf; cId++) {
			if (!measure[cId] && !tableFormatScanner.hint[0].isHardMeasureHint(cId)) {
				int dimId = getDimensionId(cId);
				// Only numeric non-measures qualify, and only if they are unassigned or alone in a
				// one-column dimension without attributes. Example: measures "sales_q1" and
				// "sales_q2" give "sales_q", so an integer "sales_q3" becomes a measure.
				if ((dimId <= 0 || (dimGenColumns.get(dimId).size() == 1 && attr.get(dimId).size() == 0))
						&& common.equals(AutoCubeBuild.greatestCommonPrefix(common,
								tableFormatScanner.hint[cId].getObjectName()))
						&& (tableFormatScanner.isColInteger(cId) || tableFormatScanner.isColFloat(cId))) {
					clearColumnAssignment(cId);
					// A column marked for removal is unassigned here but never turned into a
					// measure.
					if (!remove[cId]) {
						measure[cId] = true;
						moveAliasesToMeasures(cId);
						assigned[cId] = true;
						used[cId] = true;
						attribute[cId] = 0;
					}
				}
			}
		}
	}

	private void addEmptyColumnsToMeasureByName() {
		String measureName = dimNames.get(0);
		for (int cId = 1; cId <= nf; cId++) {
			if (ignore[cId] && assigned[cId] && (tableFormatScanner).isColEmpty(cId)
					&& tableFormatScanner.hint[0].getTypeHint(cId) == HintType.NONE
					&& tableFormatScanner.hint[0].getReferenceObjectName(cId).equals(measureName)) {
				ignore[cId] = false;
				measure[cId] = true;
			}
		}
	}

	private void mergeHintedDimensionsByName() {
		for (int dId1 = 1; dId1 <= dimcnt; dId1++) {
			String dimName1 = dimNames.get(dId1);
			for (int dId2 = dId1 + 1; dId2 <= dimcnt; dId2++) {
				String dimName2 = dimNames.get(dId2);
				String commonName = AutoCubeBuild.greatestCommonPrefix(dimName1, dimName2);
				// These conditions reduce to both names being equal and at least 3 characters
				// long. dId1 is merged into dId2.
				if (!commonName.equals("") && commonName.length() >= 3 && commonName.equals(dimName1)
						&& commonName.length() + 3 > dimName2.length() && commonName.equals(dimName2)
						&& commonName.length() + 3 > dimName1.length()) {
					mergeDimensionIntoDimension(dId1, dId2);
				}
			}
		}
	}

	private void mergeHintedColumnsByName(ArrayList<Integer> list) {
		for (int dId1 = 1; dId1 <= dimcnt; dId1++) {
			if (dimGenColumns.get(dId1).size() > 0 && list.contains(dimGenColumns.get(dId1).get(0))) {
				int cId1 = dimGenColumns.get(dId1).get(0);
				String colName1 = headerText.get(cId1);
				for (int dId2 = dId1 + 1; dId2 <= dimcnt; dId2++) {
					if (dimGenColumns.get(dId2).size() > 0
							&& list.contains(dimGenColumns.get(dId2).get(0))) {
						int cId2 = dimGenColumns.get(dId2).get(0);
						String colName2 = headerText.get(cId2);
						String commonName = AutoCubeBuild.greatestCommonPrefix(colName1, colName2);
						if (!commonName.equals("") && commonName.length() >= 3 && areColumnsRelated(cId1, cId2)) {
							mergeDimensionIntoDimension(dId2, dId1);
						}
					}
				}
			}
		}
	}

	public boolean isTimeExpandColumn(String name) {
		int colId = colNames.indexOf(name);

		// Column ids are 1-based, so index 0 and a missing name (-1) both give false.
		if (colId > 0) {
			return isTimeExpandColumn(colId);
		}

		return false;
	}

	public boolean isTimeExpandColumn(int colId) {
		if (isTimeColumn(colId)) {
			int dimId = getDimensionId(colId);
			if (dimId > 0) {
				ArrayList<Integer> dim = dimGenColumns.get(dimId);
				ArrayList<Integer> at = attr.get(dimId);
				// A date column expands to a time hierarchy only when it is alone in its
				// dimension.
				if (dim.size() == 1 && (at == null || at.size() == 0)) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean isTimeColumn(int colId) {
		if (columnTypes != null && colId > 0 && colId < columnTypes.length) {
			return columnTypes[colId] == ColumnType.DATE;
		} else {
			return false;
		}
	}

	private boolean areColumnsRelated(int cId1, int cId2) {
		// An extreme on either side counts as related, regardless of isM2M.
		return !isM2M(cId2, cId1) || extreme[cId1] || extreme[cId2];
	}

	public void convertFlatMeasureToHierarchyMeasure() throws Exception {
		if (!tableFormatScanner.hint[0].isColNames()) {
			autoCubeBuild.generateColumnNames();
		}
		tableFormatScanner.hint[0].analyzeHeaderHintsFormulas(this);

		String measureDimName = dimNames.get(0);
		measureRoot = new MemberTree(measureDimName);

		for (int cId = 1; cId <= nf; cId++) {
			if (measure[cId]) {
				String objName = tableFormatScanner.hint[0].getObjectName(cId);
				if (!tableFormatScanner.hint[0].isUniqueObjectName(cId)) {
					objName = tableFormatScanner.hint[0].getUniqueObjectName(cId);
				}
				String refObjName = tableFormatScanner.hint[0].getReferenceObjectName(cId);

				int rId = tableFormatScanner.hint[0].getReferenceObjectId(cId);
				if (rId > 0 && !tableFormatScanner.hint[0].isUniqueObjectName(rId)) {
					refObjName = tableFormatScanner.hint[0].getUniqueObjectName(rId);
				}

				// Without a hard measure or formula hint, or without a reference name, the measure
				// hangs directly under the measure root.
				if (refObjName.isEmpty() || !(tableFormatScanner.hint[0].isHardMeasureHint(cId)
						|| tableFormatScanner.hint[0].isHardFormulaHint(cId))) {
					refObjName = measureDimName;
				}
				measureRoot.add(objName, refObjName);

				// Measures are listed in dimension 0, each added only once.
				if (dimGenColumns != null && dimGenColumns.get(0) != null && !dimGenColumns.get(0).contains(cId)) {
					dimGenColumns.get(0).add(cId);
				}
			}
		}
	}

	public boolean isTimeDimension(int dimId) {
		if (dimId > 0) {
			for (int cId : dimGenColumns.get(dimId)) {
				if (tableFormatScanner.hint[0].isHardTimeHint(cId)) {
					return true;
				}
			}
		}
		return false;
	}

	// Time Dimension
	private void createDateDimension() throws Exception {
		// This needs a date dimension name, a date column, and either leaf names or scanned column
		// values.
		if (dateDimString != null && !dateDimString.isEmpty() && dateColumnId > 0
				&& (columnsValues != null || dateDimensionLeaves != null)) {
			ArrayList<String> names;

			if (dateDimensionLeaves != null) {
				names = dateDimensionLeaves;
			} else {
				names = new ArrayList<String>(columnsValues[dateColumnId].keySet());
			}

			if (dateFormatString == null || dateFormatString.isEmpty()) {
				if (tableFormatScanner != null && tableFormatScanner.saxExcelAnalysis != null) {
					dateFormatString = tableFormatScanner.saxExcelAnalysis.getDateFormatString();
				}
			}
			if (dateFormatString == null || dateFormatString.isEmpty()) {
				Set<String> nameSet = new HashSet<String>(names);
				dateFormatString = SaxExcelAnalysis.searchForValidDateFormatString(nameSet);
			}

			boolean expandAndFillDate = true;

			ArrayList<String[]> namesArrays;
			// expandAndFillDate is always true, so the flat sorted list is used only when no date
			// format could be found.
			if (expandAndFillDate && dateFormatString != null && !dateFormatString.isEmpty()) {
				namesArrays = expamdAndFillDateList(names);
			} else {
				Collections.sort(names);
				namesArrays = new ArrayList<String[]>();
				for (String name : names) {
					String[] aName = new String[1];
					aName[0] = name;
					namesArrays.add(aName);
				}
			}
			String timeDimensionName = getDimensionName(getDimensionId(dateColumnId));
			if (timeDimensionName.isEmpty()) {
				timeDimensionName = tableFormatScanner.hint[0].getObjectName(dateColumnId);
			}
			dateDimension = new MemberTree(timeDimensionName);

			String parent;
			for (String[] aName : namesArrays) {
				parent = timeDimensionName;
				// Each array is a path: element 0 hangs under the dimension name, and each later
				// element hangs under the one before it.
				for (int i = 0; i < aName.length; i++) {
					dateDimension.add(aName[i], parent);
					parent = aName[i];
				}
			}

			timeHierrarchy = TimeExpandOperations.dateHierarchyTree(
					tableFormatScanner.hint[dateColumnId].getName(), dateColumnId);
		}
	}
}
