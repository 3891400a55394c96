package oracle.schema.analysis.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import oracle.schema.analysis.charDistribution.AnalyzeColumnCharDistribution;
import oracle.schema.analysis.charDistribution.AnalyzeColumnCharDistributionDateTime;
import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.ReaderCell;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.util.ArrayOperations;
import oracle.schema.analysis.util.CircularArrayQueue;
import oracle.schema.analysis.util.ExcelTypesParsing;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.NumberParser;
import oracle.schema.analysis.util.TimeOps;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

/**
 * Use ColumnAnalysis of a row to find one column values per each value in other
 * column. It could be that more than one value exists for specific value in
 * other column (one to many relationship)
 *
 */
@SuppressWarnings("unchecked")
public class SaxExcelAnalysis {

	private static AnalysisLogger LOG = AnalysisLogger.createLogger(SaxExcelAnalysis.class);

	private long firstValidRowNum = 0;
	private long lastValidRowNumber = 0x0fffff; // Keep it big but reasonable
	private int reportWidth = 0;
	private int lastValidColumn = 0;
	private int firstValidColumn = 0;
	private ReaderRow headerRow = null;

	private ReaderRow firstDataRow = null;
	private int countCombinations = 0;
	private boolean skipCombination[][];

	private ArrayList<String> colText = new ArrayList<String>();
	private ArrayList<String> headerText = new ArrayList<String>();
	private long currentRowNum;

	// Static Field Levels
	private static HashMap<String, Integer> errorMessage;
	private ColumnType columnType[];
	private int reportFirstColumn;
	private HashMap<Integer, Integer> badRows;
	private ArrayList<UnstructCellRangeAddress> mergedRegions;
	// All Column name/values and counts of each value, value is the place in
	// list.
	private HashMap<String, Integer> columnsValues[];
	// Occurrence count of each column value, indexed by its ordinal number
	private int columnsValuesCounts[][];
	private int[] ordinalNumbers;

	private boolean analyzeWhileReading;
	private long lastRowNumPrepared;
	private long lastRowNumCollected;

	private long lastRowNumProcessed;

	private boolean requiresAnotherPass;

	private String reportSizeWarning;
	private int mergedCellsInRow[];
	private int mergedCellsInRowStartRow;
	/**
	 * Memory level of the correlation analysis: 0 normal, 1 and 2 after memory trips, 3 or more
	 * blocks new pairings.
	 */
	private int countCombinationsOptimized = 0;
	private Runtime runtime = Runtime.getRuntime();
	private long lastEntryTime = -1;
	private long skippedRows;
	private int widthMergeCount[];
	private final int MAX_COMBINATIONS = 90000000;
	private long startTimeMS = 0;
	private long maxAnalysisTimeMS = 90 * 1000;
	private boolean analysisTimeExceeded = false;
	private boolean analysisAborted = false;

	public boolean isFastAnalysis() {
		return fastAnalysis;
	}

	public void setProcessHeadOnly(boolean processHeadOnly) {
		this.fastAnalysis = processHeadOnly;
	}

	public boolean isAnalysisAborted() {
		return analysisAborted;
	}

	public void setAnalysisAborted(boolean memoryLimitExceeded) {
		this.analysisAborted = memoryLimitExceeded;

		// Level 3 blocks further pairings and lets forceActivateSkipAllCombinationsIfNeeded
		// release them.
		countCombinationsOptimized = 3;
	}

	// Free memory thresholds (MB) used by the memory optimization of the
	// correlation analysis.
	private final long minimalMemoryTripMB = 100;
	private final long minimalMemoryAfterGCMB = 110;

	private boolean fastAnalysis = false;
	private boolean skipCombinationTransposed[][];
	public boolean o2m[][]; // true if a value in column X maps to more than one
							// value in column Y
	private boolean o2mTransposed[][]; // same relationship collected for the
										// reversed column pair

	public void setO2mTransposed(boolean[][] o2mTransposed) {
		this.o2mTransposed = o2mTransposed;
	}

	private boolean oracleDB;

	public AtomicBoolean analysisHeadDone = new AtomicBoolean(false);
	public AtomicBoolean analysisTailDone = new AtomicBoolean(false);

	public int[] o2o;

	// Value mapping between column pairs, per column
	public ColumnAnalysis column[];

	public class ColumnAnalysis {

		public ColumnAnalysis(int size) {
			this.col = new int[size][2];
		}

		// Per other column: ordinal value of this column mapped to the ordinal
		// value of the other column
		public int col[][];
	}

	public boolean emptyCells[]; // Column has null or empty cells
	public long nulCount[];
	public long intCount[]; // Integers counts per column
	public long floatCount[]; // Float counts per column
	public long dateCount[]; // Date counts per column
	public long hashCount[]; // Hash counts per column (when value starts with #
								// and it is known error)
	public long booleanCount[];
	public double totalColumnSum[];
	public long totalColumnCount[];
	public boolean errCol[]; // Columns with cells of unknown cell type
	public long errCount[]; // Count of cells of unknown cell type
	public boolean recurring[];
	public int recurringCount[];

	public String dateFormatString;
	public int dateColumnId;
	// Attributes per column. Array index will match the column index.
	private ColumnDataAttribute cda[];// Each element corresponds to a column,
										// with metadata about contents

	public SaxExcelAnalysis(boolean analyzeWhileReading, boolean isDB) {
		this.firstValidRowNum = 0;
		this.lastValidRowNumber = 0x0fffff;
		this.reportWidth = 0;
		this.lastValidColumn = 0;
		this.firstValidColumn = 0;
		this.headerRow = null;
		initErrorMessages();
		this.analyzeWhileReading = analyzeWhileReading;
		this.lastRowNumPrepared = 0;
		this.lastRowNumProcessed = 0;
		this.oracleDB = isDB;
	}

	/**
	 * The map is static and rebuilt by every instance; only its keys are used.
	 */
	private void initErrorMessages() {
		errorMessage = new HashMap<String, Integer>();
		errorMessage.put("#MI", 0);
		errorMessage.put("#MISSING", 0);
		errorMessage.put("#N/A", 0);
		errorMessage.put("#DIV/0!", 0);
		errorMessage.put("#NUM!", 0);
		errorMessage.put("#REF!", 0);
		errorMessage.put("#NAME?", 0);
		errorMessage.put("#NULL", 0);
	}

	/**
	 * allocates memory needed. Should be executed right after header row is
	 * found
	 * */
	private void allocateArrays(int nf) {
		this.intCount = new long[nf + 1];
		this.nulCount = new long[nf + 1];
		this.floatCount = new long[nf + 1];
		this.dateCount = new long[nf + 1];
		this.booleanCount = new long[nf + 1];
		this.errCount = new long[nf + 1]; // Unknown cell type
		this.hashCount = new long[nf + 1];
		this.errCol = new boolean[nf + 1];
		if (recurring == null)
			this.recurring = new boolean[nf + 1];
		this.recurringCount = new int[nf + 1];
		this.emptyCells = new boolean[nf + 1];
		this.totalColumnCount = new long[nf + 1];
		this.totalColumnSum = new double[nf + 1];

		colText.ensureCapacity(nf + 1);
		for (int i = 0; i < nf + 1; i++) {
			colText.add("");
		}
	}

	private void initColumnAnalysis(int nf) {
		this.skipCombination = new boolean[nf + 1][nf + 1];
		this.skipCombinationTransposed = new boolean[nf + 1][nf + 1];
		this.o2m = new boolean[nf + 1][nf + 1];
		this.o2mTransposed = new boolean[nf + 1][nf + 1];
		lastRowNumProcessed = 0;

		// Built once; later calls keep the collected values and only reset the one-to-many flags.
		if (columnsValues == null) {
			columnsValues = new HashMap[nf + 1]; // position 0 is not used
			columnsValuesCounts = new int[nf + 1][2]; // position 0 is not
														// used
			ordinalNumbers = new int[nf + 1];
			// Column value mapping is kept here only when PL/SQL is not used
			if (!GlobalEnv.getUsePLSQL()) {
				column = new ColumnAnalysis[nf + 1];
			}

			for (int i = 0; i < nf + 1; i++) {
				if (!GlobalEnv.getUsePLSQL()) {
					column[i] = new ColumnAnalysis(nf + 1);
				}
				if (columnsValues[i] == null) {
					columnsValues[i] = new HashMap<String, Integer>();
				}
			}
		}
		// The analysis time limit counts from the first call.
		if (startTimeMS == 0) {
			startTimeMS = System.currentTimeMillis();
		}
	}

	// Analyze head / files field names
	public void analyzeHead(CircularArrayQueue buffer, SaxExcelStatistics statistics) {
		// Width starts as the most common cell count; first and last column come from the rows of
		// that count.
		reportWidth = ArrayOperations.getIndexOfMax(statistics.getRowCellCountStatistics());
		lastValidColumn = (int) statistics.getRowCellLastStatistics()[reportWidth];
		firstValidColumn = (int) statistics.getRowCellFirstStatistics()[reportWidth];

		// Up to 2 passes
		for (int count = 0; headerRow == null && count < 2; count++) {

			ReaderRow row = buffer.peekStart();
			while (row != null) {
				int nf = row.getLastCellNum() - row.getFirstCellNum();
				// The first row at least as wide as the report and with more than one cell is
				// taken as header; it only holds if the next row has more than one field,
				// otherwise the scan continues from that row.
				if (nf >= reportWidth && nf > 1) {
					headerRow = row; // reset header row.
					// 1 / Copy data from Sax node row to list to be compatible
					// with row processing
					headerText.clear();
					for (int i = 0; i <= reportWidth; i++) {
						ReaderCell cell = row.getCell(i);
						headerText.add(cell == null ? "" : cell.toString());
					}

					row = buffer.peekNext();
					this.firstDataRow = row;
					if (row != null && row.getNumberOfFields() > 1) {
						reportWidth = nf; // store max number of columns
						firstValidRowNum = row.getRowNum(); // store staring row
															// number
						allocateArrays(headerRow.getNumberOfFields());
						initColumnAnalysis(headerRow.getNumberOfFields());
						break;
					}
				} else {
					row = buffer.peekNext();
				}
			} // while

			if (headerRow != null && headerRow.getNumberOfFields() > 1) {
				break;
			}
			// The second pass retries with the width from actual cell counts; a width under 2
			// gives up.
			reportWidth = ArrayOperations.getIndexOfMax(statistics.getRowCellActualCountStatistics());
			if (reportWidth < 2) {
				headerRow = null;
			}
		} // for

		if (headerRow != null && headerRow.getNumberOfFields() > 1) {
			// firstValidRowNum stays 0 when no following row qualified, so the arrays are set up
			// here from the header alone.
			if (firstValidRowNum == 0) {
				allocateArrays(headerRow.getNumberOfFields());
				initColumnAnalysis(headerRow.getNumberOfFields());
			}

			firstValidColumn = reportFirstColumn = headerRow.getFirstCellNum();
			analyzeRelationship(buffer);
		}
		analysisHeadDone.set(true);
	}

	// Analyze tail / files field names
	public void analyzeTail(CircularArrayQueue buffer, SaxExcelStatistics statistics,
			ArrayList<UnstructCellRangeAddress> mergedCells, int lastRowNumInFile) {
		// majorityWidth is measured from the first report column.
		int majorityWidth = ArrayOperations.getIndexOfMax(statistics.getRowCellCountStatistics()) - reportFirstColumn;
		// Find first valid row going from bottom (some file have odd data at
		// the bottom)
		ReaderRow row = buffer.peekEnd();
		if (row != null) {
			this.lastValidRowNumber = row.getRowNum();
		}

		if (mergedRegions == null && mergedCells != null && mergedCells.size() > 0) {
			mergedRegions = mergedCells;
		}
		if (mergedCells != null && mergedCells.size() > 0) {
			try {
				getMergedRegionsReport(buffer.size(), lastRowNumInFile);
			} catch (Exception e) {
				AnalysisLogger.logError(e.getMessage());
			}
		}

		while (row != null) {

			long rowNum = row.getRowNum();
			int numOfFields = row.getNumberOfFields();
			// mergedCellsInRow covers only the buffered rows from mergedCellsInRowStartRow; the
			// index is clamped to its ends.
			long index = rowNum - mergedCellsInRowStartRow;
			int numberOfRealCells = row.getNumberOfRealCells();

			if (mergedCellsInRow != null && areMergedCellsInRow) {
				if (index < 0) {
					index = 0;
				} else if (index >= mergedCellsInRow.length) {
					index = mergedCellsInRow.length - 1;
				}
				numOfFields = numOfFields + mergedCellsInRow[(int) index];
			}
			this.lastValidRowNumber = rowNum;

			// Scanning upward, the first row with enough fields (counting cells merged into it)
			// and real cells for at least a fifth of the width ends the data. Example: width 10
			// needs 2 real cells. For database sources this never matches and the last buffered
			// row is used below.
			if ((numOfFields >= reportWidth || numOfFields >= majorityWidth)
					&& (numberOfRealCells * 5 >= reportWidth || numberOfRealCells * 5 >= majorityWidth) && !oracleDB) {
				break;
			}

			row = buffer.peekPrev();
		}

		// If no row qualified, or only the header, the last buffered row ends the data.
		if (row == null || row == headerRow) {
			row = buffer.peekEnd();
			if (row != null)
				this.lastValidRowNumber = row.getRowNum();
		}

		// o2m to col transform.
		mergeO2MTransposedToO2M();
		analysisTailDone.set(true);

	}// analyzeTail

	/**
	 * In recurring columns blanks continue a merged cell, so "" is not kept as a distinct value.
	 */
	public void removeBlanksIfRecurring() {
		if (mergedRegions == null || mergedRegions.size() == 0 || recurring == null) {
			return;
		}
		for (int cId = 1; cId < reportWidth; cId++) {
			if (recurring[cId] && columnsValues[cId].containsKey("")) {
				columnsValues[cId].remove("");
			}
		}

	}

	/**
	 * Find dependency each column has in other column.
	 *
	 * @param buffer
	 */
	private void analyzeRelationship(CircularArrayQueue buffer) {

		ReaderRow row = buffer.peekStart();
		initColumnAnalysis(reportWidth);

		while (row != null) {
			if (analysisTimeExceeded) {
				break;
			}

			long rowNum = row.getRowNum();
			// Only rows between the header and the last valid row, not bad and accepted by
			// prepareRow, feed the relationship.
			if (rowNum > headerRow.getRowNum() && rowNum <= lastValidRowNumber && !isBadRow(rowNum)
					&& prepareRow(row, true)) {
				processRow(row);
			}
			row = buffer.peekNext();
			if (analysisAborted) {
				break;
			}
		}

		mergeO2MTransposedToO2M();

		if (analysisAborted) {
			forceActivateSkipAllCombinationsIfNeeded();
		}

	}// analyzeRelationship

	private void mergeO2MTransposedToO2M() {
		// Turns the reverse flags into the lower triangle: o2mTransposed[j][i] with j below i says
		// a value of column i maps to many values of column j, which is o2m[i][j]. Afterwards o2m
		// holds both directions for every pair.
		for (int i = 1; i <= reportWidth; i++) {
			for (int j = 1; j < i; j++) {
				o2m[i][j] = o2mTransposed[j][i];
			}
		}

	}

	/**
	 * @return the firstValidRowNum
	 */
	public long getFirstValidRow() {
		return firstValidRowNum;
	}

	/**
	 * @return the reportWidth
	 */
	public int getReportWidth() {
		return reportWidth;
	}

	/**
	 * @return the firstValidColumn
	 */
	public int getFirstValidColumn() {
		return firstValidColumn;
	}

	/**
	 * @return the headerRow ReaderRow
	 */
	public ReaderRow getHeaderRow() {
		return headerRow;
	}

	/**
	 * @return date format string, could be null
	 */
	public String getDateFormatString() {
		return dateFormatString;
	}

	public void setDateFormatString(String _dateFormatString) {
		dateFormatString = _dateFormatString;
	}

	/**
	 * @return date column id
	 */
	public int getDateColumnId() {
		return dateColumnId;
	}

	public void setDateColumnId(int _dateColumnId) {
		dateColumnId = _dateColumnId;
	}

	public void setColumnCountFromColumnValues() {
		// Reallocation resets every count; they are rebuilt below from the distinct values
		// weighted by their occurrence counts.
		allocateArrays(reportWidth);
		lastValidRowNumber = lastRowNumPrepared;

		for (int cId = 1; cId <= reportWidth; cId++) {
			// Check for date
			HashMap<String, Integer> columnValues = columnsValues[cId + firstValidColumn - 1];
			Set<String> keySet = columnValues.keySet();
			String dateFormatString = searchForValidDateFormatString(keySet);
			if (dateFormatString != null && dateFormatString != "") {
				// Use number of records found for other counts
				dateCount[cId] = lastValidRowNumber - firstValidRowNum + 1;

				// Store format string and column Id
				setDateFormatString(dateFormatString);
				setDateColumnId(cId);
			} else { // Check for boolean
				// At most two distinct values, all "true" or "false" in any letter case.
				if (keySet.size() < 3 && booleanValues(keySet)) {
					// get counts
					booleanCount[cId] = lastValidRowNumber - firstValidRowNum + 1;

				} else { // If not date or boolean then process other types
					for (Map.Entry<String, Integer> val : columnValues.entrySet()) {
						String v = val.getKey();
						int ordinalNum = getOrdinalNumber(v, cId);
						int count = columnsValuesCounts[cId][ordinalNum];

						switch (valueType(val.getKey())) {
						case FLOAT:
							floatCount[cId] += count;
							// Each distinct value adds its number times its count. Example: "2.5"
							// seen 4 times adds 10.0.
							totalColumnSum[cId] += NumberParser.parseDouble(v) * count;
							totalColumnCount[cId] += count;
							break;
						case INTEGER:
							intCount[cId] += count;
							totalColumnSum[cId] += NumberParser.parseDouble(v) * count;
							totalColumnCount[cId] += count;
							break;
						case TIME:
						case DATE:
							dateCount[cId] += count;
							break;
						case EMPTY:
							nulCount[cId] += count;
							break;
						case OUT_OF_RANGE:
							errCount[cId] += count;
							hashCount[cId] += count;
							break;
						default:
							break;
						}
					}
				}
			}
		}
	}

	/*
	 * Checks if all values in column are boolean
	 */
	private boolean booleanValues(Set<String> keySet) {
		for (String val : keySet) {
			if (!(val.equalsIgnoreCase("true") || val.equalsIgnoreCase("false"))) {
				return false;
			}
		}
		// An empty set does not count as boolean.
		return keySet.size() > 0;
	}

	/** Add here all types used in cell conversion from String ***/
	private ColumnType valueType(String val) {
		if (val == null || val.isEmpty() || isBIEmpty(val)) {
			return ColumnType.EMPTY;
		} else if (NumberParser.isNumeric(val)) {
			// Example: "0123" is TEXT, "12" and "12.0" are INTEGER, "12.5" is FLOAT.
			if (NumberParser.isLong(val)) {
				// Treat integer with zero start and longer than 1 as text and
				// not number
				if (val.startsWith("0") && val.length() > 1) {
					return ColumnType.TEXT;
				} else {
					return ColumnType.INTEGER;
				}
			} else if (val.endsWith(".0")) {
				return ColumnType.INTEGER;
			} else {
				return ColumnType.FLOAT;
			}
		} else if (val.charAt(0) == '#' && errorMessage.containsKey(val.toUpperCase())) {
			return ColumnType.OUT_OF_RANGE;
		} else {
			return ColumnType.TEXT;
		}
	}

	public void setHeaderRow(ReaderRow headerRow) {
		this.headerRow = headerRow;
	}

	/**
	 * Compute column type from statistical data.
	 *
	 * @return array of ColumnType
	 */
	public ColumnType[] setAndRetrieveColumnsType(CircularArrayQueue buffer) {
		columnType = new ColumnType[reportWidth + 1];
		// Null counts mean allocateArrays never ran, so every column is UNKNOWN.
		if (intCount == null) { // If count was not performed for performance
								// reason
			// return unknown type
			for (int cId = 1; cId <= reportWidth; cId++) {
				columnType[cId] = ColumnType.UNKNOWN;
			}
			return columnType;
		}

		if (lastRowNumPrepared < 1) {
			loadColumnValues(buffer);
		}
		if (lastRowNumCollected <= 0) {
			lastRowNumCollected = lastRowNumPrepared;
		}
		// Example: lastRowNumCollected 101, firstValidRowNum 2, 3 skipped rows and 0 bad rows give
		// 96.
		long numberOfValidRows = lastRowNumCollected - firstValidRowNum - skippedRows - this.badRowCount;

		setColumnCountFromColumnValues();

		for (int i = 1; i <= reportWidth; i++) {
			// A type applies when its count plus empty and error cells covers
			// all valid rows
			if (intCount[i] + floatCount[i] + (recurring[i] ? recurringCount[i] : nulCount[i]) + errCount[i]
					+ hashCount[i] >= numberOfValidRows) {
				// A single float makes the column FLOAT even when most values are integers.
				if (floatCount[i] > 0) {
					columnType[i] = ColumnType.FLOAT;
				} else if (intCount[i] > 0) {
					columnType[i] = ColumnType.INTEGER;
				} else {
					// No 1 count we either got entire column of hashes or
					// nulls.
					if (errCount[i] + hashCount[i] >= lastValidRowNumber) {
						columnType[i] = ColumnType.UNKNOWN;
					} else {
						columnType[i] = ColumnType.EMPTY;
					}
				}
			} else if (dateCount[i] + (recurring[i] ? recurringCount[i] : nulCount[i]) + errCount[i]
					+ hashCount[i] >= numberOfValidRows) {
				if (getDateFormatString() != null && !getDateFormatString().equals("")) {
					columnType[i] = ColumnType.DATE;
				} else {
					String dateFormatString = searchForValidDateFormatString(
							buffer.getColumnSet(i, firstValidRowNum, lastValidRowNumber));
					if (dateFormatString != null && !dateFormatString.equals("")) {
						columnType[i] = ColumnType.DATE;
						setDateFormatString(dateFormatString);
						setDateColumnId(i);
					} else {
						columnType[i] = ColumnType.TEXT;
					}
				}
			} else if (booleanCount[i] + (recurring[i] ? recurringCount[i] : nulCount[i]) + errCount[i]
					+ hashCount[i] >= numberOfValidRows) {
				columnType[i] = ColumnType.BOOLEAN;
			} else {
				// check if the column values parse as dates
				String tempDateFormatString = searchForValidDateFormatString(
						buffer.getColumnSet(i, firstValidRowNum, lastValidRowNumber));
				if (tempDateFormatString != null && tempDateFormatString != "") {
					columnType[i] = ColumnType.DATE;
					setDateFormatString(tempDateFormatString);
					setDateColumnId(i);
				} else {
					columnType[i] = ColumnType.TEXT;
				}
			}

		}

		return columnType;
	}

	/**
	 * Collects column values from the buffer when they were not gathered while
	 * reading.
	 */
	private void loadColumnValues(CircularArrayQueue buffer) {
		ReaderRow row = buffer.peekStart();
		int firstCol = firstValidColumn;
		int lastCol = firstValidColumn + reportWidth - 1;
		while (row != null) {
			long rowNum = row.getRowNum();
			if (rowNum > headerRow.getRowNum() && rowNum > lastRowNumCollected && !isBadRow(rowNum)) {
				lastRowNumCollected = rowNum;
				for (int i = firstCol; i <= lastCol; i++) {
					ReaderCell cell = row.getCell(i);
					String val;
					val = addToColText(i, cell);
					int ordinalNum = getOrdinalNumber(val, i);
					columnsValuesCounts[i][ordinalNum]++;

				}
			} // if going to next row after we found header row;
			row = buffer.peekNext();
		} // while
	}

	/**
	 * Returns the pattern of the first locale and style (FULL to SHORT) whose strict parser
	 * accepts every non-empty member with a year from 1900 to 2200, or "" when none does or there
	 * is no non-empty member. Cost grows with locales times 4 styles times members.
	 */
	public static String searchForValidDateFormatString(Set<String> columnMembers) {
		DateFormat df = null;
		// We assume there are no valid dates if no different members exits
		if (columnMembers == null || columnMembers.size() == 0
				|| (columnMembers.size() == 1 && columnMembers.contains(""))) {
			return "";
		}

		// Got counts now process different members for specific date formats.
		for (Locale locale : DateFormat.getAvailableLocales()) {
			for (int style = DateFormat.FULL; style <= DateFormat.SHORT; style++) {
				df = DateFormat.getDateInstance(style, locale);
				df.setLenient(false);
				try {
					for (String member : columnMembers) {
						if (member == null || member.isEmpty()) {
							continue;
						}
						Date d = df.parse(member);
						int y = d.getYear() + 1900;
						int day = d.getDate();
						if (y < 1900 || y > 2200 || day <= 0 || day > 31) {
							throw new ParseException("Invalid Date", 0);
						}
					}
				} catch (ParseException ex) {
					df = null;
					continue;
				}
				return ((SimpleDateFormat) df).toPattern();
			}
		}
		return "";
	}

	private final long maxPerformanceFailCount = 4;
	private long printTime = 0;
	private long startAnalasysTime = 0;
	private long performanceFailCount = 0;
	private long previousRowNumber = 0;
	private final long minimalRowsPerSecond = 100;
	private int badRowCount = 0;
	private boolean debug = true;

	public int getBadRowCount() {
		return this.badRowCount;
	}

	/***
	 * Copies text to columns and counts field names. Returns True if row
	 * processed. False means skipped due to memory size/performance.
	 * **/
	public boolean prepareRow(ReaderRow row, boolean keepValues) {

		// An aborted analysis still counts each row, so the caller sees it in getBadRowCount.
		if (analysisAborted) {
			badRowCount++;
			return false;
		}
		currentRowNum = row.getRowNum();

		int firstCol = firstValidColumn;
		int lastCol = firstValidColumn + reportWidth - 1;

		// Stop processing of files whose analysis takes too long.
		if (System.currentTimeMillis() - startTimeMS > maxAnalysisTimeMS && !debug) {
			if (analysisTimeExceeded) {
				AnalysisLogger.log(
						"Stopped analysis process since it exceeded max analysis time - return partial analysis");
				LOG.warn("Stopped analysis process since it exceeded max analysis time - return partial analysis");
				this.analysisTimeExceeded = true;
			}
			badRowCount++;
			return false;
		}

		if (!this.analyzeWhileReading) {
			// Just copy row string values.
			for (int i = firstCol; i <= lastCol; i++) {
				int cnt = 0;
				ReaderCell cell = row.getCell(i);
				addToColText(i, cell);
			}
		} else {
			// Rows at or above the header refresh colText but add no value counts.
			boolean skip = (row.getRowNum() <= headerRow.getRowNum());

			// Remember location of the first data row wider than the header
			if ((reportSizeWarning == null || reportSizeWarning.isEmpty())
					&& (this.analysisHeadDone.get() || reportWidth > 0) && !skip
					&& row.getNumberOfFields() > reportWidth && this.headerRow != null
					&& row.getNumberOfFields() > this.headerRow.getNumberOfFields()) {
				reportSizeWarning = getErrorLocation(row);
			}
			// Only rows past lastRowNumPrepared go through type counting, so a revisited row does
			// not add to the type counts again; the else branch only refreshes colText and value
			// counts.
			if (currentRowNum > lastRowNumPrepared && keepValues) {
				// Recurring columns keep the previous text for blank cells; clearing here keeps
				// header text from being repeated into the first data rows.
				if (currentRowNum == firstValidRowNum) {
					// reset column texts at the first data row
					for (int cId = 0; cId < colText.size(); cId++) {
						colText.set(cId, "");
					}
				}

				for (int i = firstCol; i <= lastCol; i++) {
					int cnt = 0;
					ReaderCell cell = row.getCell(i);
					String val = checkMemberTypeAndAddToColText(i, cell);
					// Null marks a value over 1024 characters; the remaining columns of this row
					// keep their previous text.
					if (val == null) { // very big member value
						break;
					}
					// After more than maxPerformanceFailCount slow periods values are no longer
					// counted, to bound memory; colText is still updated for processRow.
					if (skip || !keepValues || performanceFailCount > maxPerformanceFailCount) {
						continue;
					}
					int ordinalNum = getOrdinalNumber(val, i);
					columnsValuesCounts[i][ordinalNum]++;
				} // for over columns
				lastRowNumPrepared = currentRowNum;
			} else {
				if (!skip && keepValues && lastRowNumCollected < currentRowNum) {
					lastRowNumCollected = currentRowNum;
				}
				for (int i = firstCol; i <= lastCol; i++) {
					ReaderCell cell = row.getCell(i);

					String val = addToColText(i, cell);
					if (skip || !keepValues || performanceFailCount > maxPerformanceFailCount) {
						continue;
					}
					int ordinalNum = getOrdinalNumber(val, i);
					columnsValuesCounts[i][ordinalNum]++;
				}
			}
		}
		long curTime = System.currentTimeMillis();

		// Throughput is sampled every 10 s; the first sample only starts the clock.
		if (curTime > printTime + 1000 * 10) {
			if (printTime == 0) {
				startAnalasysTime = curTime;
			} else {
				long diffTime = curTime - printTime;
				long secondsCount = diffTime / 1000;
				long rowsDiff = currentRowNum - previousRowNumber;
				// diffTime is at least 10 s here, so secondsCount is at least 10 and never zero.
				// Example: 500 rows in 10 s is 50 rows/s, below minimalRowsPerSecond of 100.
				if (diffTime >= 10 * 1000 && rowsDiff / secondsCount < this.minimalRowsPerSecond && !debug) {
					AnalysisLogger.log("Processing row " + currentRowNum + " is too slow (usualy memory size issue)");
					if (performanceFailCount == maxPerformanceFailCount) {
						AnalysisLogger.log("Optimize blocked member collection due to memory issues");
						LOG.warn("Optimize blocked member collection due to memory issues");
					}
					performanceFailCount++;
					if (performanceFailCount > maxPerformanceFailCount) {
						forceActivateSkipAllCombinationsIfNeeded();
					}
				} else {
					// Every 64th row, more than 256K distinct values across all columns counts as
					// a failure; when the count was already past maxPerformanceFailCount the
					// analysis is aborted.
					if (currentRowNum % 64 == 0 && getOrdinalNumberSize() > 256 * 1024) {
						if (performanceFailCount++ > maxPerformanceFailCount) {
							analysisAborted = true;
						}
					}
					AnalysisLogger.log("Processing row " + currentRowNum);
				}

			}

			printTime = curTime;
			previousRowNumber = currentRowNum;
		}

		// From maxPerformanceFailCount * 2 failures (8) on, every row is reported as not processed
		// and counted as bad.
		boolean retVal = performanceFailCount < (maxPerformanceFailCount * 2);
		if (!retVal) {
			this.badRowCount++;
		}
		return retVal;

	}

	private String getErrorLocation(ReaderRow row) {
		String errorLocartion = ExcelTypesParsing.columnNumberToExcelString(row.getLastCellNum()) + row.getRowNum();
		return errorLocartion;
	}

	private boolean ignoreEmpty = true;
	private long currentRow;
	private boolean areMergedCellsInRow;
	private Calendar maxDate;
	private Calendar minDate;
	private ArrayList<String> allHeaderText;

	/**
	 * Updates the one-to-many relationship of each column pair with the values
	 * of the row.
	 */
	public void processRow(ReaderRow row) {
		if (GlobalEnv.usePLSQL4O2M) {
			// For PLSQL4O2M the db calculates the O2M matrix
			return;
		}
		// Rows already processed, rows before the first data row, and all rows after blocking,
		// abort or time-out are ignored.
		if (row.getRowNum() <= lastRowNumProcessed
				|| skipCombination == null || analysisTimeExceeded || analysisAborted
				|| row.getRowNum() < this.firstValidRowNum) {
			return;
		}

		long st = 0L;
		row.getRowNum();
		int[] colArray = new int[reportWidth + 1];
		String[] colTextArr = new String[reportWidth + 1];
		for (int i = 1; i <= reportWidth; i++) {
			colTextArr[i] = colText.get(i);
			colArray[i] = getOrdinalNumber(colTextArr[i], i);
		}
		st = System.nanoTime();
		int repWid = reportWidth;
		for (int i = 1; i <= repWid; i++) {
			String namei = colTextArr[i];
			int coli = colArray[i];
			if (namei.length() > 1024) {
				AnalysisLogger.log("Size of member coli (" + namei.length() + ") larger than 1024 in col(" + i + ")");
			}
			// With ignoreEmpty this only leaves out ordinal 0, which getOrdinalNumber returns only
			// for column 0; empty text gets an ordinal of its own and takes part in the pairing.
			if (!ignoreEmpty || coli != 0) {
				boolean[] skipCombinationRow = skipCombination[i];
				boolean[] o2mRow = o2m[i];
				boolean[] skipCombinationCol = skipCombinationTransposed[i];
				boolean[] o2mCol = o2mTransposed[i];
				ColumnAnalysis columnRow = column[i];

				for (int j = i + 1; j <= repWid; j++) {
					String namej = colTextArr[j];
					int colj = colArray[j];
					if (namej.length() > 1024) {
						AnalysisLogger.log("Size of member colj (" + namej.length() + ") larger than 1024 in col(" + j
								+ ")");
					}
					if (!ignoreEmpty || colj != 0) {

						if (!skipCombinationRow[j] && !o2mRow[j]) {
							// col[j][coli] holds the ordinal of column j first seen together with
							// this value of column i; 0 means no pairing yet. A second, different
							// ordinal proves one value of i maps to many values of j, so the pair
							// is flagged and its array dropped to free memory; later rows skip the
							// pair through o2mRow.
							int res = columnRow.col[j][coli];
							if (res > 0) {
								if (res != colj) {
									// Value of column i maps to another value
									// of column j
									o2m[i][j] = true;
									columnRow.col[j] = null;
								}
							} else {
								// Once countCombinationsOptimized is above 2 no new pairings are
								// stored, but pairings already known are still checked for
								// conflicts.
								if (countCombinationsOptimized <= 2) {
									countCombinations++;
									columnRow.col[j][coli] = colj;
								}
							}
						}
						// The reverse direction (a value of j to values of i) is kept in column[j]
						// and flagged in o2mTransposed[i][j], so each row only needs to visit
						// pairs with i below j.
						if (!skipCombinationCol[j] && !o2mCol[j]) {
							int res = column[j].col[i][colj];
							if (res > 0) {
								if (res != coli) {
									// Value of column j maps to another value
									// of column i
									o2mTransposed[i][j] = true;
									column[j].col[i] = null;
								}
							} else {
								if (countCombinationsOptimized <= 2) {
									countCombinations++;
									column[j].col[i][colj] = coli;
								}
							}
						}
					} // if(!ignoreEmpty || colj != 0) { // Ignore empty(s)
				} // for
			} // if(!ignoreEmpty || coli != 0) { // Ignore empty(s)
		} // for

		st = System.nanoTime() - st;

		currentRow = row.getRowNum();
		// The memory check runs every 64 rows to keep its cost off the per-row path.
		if (currentRow % 64 == 0) {
			activateSkipCombinationsIfNeeded();
		}

	}

	/**
	 * Because same text can appear in multiple columns we store column number
	 * and return ordinal number for the column text value starting from 1..2..3
	 *
	 * @param name
	 * @param colId
	 * @return
	 */
	private int getOrdinalNumber(String name, int colId) {
		if (colId == 0) {
			return 0;
		}
		if (name == null) {
			name = "";
		}
		Integer ordinalNum = columnsValues[colId].get(name);
		// Ordinals are handed out per column from 1 upward, so 0 never stands for a stored value
		// and an unset slot in a mapping array reads as "not seen yet".
		if (ordinalNum == null || ordinalNum <= 0) { // not found yet
			ordinalNum = ++ordinalNumbers[colId]; // Get ordinal number and
													// increment
			columnsValues[colId].put(name, ordinalNum);
			// Resize count array as needed
			while (columnsValuesCounts[colId] != null && (ordinalNumbers[colId] >= columnsValuesCounts[colId].length)) {
				columnsValuesCounts[colId] = arrayResize(columnsValuesCounts[colId]);
			}
			int x = ordinalNum;

			// On PlSql side we maintain in the O2M table - not per each column
			// Grow mapping arrays when the ordinal number reaches a power of two
			if (!GlobalEnv.getUsePLSQL() && column != null && ((x & (x - 1)) == 0)) {
				for (int cIdX = 1; cIdX < column.length; cIdX++) {
					while (column[colId].col[cIdX] != null
							&& ordinalNumbers[colId] + 1 >= column[colId].col[cIdX].length) {
						column[colId].col[cIdX] = arrayResize(column[colId].col[cIdX]);
					}
				}
			}
		}

		return ordinalNum;
	}

	public long getOrdinalNumberSize() {
		if (ordinalNumbers == null) {
			return 0L;
		}
		long size = 0;
		for (int cnt : ordinalNumbers) {
			size += cnt;
		}
		return size;
	}

	/**
	 * Used for count arrays which are doubling in size as needed.
	 *
	 * @param src
	 * @return
	 */
	private int[] arrayResize(int[] src) {
		int copySize = src.length;
		int[] dst = new int[copySize * 2];
		System.arraycopy(src, 0, dst, 0, copySize);
		return dst;
	}

	/**
	 * Doubles the size of an object array.
	 *
	 * @return
	 */
	private Object[] arrayResize(Object[] src) {
		int copySize = src.length;
		Object[] dst = new Object[copySize * 2];
		System.arraycopy(src, 0, dst, 0, copySize);
		return dst;
	}

	/**
	 * Return count of MB which can allocated without exception.
	 *
	 * @return
	 */
	private int getAvailableMemory() {

		Runtime runtime = Runtime.getRuntime();
		long totalMemory = runtime.totalMemory();
		long freeMemory = runtime.freeMemory();
		long maxMemory = runtime.maxMemory();
		long usedMemory = totalMemory - freeMemory;
		// Example: max 4096 MB, total 2048 MB and free 512 MB leave 4096 - 1536 = 2560 MB.
		long availableMemory = maxMemory - usedMemory;

		return (int) (availableMemory / (1024 * 1024));
	}

	/**
	 * Releases all pairing data only when collection is already blocked (level above 2);
	 * processRow returns early once skipCombination is null, so the o2m flags found so far are
	 * kept.
	 */
	private void forceActivateSkipAllCombinationsIfNeeded() {
		if (countCombinationsOptimized <= 2) {
			return;
		}
		skipCombination = null;
		column = null;
	}

	/**
	 * use only if correlation analysis enabled
	 */
	private void activateSkipCombinationsIfNeeded() {
		boolean released = false;

		long nr = currentRow - firstValidRowNum;
		long prevEntryTime = this.lastEntryTime;
		int nf = reportWidth;

		if (countCombinationsOptimized > 2) {
			return;
		}

		long freeMemoryMB = runtime.freeMemory() / (1024 * 1024);
		long maxMemoryMB = runtime.maxMemory() / (1024 * 1024);
		long totalMemoryMB = runtime.totalMemory() / (1024 * 1024);

		// After the first trip, another attempt is made only once combinations pass
		// MAX_COMBINATIONS or free memory falls to the trip level again.
		if (countCombinationsOptimized == 1 && countCombinations < MAX_COMBINATIONS && freeMemoryMB > minimalMemoryTripMB) {
			// Only retry after too many combinations created
			return;
		}

		this.lastEntryTime = System.nanoTime();

		// Release combinations when too many were collected or free memory is
		// low
		if (countCombinations > MAX_COMBINATIONS
				|| (countCombinations > 300000 && freeMemoryMB <= minimalMemoryAfterGCMB)
				|| freeMemoryMB <= minimalMemoryTripMB) {

			AnalysisLogger.log("Opt: countCombinations= " + countCombinations + ", countCombinationsOptimized= "
					+ countCombinationsOptimized);
			AnalysisLogger.log("Opt: freeMemory= " + freeMemoryMB + "MB, totalMemory= " + totalMemoryMB + "MB"
					+ ", maxMemory= " + maxMemoryMB + "MB");

			for (int i = 1; i <= nf; i++) {
				for (int j = 1; j <= nf; j++) {
					if (!skipCombination[i][j] || !skipCombinationTransposed[j][i]) {
						// Drop pairs with a column of float values only
						if (floatCount[i] >= nr || floatCount[j] >= nr) {
							skipCombination[i][j] = true;
							skipCombinationTransposed[j][i] = true;
							column[i].col[j] = null;
							released = true;
						}
					}
				}
			}
			System.gc(); // Memory requirements are too high
			Thread.yield();

			freeMemoryMB = runtime.freeMemory() / (1024 * 1024);
			totalMemoryMB = runtime.totalMemory() / (1024 * 1024);
			// Still short of memory after GC: step the level up.
			if (freeMemoryMB <= minimalMemoryAfterGCMB
					|| ((totalMemoryMB > maxMemoryMB * 8 / 10) && freeMemoryMB < 200)) {
				countCombinationsOptimized++;
			}

			AnalysisLogger.log("Opt: countCombinations= " + countCombinations + ", countCombinationsOptimized= "
					+ countCombinationsOptimized);
			AnalysisLogger.log("Opt: freeMemory= " + freeMemoryMB + "MB, totalMemory= " + totalMemoryMB + "MB"
					+ ", maxMemory= " + maxMemoryMB + "MB");

			AnalysisLogger.log("Opt: Time from last optimize [ms]= " + (lastEntryTime - prevEntryTime) / 1000000);

			// If nothing could be released after an earlier trip, collection is blocked by jumping
			// to level 3, which makes this method return at once on later calls.
			if (countCombinations > MAX_COMBINATIONS || (countCombinationsOptimized > 0 && !released)) {
				countCombinationsOptimized = 3;
				AnalysisLogger.log("Optimize blocked correlation analysis due to memory issues");
				LOG.warn("Optimize blocked correlation analysis due to memory issues");
			}
		}
	}

	private String checkMemberTypeAndAddToColText(int cellIndex, ReaderCell cell) {
		String val = "";
		System.nanoTime();
		String vl;
		if (cell != null && cell.getCellType() != ReaderCell.ERCellType.BLANK && (vl = cell.toString()) != null
				&& !vl.isEmpty() && !vl.equals(" ")) {
			// Long values are only cut off for non-database sources.
			if (vl.length() > 1024 && !oracleDB) {
				return null; // Signal we need to process differently large
								// cells
			}
			if (cell.getCellType() == ReaderCell.ERCellType.NUMERIC) {
				val = cell.getValue().trim();
				if (!cell.isCellDateFormatted()) {
					if (cell.isInteger()) {
						val = cell.getCleanNumericDisplayValue();
						// Integers with a leading zero other than "0" itself, such as "007", stay
						// out of intCount, the same way valueType treats them as text.
						if (val.equals("0") || val.equals("0.0") || !val.startsWith("0")) {
							intCount[cellIndex]++;
						}
					} else {
						floatCount[cellIndex]++;
					}
				} else {
					dateCount[cellIndex]++;
				}
				colText.set(cellIndex, cell.getValue().trim());
			} else if (cell.getCellType() == ReaderCell.ERCellType.BOOLEAN) {
				val = cell.getValue().trim();
				if (val != null && !val.equals("")) {
					colText.set(cellIndex, val);
					if ((val.charAt(0) == '#') && errorMessage.containsKey(val.toUpperCase())) {
						hashCount[cellIndex]++;
					}
				}
				booleanCount[cellIndex]++;
			} else { // Assuming string type here.
				val = cell.getValue().trim();
				if (NumberParser.isNumeric(val)) {
					String tmp = cell.getCleanNumericDisplayValue();
					// Calculate updated statistics for column.
					try {
						totalColumnSum[cellIndex] += NumberParser.parseDouble(val);
						totalColumnCount[cellIndex]++;

					} catch (Exception e) {
					}

					// A numeric string with a leading zero: "0.5" fails Integer.parseInt and
					// counts as float, while "0123" parses and adds to neither count.
					if (!tmp.equals("0") && !tmp.equals("0.0") && tmp.startsWith("0")) {
						try {
							Integer.parseInt(tmp);
							if (!tmp.startsWith("0")) {
								intCount[cellIndex]++;
							}
						} catch (NumberFormatException nfe) {
							floatCount[cellIndex]++;
						}
					} else {
						intCount[cellIndex]++;
						totalColumnCount[cellIndex]++;
					}
				}

				// "," and "__NOT_APPLICABLE__" count as empty cells.
				if (isBIEmpty(val)) { // interpret , ( Business
										// intelligence export
										// nulled value) as empty
					val = "";
					colText.set(cellIndex, val);
				} else if (val != null && !val.equals("")) {
					colText.set(cellIndex, val);
					if ((val.charAt(0) == '#') && errorMessage.containsKey(val.toUpperCase())) {
						hashCount[cellIndex]++;
					}
				}

				// Cell types other than STRING arrive here as text; the first one per column is
				// logged, all are counted in errCount.
				if (cell.getCellType() != ReaderCell.ERCellType.STRING) {
					if (!errCol[cellIndex]) {
						AnalysisLogger.log("Unsupported cell type [" + cell.getCellType() + "] at " + "cell ["
								+ currentRowNum + ":" + cell.getColumnIndex() + "]");
						errCol[cellIndex] = true;
					}
					errCount[cellIndex]++;
				}
			}
		} else { // Blank cells?
			// In a recurring column a blank cell continues a vertical merge: colText keeps the
			// value above and the blank counts in recurringCount instead of nulCount.
			if (cellIndex <= reportWidth) {
				if (!recurring[cellIndex]) {
					emptyCells[cellIndex] = true;
					nulCount[cellIndex]++;
					colText.set(cellIndex, "".intern());
				} else {
					recurringCount[cellIndex]++;
				}

			}
		}

		return colText.get(cellIndex);
	}

	private String addToColText(int cellIndex, ReaderCell cell) {
		String val = "";
		String tmp;
		if (cell != null && cell.getCellType() != ReaderCell.ERCellType.BLANK && (tmp = cell.toString()) != null
				&& !tmp.isEmpty() && !tmp.equals(" ")) {

			if (cell.getCellType() == ReaderCell.ERCellType.NUMERIC) {
				val = cell.getValue().trim();

				if (!cell.isCellDateFormatted()) {
					if (cell.isInteger()) {
						val = cell.getCleanNumericDisplayValue();

					}
				}

				colText.set(cellIndex, cell.getValue().trim());

			} else if (cell.getCellType() == ReaderCell.ERCellType.BOOLEAN) {
				val = cell.getValue();
				if (val != null && !val.equals("")) {
					colText.set(cellIndex, val.trim());
				}
			} else { // Assuming string type here.
				val = cell.getValue();

				if (isBIEmpty(val.trim())) { // interpret , ( Business
												// intelligence export
												// nulled value) as empty
					val = "";
					colText.set(cellIndex, val.trim());
				} else if (val != null && !val.equals("") && val.length() < 1024) {

					colText.set(cellIndex, val.trim());
				}

				if (cell.getCellType() != ReaderCell.ERCellType.STRING) {
					if (!errCol[cellIndex]) {
						AnalysisLogger.log("Unsupported cell type [" + cell.getCellType() + "] at " + "cell ["
								+ currentRowNum + ":" + cell.getColumnIndex() + "]");
						errCol[cellIndex] = true;
					}
				}
			}
		} else { // Blank cells?
			if (cellIndex <= reportWidth) {
				if (!recurring[cellIndex]) {
					colText.set(cellIndex, "".intern());
				}
			}
		}

		return colText.get(cellIndex);
	}

	private void setMergedRegionsColumns() {
		if (recurring == null) {
			recurring = new boolean[reportWidth + 1];
		}

		int mergedRegionsCount = 0;
		if (mergedRegions != null) {
			mergedRegionsCount = mergedRegions.size();
		}
		if (mergedRegionsCount > 0 && mergedRegions != null) {
			for (int i = 0; i < mergedRegions.size(); i++) {
				UnstructCellRangeAddress mCells = mergedRegions.get(i);
				// Set columns with cells merged over several rows as recurring
				int startColumn = mCells.getFirstColumn();
				int firstRowNum = mCells.getFirstRow();

				int mergeHight = mCells.getLastRow() - firstRowNum;
				// A merge over more than one row flags index startColumn + 1 as recurring: blanks
				// below it repeat the merged value.
				if (mergeHight > 0 && (startColumn + 1 < recurring.length)) {
					recurring[startColumn + 1] = true;
				}
				// Recurring flags change how blanks are counted, so the rows have to be processed
				// again.
				requiresAnotherPass = true;
			}

		} else {
			for (int i = 1; i <= reportWidth; i++) {
				recurring[i] = (mergedRegionsCount > 0);
			}
		}
	}

	public boolean isRequiresAnotherPass() {
		return requiresAnotherPass;
	}

	/**
	 * Marks rows with cells merged over several columns as bad rows and counts
	 * per column how often it was merged.
	 *
	 * Returns Int array of Width Cell that use the merge feature when
	 * encountered in the same row as values.
	 * 
	 * @throws Exception
	 *
	 */
	private int[] getMergedRegionsReport(int bufferSize, int lastRowNumInFile) throws Exception {
		HashMap<Integer, Integer> badRowsTemp = new HashMap<Integer, Integer>();
		if (badRows == null) {
			badRows = new HashMap<Integer, Integer>();
		}

		this.widthMergeCount = new int[reportWidth + 1];
		skippedRows = 0;
		if (mergedRegions != null && mergedRegions.size() != 0) {
			boolean[] ignoreColumn = setIgnoreColumns();
			this.mergedCellsInRow = new int[bufferSize + 1];
			// The window counts back from the last row of the file. Example: last row 5000 and
			// 1000 buffered rows start it at 4000; it never starts below 0.
			this.mergedCellsInRowStartRow = lastRowNumInFile - bufferSize;
			if (mergedCellsInRowStartRow < 0) {
				mergedCellsInRowStartRow = 0;
			}
			for (int i = 0; i < mergedRegions.size(); i++) {
				UnstructCellRangeAddress mCells = mergedRegions.get(i);
				int startColumn = mCells.getFirstColumn();
				// Ignore columns merged in the header row
				if (startColumn < ignoreColumn.length && !ignoreColumn[startColumn]) {
					int mergeWidth = mCells.getLastColumn() - startColumn;
					int firstRowNum = mCells.getFirstRow();
					int lastRowNum = mCells.getLastRow();
					if (mergeWidth > 0 && lastRowNum == firstRowNum) {
						// Treat all merged rows as empty only if merge is over
						// more then one column
						if (firstRowNum >= this.firstValidRowNum) {
							// A merge over the full width within the last 15 rows ends the data
							// above it and marks the rows from it down as bad. Example:
							// lastValidRowNumber 500 gives rowCount 501, so a merge at row 490
							// sets it to 489.
							if (mergeWidth == (reportWidth - 1)) {
								// Merge over the whole width within the last
								// 15 rows ends the data
								long rowCount = this.lastValidRowNumber + 1;
								if (firstRowNum > rowCount - 15) {
									this.lastValidRowNumber = firstRowNum - 1;
									for (int rId = firstRowNum; rId <= rowCount; rId++) {
										badRows.put(rId, startColumn);
									}
								}
							}

							// Number of times each column was merged
							int range = startColumn - reportFirstColumn + 1 + mergeWidth;
							// Merges reaching past the right edge are shortened so counting stays
							// inside widthMergeCount.
							if (widthMergeCount.length <= range) {
								mergeWidth = mergeWidth - (range - widthMergeCount.length);
							}
							for (int cId = startColumn - reportFirstColumn + 1; mergeWidth-- >= 0
									&& cId < widthMergeCount.length; cId++) {
								widthMergeCount[cId]++;
							}

							// Merge over few columns - mark as bad
							badRows.put(firstRowNum, startColumn);
							requiresAnotherPass = true;
							if (firstRowNum < this.lastValidRowNumber && firstRowNum > this.headerRow.getRowNum()) {
								skippedRows++;
							}
						}
					} else if (lastRowNum >= this.mergedCellsInRowStartRow) {

						if (firstRowNum < this.mergedCellsInRowStartRow) {
							firstRowNum = this.mergedCellsInRowStartRow;
						}
						for (int rowNum = firstRowNum; rowNum <= lastRowNum; rowNum++) {
							this.mergedCellsInRow[rowNum - this.mergedCellsInRowStartRow]++;
							this.areMergedCellsInRow = true;
						}

					}
				}
			}

			// Calculate minimal value for top used columns
			long rowCount = this.lastValidRowNumber;
			int mincId = 0;
			// Subtracting the smallest count leaves only columns merged more often than the rest;
			// columns merged in more than half the rows are cleared and no longer mark rows as
			// bad.
			for (int cId = 1; cId < reportWidth; cId++) {
				if (widthMergeCount[mincId] > widthMergeCount[cId]) {
					mincId = cId;
				}
			}
			int mincnt = widthMergeCount[mincId];
			for (int cId = 0; cId < reportWidth; cId++) {
				// Adjust merge count
				widthMergeCount[cId] -= mincnt;

				// Columns merged in more than half of the rows are not counted
				if (widthMergeCount[cId] > rowCount / 2) {
					widthMergeCount[cId] = 0;
				}
			}
			setMergedRegionsColumns();

			// Keep only the bad rows that still apply
			if (badRows != null && badRows.keySet() != null && badRows.keySet().size() > 0) {
				Set<Integer> tmp = badRows.keySet();
				for (int rId : tmp) {
					if (badRows.containsKey(rId)) {
						int cId = badRows.get(rId);
						int mId = cId - reportFirstColumn + 1;
						if ((mId >= 0 && mId < widthMergeCount.length && widthMergeCount[mId] > 0) || rId < this.firstValidRowNum
								|| rId > this.lastValidRowNumber) {
							badRowsTemp.put(rId, cId);
						}

					}
				}
			}

			badRows = badRowsTemp;
			return widthMergeCount;
		}
		return null;
	}

	private boolean[] setIgnoreColumns() {

		long headerRowNum = this.headerRow.getRowNum();

		boolean[] ignoreColumn = new boolean[reportWidth + 1];
		for (int i = 0; i < mergedRegions.size(); i++) {
			UnstructCellRangeAddress mCells = mergedRegions.get(i);
			int firstRowNum = mCells.getFirstRow();
			if (firstRowNum == headerRowNum) {
				int startColumn = mCells.getFirstColumn();
				int mergeWidth = mCells.getLastColumn() - startColumn;
				if (mergeWidth == 0) {
					AnalysisLogger.log("Internal issue with header and merge cells");
				}
				ignoreColumn[startColumn] = true;
				AnalysisLogger.log("Ignore Column " + startColumn);
			}
		}
		return ignoreColumn;
	}

	/**
	 * Bussiness Intelligence export may use syntax ,(coma) in place of empty
	 * field.
	 *
	 * @param val
	 * @return
	 */
	private boolean isBIEmpty(String val) {
		return val.equals(",") || val.equals("__NOT_APPLICABLE__");
	}

	/**
	 * Return true if rowNum in badrow list and width of merge bigger than 0
	 * @param rowNum
	 * @return
	 */
	private boolean isBadRow(long rowNum) {
		// Until getMergedRegionsReport has run no row is bad.
		if (badRows != null && widthMergeCount != null) {
			// bad rows are keyed by Integer row numbers
			Integer rowKey = (int) rowNum;
			if (badRows.containsKey(rowKey)) {
				int colId = badRows.get(rowKey) - reportFirstColumn + 1;
				if (colId >= 0 && colId < widthMergeCount.length && widthMergeCount[colId] > 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return the lastValidRowNum
	 */
	public long getLastValidRowNumber() {
		return lastValidRowNumber;
	}

	public int getLastValidColumn() {
		return lastValidColumn;
	}

	public HashMap<String, Integer>[] getColumnsValues() {
		return columnsValues;
	}

	public void setColumnsValues(HashMap<String, Integer>[] columnsValues) {
		this.columnsValues = columnsValues;
	}

	/**
	 * @return the badRows
	 */
	public HashMap<Integer, Integer> getBadRows() {
		return badRows;
	}

	public String getReportSizeWarning() {
		return reportSizeWarning;
	}

	public long getSkippedRows() {
		return skippedRows;
	}

	public boolean getAnalysisTimeExceeded() {
		return analysisTimeExceeded;
	}

	/**
	 * Merge Regions, what was found in 1 part of bulk analysis
	 * @param mergedRegions2
	 */
	public void setMergeRegions(ArrayList<UnstructCellRangeAddress> mergedRegions2) {
		this.mergedRegions = mergedRegions2;
	}

	public ArrayList<UnstructCellRangeAddress> getMergeRegions() {
		return this.mergedRegions;
	}

	public ReaderRow getFirstDataRow() {
		return firstDataRow;
	}

	/**
	 * Sets the date column and format, then finds the date range of the
	 * column.
	 * @param _dateColumnId
	 * @param dFormatString
	 */
	public void findDateRangeIfNeeded(int _dateColumnId, String dFormatString) {
		dateFormatString = dFormatString;
		dateColumnId = _dateColumnId;
		findDateRangeIfNeeded();
	}

	/**
	 * Finds minimal and maximal date of the date column and adjusts them to
	 * the period hinted by the column header.
	 */
	public void findDateRangeIfNeeded() {

		// Runs only for a date column within the header and a non-empty format.
		if (dateColumnId > 0 && dateColumnId < headerText.size()) {
			if (dateFormatString == null || dateFormatString.isEmpty()) {
				return;
			}
			DateFormat df = new SimpleDateFormat(dateFormatString);
			Calendar d;
			String hint = headerText.get(dateColumnId);
			// The period hint starts at the first "[" after position 0. Example: "Sales [Q]" gives
			// "[Q]"; a header without one is passed whole.
			if (hint.indexOf("[") > 0) {
				hint = hint.substring(hint.indexOf("["));
			}
			minDate = null;
			maxDate = null;
			ArrayList<String> names = new ArrayList<String>(columnsValues[dateColumnId].keySet());
			// Values are sorted as text, which need not match date order, so min and max are
			// tracked separately; timeStep is the smallest positive gap between neighbours in that
			// order.
			Collections.sort(names);

			Calendar lastd = null;
			long timeStep = -1;
			for (String v : names) {
				try {
					d = Calendar.getInstance();
					d.setTime(df.parse(v));
					if (maxDate == null) {
						minDate = d;
						maxDate = d;
					} else if (d.after(maxDate)) {
						maxDate = d;
					} else if(d.before(minDate)) {
						minDate = d;
					}
					if (d != null && lastd != null) {
						// smallest positive step between sorted dates
						long ts = d.getTimeInMillis() - lastd.getTimeInMillis();
						if (ts > 0 && timeStep == -1) {
							timeStep = ts;
						}
						if (ts > 0 && ts < timeStep) {
							timeStep = ts;
						}
					}
					lastd = d;

				} catch (ParseException e) {
					// skip anything not date
					continue;
				}

			}

			long timeRange = TimeOps.getMinimalTimeRangeRequired(hint);
			TimeOps.modifyLastAndFirstDatesOfPeriod(timeRange, timeStep, minDate, maxDate);
		}
	}

	/**
	 * Find out semantic type for each column found in the Sax Excel analysis
	 * for this file.
	 * 
	 * @return ColumnDataAttribute[] with all ColumnDataAttributes filled in
	 */
	public ColumnDataAttribute[] findSemanticTypesInCda(String tableName) {
		if (!GlobalEnv.isUseGlossary()) {
			return null;
		}

		// Sized like columnsValues, index 0 unused; entries built earlier are kept.
		if (cda == null) {
			cda = new ColumnDataAttribute[columnsValues.length];
		}

		// make sure headerText is set
		if (headerRow != null)
			if ((headerText == null)
					|| (headerText.size() < (headerRow.getNumberOfFields() + headerRow.getFirstCellNum()))) {
				headerText = headerRow.getTextList();
			}

		for (int cId = 1; cId < columnsValues.length; cId++) {
			if (cda[cId] == null) { // Skip fields we already have processed
				cda[cId] = new ColumnDataAttribute(tableName, headerText.get(cId),
						dBcolumnType != null ? dBcolumnType[cId] : "UNKNOWN", columnsValues[cId],
						columnsValuesCounts[cId], cId);
			}
			checkDateTimeSemanticType(cId);
			checkBestSemanticTypeMatch(cId);
		}

		return cda;
	}

	public ArrayList<String> getAllHeaderText() {
		return allHeaderText;
	}

	public void setAllHeaderText(ArrayList<String> allHeaderText) {
		this.allHeaderText = allHeaderText;
	}

	private void checkBestSemanticTypeMatch(int cId) {
		cda[cId].getCharDistr();
	}

	private void checkDateTimeSemanticType(int cId) {
		AnalyzeColumnCharDistributionDateTime cdtd = new AnalyzeColumnCharDistributionDateTime(cda[cId]);
		StringBuilder tdf = cdtd.getTimeDateFormat();
		if (tdf != null && tdf.length() > 0) {
			if (cdtd.verifyTimeFormat(tdf, columnsValues[cId])) {
				cda[cId].setCDDF(tdf);
			} else if (tdf.toString().toUpperCase().contains("Q")
					&& cda[cId].getValsWithQtrs() > cda[cId].getValCnt() * .9) {
				cda[cId].setCDDF(tdf);
			}
			System.out.println("column " + cId + " tdf=" + tdf + ", " + cda.toString());
		}
	}

	public String toString(boolean[][] o2m) {
		String res = "";
		// Header text if the row match
		ArrayList<String> ht = headerText;
		if (ht.size() < o2m.length) {
			ht = allHeaderText;
		}
		for (int i = 0; i < o2m.length; i++) {
			res += "\t" + (i);
		}
		res += "\n";
		int rId = 0;
		for (boolean[] o2mRow : o2m) {
			int v, cId = -1;
			for (boolean vb : o2mRow) {
				v = vb ? 1 : 0;
				cId++;
				if (cId == 0 && ht != null && ht.size() > cId) {
					res += rId + ") " + ht.get(rId);
				} else {
					// A one-to-many pair prints blank and any other pair "0".
					res += "\t" + (v == 0 ? "0" : " ");
				}
			}
			res += "\n";
			rId++;
		}
		return res;
	}

	public AnalyzeColumnCharDistribution getCharacterDistribution(int colId) {
		return cda[colId].getCharDistr();
	}

	/**
	 * Return Column data attribute for the col id
	 * @param colId
	 * @return
	 */
	public ColumnDataAttribute getColumnDatatAttribute(int colId) {
		return cda[colId];
	}

	public ColumnDataAttribute[] getColumnDatatAttribute() {
		return cda;
	}

	/**
	 * @return the maxDate
	 */
	public Calendar getMaxDate() {
		return maxDate;
	}

	/**
	 * @return the minDate
	 */
	public Calendar getMinDate() {
		return minDate;
	}

	private String dBcolumnType[];

	/**
	 * @param dBcolumnType
	 */
	public void setDBColumnType(String[] dBcolumnType) {
		this.dBcolumnType = dBcolumnType;

	}

}
