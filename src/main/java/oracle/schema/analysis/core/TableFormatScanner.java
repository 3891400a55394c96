/*
 * Classifies the columns of a table read through a UnifiedReader (spreadsheet, CSV, Essbase or
 * JDBC source) by counting value kinds per column, and tracks merged regions, rows to skip, header
 * names and header hints. A load pass (loadExcel or loadHeaderRowAreAllHardHints) fills a circular
 * row buffer and hands rows to a SaxExcelAnalysis for head, tail and row analysis. It then calls
 * initRead to allocate the per-column arrays, initCounts to copy the analysis counters, and
 * setHeader/setHeaderText and the hint setup to build names and hints. setAndRetrieveColumnsType
 * later turns the counters into one ColumnType per column. Per-column arrays are indexed 1..nf
 * with slot 0 left as a placeholder, and nf, nr, the counters, columnsValues and colType are the
 * state those steps share.
 */
package oracle.schema.analysis.core;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.readers.ReaderCell;
import oracle.schema.analysis.readers.ReaderRow;
import oracle.schema.analysis.readers.ReaderType;
import oracle.schema.analysis.readers.UnifiedReader;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.util.ArrayOperations;
import oracle.schema.analysis.util.CircularArrayQueue;
import oracle.schema.analysis.util.GlobalEnv;
import oracle.schema.analysis.util.UnstructCellRangeAddress;

public class TableFormatScanner {
    private static AnalysisLogger LOG = AnalysisLogger.createLogger(TableFormatScanner.class);

    /**
     * Counted per accepted row in loadExcel and then recomputed from the analysis' last valid row;
     * loadHeaderRowAreAllHardHints instead presets it to a ceiling and subtracts nrh.
     */
    public long nr = 0; // number of records in CSV
    /**
     * One past the header row's row number; loadExcel adds one more for the xlsx, xls and
     * smart-xlsx readers.
     */
    public long nrh;
    public int nf = 0; // # fields in table (as read)
    /**
     * First cell number of the header row; a sheet column c maps to column id c - columnOffset +
     * 1, so with offset 2 sheet column 2 is id 1.
     */
    private int columnOffset = 0;
    private ArrayList<String> colText = new ArrayList<String>();

    // few counters per column
    private long[] intCount;       // count how many times it was of an inetegr form (not to use strtol)
    private long[] booleanCount;   // count how many times it was of boolean form
    private long[] nulCount;       // count #NULL! or empty columns
    private long[] floatCount;     // count how many times it was of a float form (not to use strtod)
    private long[] dateCount;      // count how many times it was of a date form (according to the format in dateformat)
    private long[] errCount;       // count how many times it was of an error type (i.e. #NULL, #DIV0, etc.)
    private long[] hashCount;      // count how many times the value was a hash value.

    /**
     * When a column is marked recurring, this count replaces nulCount in the type rules of
     * setAndRetrieveColumnsType.
     */
    private int[] recurringCount;  // count how many times it was repeated if larger then 2 probably it is hierechial structure

    /**
     * Zero or less means no merged regions are considered; getMergedRegionsReport then returns
     * null.
     */
    private int mergedRegionsCount = 0;
    private ArrayList<UnstructCellRangeAddress> mergedRegions;

    /**
     * One ColumnAnalysis per column id; its col[j] arrays relate this column to column j and are
     * set to null once the pair is skipped to save memory.
     */
    private ColumnAnalysis[] column; // internal representation

    /**
     * Allocated with nf + 1 slots by setHeader.
     */
    public Boolean[] duplicateName;  // set true if the column name already exists
    private boolean[] recurring;
    public boolean[][] o2m;  // o2m[i][j] = if i is parent of j
    public int[] o2o;
    /**
     * Marked in both directions [i][j] and [j][i] by freeCombinations once a column pair's arrays
     * are released.
     */
    private boolean[][] skipCombination;  // Optimization flag (used for memory post optimization) 
    public boolean[] errCol; // error bit index by columns - indicates the column check is done and results are no valid
    public boolean[] emptyCells; // indicates the column contain blank cells
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm");
    /**
     * Per column, maps each distinct cell value to its ordinal (from 1); the key set feeds date
     * detection and the map size serves as the distinct-value count.
     */
    public HashMap<String, Integer>[] columnsValues;
    public int[][] columnsValuesCounts; 
    /**
     * Last ordinal handed out per column by getOrdinalNumber; reset to zeros by initCounts.
     */
    private int[] ordinalNumbers;
    /**
     * Static, so every instance shares it and each constructor replaces it with a fresh map
     * holding the eight error tokens, all mapped to 0.
     */
    private static HashMap<String, Integer> errorMessage; // used errors that counter as numbers getting to set to error column

    public UnifiedReader excelReader = null;

    private ArrayList<String> headerText;

    public HeaderHint[] hint; // hints for columns (the first entry is reserved for the fact table)

    private ReaderRow peekedRow = null;
    private int[] widthMergeCount;
    /**
     * Maps a row number to the first sheet column of the merged range that flagged it; rows loaded
     * by setBadRowListFromString map to 0.
     */
    private HashMap<Integer, Integer> badRows;
    private int badRowCount = 0;
    /**
     * Row just above a full-width merge near the end of the sheet; isBadRow checks this row for a
     * grand-total cell and isBIReport reports whether it was ever set.
     */
    private int lastGoodRow;

    public String headerPrefix = "";
    private String dateFormatString;
    private int dateColumnId;

    private ColumnType[] colType;
    private EssbaseColumnType[] eColType;
    private boolean[] measureSumDuplicate;  // list of duplicated measures from which there is an aggregate sum column
    private long[] totalColumnCount;
    private double[] totalColumnSum;

    long excelRowCount = 0;
    private int countCombinations; // number of combinationis being evaluated
    /**
     * Optimization level: 0 none, 1 and 2 after memory stayed low, 3 or more means all
     * combinations are skipped and activateSkipCombinationsIfNeeded returns at once.
     */
    private int countCombinationsOptimized = 0; // indicates if to use optimized version
    private Runtime runtime = Runtime.getRuntime();
    private long lastEntryTime = -1;
    final long minimalMemoryTripMB = 100L; // force optimization if there are less then 100MB available (prevent the heap from getting used - > slow down)
    final long minimalMemoryAfterGCMB = 130L; // Under those bounds it is assumed that we need to optimize

    public SaxExcelAnalysis saxExcelAnalysis;
    SaxExcelAnalysis saxExcelHeadAnalysis;
    SaxExcelStatistics saxExcelStatistics;

    final int BUFFER_ROWS_DEFAULT = 5003;
    /**
     * Holds up to 5003 rows read ahead of processing, so the head and tail analyses can look at
     * rows before they are counted.
     */
    CircularArrayQueue buffer = new CircularArrayQueue(BUFFER_ROWS_DEFAULT);
    private boolean fastAnalysis = true;

    /**
     * Set fast analysis  
     * @param fastAnalysis
     */
    public void setFastAnalysis(boolean fastAnalysis) {
        this.fastAnalysis = fastAnalysis;
    }

    private boolean allHardHints = false;
    /**
     * activateSkipCombinationsIfNeeded also uses a thirtieth of this, 300000, as the count above
     * which low memory alone triggers freeing.
     */
    final int MAX_COMBINATIONS = 9000000; // Maximum count that is hinging to getting some optimization
    // The constructors to initialize the scanner with reader for the excel file being scanned  
    // maay also accept essbase or jdbc reader
    public TableFormatScanner(UnifiedReader excelReader, int excelRowCount, ArrayList<UnstructCellRangeAddress> mergedRegions) throws Exception {
        // Rebuilds the shared static error map before anything else reads it.
        initErrorMessages();
        this.excelReader = excelReader;
        this.excelRowCount = excelRowCount;
        // Only the three spreadsheet reader types load merged regions here; for the others
        // mergedRegionsCount keeps its default of 0.
        if (excelReader.getReaderType() == ReaderType.READER_SMART_XLSX ||
            excelReader.getReaderType() == ReaderType.READER_XLSX ||
            excelReader.getReaderType() == ReaderType.READER_XLS) {
            // A caller-supplied list wins over the reader's own list, and its size becomes the
            // count.
            if (mergedRegions == null) {
                this.mergedRegions = excelReader.getMergedRegions();
                mergedRegionsCount = excelReader.getNumMergedRegions();
            } else {
                this.mergedRegions = mergedRegions;
                mergedRegionsCount = mergedRegions.size();
            }
        }
        if (mergedRegionsCount <= 0) mergedRegions = null;
        this.setMergedRegionsCount(mergedRegionsCount);
    }

    /**
     * Takes merged regions and the header field count straight from the reader; any failure is
     * logged, leaving nf at 0 and mergedRegions as it was.
     */
    public TableFormatScanner(UnifiedReader excelReader) {
        initErrorMessages();
        this.excelReader = excelReader;
        if (this.excelReader != null) {
            try {
                mergedRegions = this.excelReader.getMergedRegions();
                if (this.excelReader.getHeaderRow() != null)
                    nf = this.excelReader.getHeaderRow().getNumberOfFields();
            } catch (Exception e) {
                AnalysisLogger.logError(e.getMessage());
            }
        }
    }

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

    public int getMergedRegionsCount() {
        return mergedRegionsCount;
    }

    /**
     * Rebuilds recurring with nf + 1 slots, so flags set earlier are lost. With a region list,
     * only the first column of each region is marked; for example, a region starting at sheet
     * column 3 with columnOffset 1 marks id 3, and ids outside 1..nf are ignored. Without a list,
     * either every column is marked (positive count) or none is.
     */
    public void setMergedRegionsColumns() {
        recurring = new boolean[nf + 1];
        if (mergedRegionsCount > 0 && mergedRegions != null) {
            for (int i = 0; i < mergedRegions.size(); i++) {
                int cId = mergedRegions.get(i).getFirstColumn() -
                    columnOffset + 1;
                if (cId > 0 && cId <= nf)
                    recurring[cId] = true;
            }
        } else {
            for (int i = 1; i <= nf; i++)
                recurring[i] = (mergedRegionsCount > 0);
        }
    }

    /**
     * Counts, per column id, how many horizontal merges cover it, and records each such merge's
     * first row in badRows. Counts are then normalised: the smallest count is subtracted from all,
     * and any column still covered in more than half the rows is reset to 0. Returns null when
     * there are no regions, but badRows has already been reset to an empty map.
     */
    public int[] getMergedRegionsReport() throws Exception {
        // The local array below has the same name as the field; initRead stores the result with
        // setWidthMergeCount.
        badRows = new HashMap<Integer, Integer>();
        int[] widthMergeCount = new int[nf + 1];
        if (mergedRegionsCount == 0 || mergedRegions == null) return null;
        for (int i = 0; i < mergedRegions.size(); i++) {
            UnstructCellRangeAddress mCells = mergedRegions.get(i);
            int startColumn = mCells.getFirstColumn();
            int mergeWidth = mCells.getLastColumn() - startColumn;
            int rowNum = mCells.getFirstRow();
            // Single-column merges (width 0) are ignored entirely.
            if (mergeWidth > 0) {
                // A merge spanning all nf columns that starts within the last 15 rows makes every
                // row from it to the end bad, and the row above it becomes lastGoodRow.
                if (mergeWidth == nf - 1) { // if this is the case may be a wrong merged range is issued.
                    long rowCount = excelRowCount;
                    if (rowCount <= 0)
                        rowCount = excelReader.getNumberOfRowsInCurrentSheet();
                    if (rowNum > rowCount - 15) {
                        lastGoodRow = rowNum - 1;
                        for (int rId = rowNum; rId <= rowCount; rId++)
                            badRows.put(rId, startColumn);
                    }
                }
                // range is one past the last column id covered. If it would run past the array,
                // the width is cut by the overflow, and the cId bound in the loop guards the rest.
                int range = startColumn - columnOffset + 1 + mergeWidth;
                if (widthMergeCount.length <= range)
                    mergeWidth -= (range - widthMergeCount.length);
                // The post-decrement test runs the body mergeWidth + 1 times; for example, first
                // column 1, last column 3 and offset 1 give width 2 and increment ids 1, 2 and 3.
                for (int cId = startColumn - columnOffset + 1; mergeWidth-- >= 0 && cId < widthMergeCount.length; cId++)
                    widthMergeCount[cId]++;
                badRows.put(rowNum, startColumn);
            }
        }
        long rowCount = excelRowCount;
        int mincId = 1;
        // Finds the id with the fewest covers, starting from id 1; ties keep the earlier id.
        for (int cId = 1; cId <= nf; cId++)
            if (widthMergeCount[mincId] > widthMergeCount[cId])
                mincId = cId;
        int mincnt = widthMergeCount[mincId];
        for (int cId = 1; cId <= nf; cId++) {
            widthMergeCount[cId] -= mincnt;
            // Uses excelRowCount without the reader fallback, so when it is 0 every column left
            // with a positive count is reset.
            if (widthMergeCount[cId] > rowCount / 2)
                widthMergeCount[cId] = 0;
        }
        return widthMergeCount;
    }

    public void setMergedRegionsCount(int mergedRegionsCount) {
        this.mergedRegionsCount = mergedRegionsCount;
    }

    /**
     * Per-column matrix whose row j belongs to the pairing with column j. The constructor gives
     * size + 1 rows of two ints; those rows are later replaced by the analysis' arrays or grown in
     * getOrdinalNumber.
     */
    public class ColumnAnalysis {
        private int[][] col; // keeps track of previous occurance of the value and how many times it occured

        private ColumnAnalysis(int size) {
            col = new int[size + 1][2];
        }
    }

    /**
     * Needs initRead, hint setup and the counters in place. numberOfValidRows is nr minus the
     * analysis' skipped rows and badRowCount, subtracted only when nr exceeds the skipped rows.
     * For each column, the "filler" count (recurringCount for recurring columns, otherwise
     * nulCount) plus errCount and hashCount is added to each kind's count. The kinds are tried in
     * the order numeric, date, boolean, then a date-format search, and a kind is taken when its
     * sum reaches the valid row count. Also resets measureSumDuplicate and eColType, and stores
     * the result in colType.
     */
    public ColumnType[] setAndRetrieveColumnsType() {
        ColumnType[] columnTypes = new ColumnType[nf + 1];
        // Fresh all-false array, replacing any flags from a previous classification.
        setMeasureSumDuplicate(new boolean[nf + 1]); // clear any previous settings
        setEssbaseColType(new EssbaseColumnType[nf + 1]);
        
        setColumnsValuesFromSaxExcelAnalysis();

        long numberOfValidRows = nr;
        if (saxExcelAnalysis != null && nr > saxExcelAnalysis.getSkippedRows())
            numberOfValidRows -= (saxExcelAnalysis.getSkippedRows() + badRowCount);
        
        ReaderType type = excelReader.getReaderType();

        // Essbase and JDBC sources need one fewer row to qualify.
        if (type == ReaderType.READER_ESSBASE || type == ReaderType.READER_JDBC) numberOfValidRows -= 1l; // take care of white space
        boolean acceptTextDate = GlobalEnv.getBoolean("acceptTextDate");
        for (int i = 1; i <= nf; i++) {
            // A recurring hint on hint[0] forces the flag, so recurringCount instead of nulCount
            // is counted as filler for this column.
            if (hint[0].isRecurring(i)) recurring[i] = true; // consider relaxing that in a future implementation
            // Example: with 100 valid rows, 90 integers, 10 empty cells and no floats, the sum
            // reaches 100 and the column becomes INTEGER; a single float would make it FLOAT
            // instead.
            if (intCount[i] + floatCount[i] + (recurring[i] ? recurringCount[i] : nulCount[i]) +
                errCount[i] + hashCount[i]>= numberOfValidRows) {
                    if (floatCount[i] > 0)
                        columnTypes[i] = ColumnType.FLOAT;
                    else if (intCount[i] > 0)
                        columnTypes[i] = ColumnType.INTEGER;
                    else if (errCount[i] + hashCount[i] >= numberOfValidRows)
                        columnTypes[i] = ColumnType.UNKNOWN;
                        else
                    columnTypes[i] = ColumnType.EMPTY;
            } else if (dateCount[i] + (recurring[i] ? recurringCount[i] : nulCount[i]) + errCount[i] + hashCount[i] >=
                numberOfValidRows) {
                    // A date format already known from the analysis is taken as enough; otherwise
                    // a format must parse every distinct value.
                    if (getDateFormatString() != null && !getDateFormatString().equals(""))
                        columnTypes[i] = ColumnType.DATE;
                        else {
                           String dateFormatString = searchForValidDateFormatString(columnsValues[i].keySet());
                           // A found format is used only if the database reports a DATE/TIMESTAMP
                           // type for the column or the acceptTextDate setting is on. The last
                           // such column wins the shared dateFormatString and dateColumnId.
                           if (dateFormatString != null && !dateFormatString.equals("") &&
                               ((isDBColTimeDate(i) ||       // must check true date
                               acceptTextDate))) {                           // accept date as text is a switch
                              columnTypes[i] = ColumnType.DATE;
                              setDateFormatString(dateFormatString);
                              setDateColumnId(i);
                        } else
                        columnTypes[i] = ColumnType.TEXT;
                    }
            } else if (booleanCount[i] + (recurring[i] ? recurringCount[i] : nulCount[i]) + errCount[i] + hashCount[i] >=
                numberOfValidRows) {
                columnTypes[i] = ColumnType.BOOLEAN;
            } else {
                // Even a column that fails every count rule may still become DATE when all of its
                // distinct values parse under one format.
                String tempDateFormatString = searchForValidDateFormatString(columnsValues[i].keySet());
                if (tempDateFormatString != null && tempDateFormatString != "" &&
                    ((isDBColTimeDate(i)) ||       // must check true date
                    GlobalEnv.getBoolean("acceptTextDate"))) {                           // accept date as text is a switch
                    columnTypes[i] = ColumnType.DATE;
                    setDateFormatString(tempDateFormatString);
                    setDateColumnId(i);
                } else
                    columnTypes[i] = ColumnType.TEXT;
            }
        }
        this.colType = columnTypes;
        return columnTypes;
    }

    /**
     * Copies the analysis' value maps only when none are set yet, so maps from initCounts are
     * kept.
     */
    private void setColumnsValuesFromSaxExcelAnalysis() {
        if (saxExcelAnalysis == null || columnsValues != null) return;
        columnsValues = saxExcelAnalysis.getColumnsValues();
    }

    /**
     * Returns the 1-based ordinal of a cell value in column i, or 0 for null or empty text. A new
     * value gets the next ordinal: "A" gets 1, "B" gets 2, and "A" again returns 1. An entry that
     * is missing or not positive counts as new. Once the ordinal reaches the length of col[0], the
     * count array and the pair arrays are doubled by arrayResize.
     */
    private int getOrdinalNumber(String name, int i) {
        if (name == null || name.equals("")) return 0;
        Integer ordinalNum = columnsValues[i].get(name);
        if (ordinalNum == null || ordinalNum <= 0) { // unintialized or not set
            ordinalNum = ++ordinalNumbers[i];
            columnsValues[i].put(name, ordinalNum);
            if (ordinalNumbers[i] >= column[i].col[0].length) {
                columnsValuesCounts[i] = arrayResize(columnsValuesCounts[i]);
                for (int j = 0; j < column.length; j++)
                    if (column[i].col[j] != null)
                        if (ordinalNumbers[i] - 1 >= column[i].col[j].length)
                            column[i].col[j] = arrayResize(column[i].col[j]);
            }
        }
        return ordinalNum;
    }

    /**
     * Returns a copy twice as long with the old values at the front; a zero-length array stays at
     * length 0.
     */
    private int[] arrayResize(int[] src) {
        int copySize = src.length;
        int[] dst = new int[copySize * 2];
        System.arraycopy(src, 0, dst, 0, copySize);
        return dst;
    }

    /**
     * Tries every available locale and the four DateFormat styles 0..3 (FULL to SHORT) with strict
     * parsing. It returns the pattern of the first style under which every member parses and the
     * year check passes, or "" when none does or the set is null or empty. Any member that fails
     * to parse throws ParseException and moves on to the next style, so locale order decides which
     * of several matching patterns is returned.
     */
    private static String searchForValidDateFormatString(Set<String> columnMembers) {
        DateFormat df = null;
        if (columnMembers == null || columnMembers.size() == 0)
            return "";
        for (Locale locale : DateFormat.getAvailableLocales()) {
            for (int style = 0; style <= 3; style++) {
                df = DateFormat.getDateInstance(style, locale);
                df.setLenient(false);
                try {
                    int y = 0;
                    int day = 0;
                    for (String member : columnMembers) {
                        Date d = df.parse(member);
                        // Date.getYear counts from 1900, so adding 1900 gives the calendar year.
                        y = d.getYear() + 1900;
                        if (y < 1800 || y > 2200) break;
                        day = d.getDate();
                        if (day <= 0 || day > 31) break;
                    }

                    // A break on an out-of-range year leaves y outside 1800..2200, and this check
                    // then rejects the format.
                    if (y < 1800 || y > 2200) {
                        df = null;
                        continue;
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

    /**
     * Recurring columns never count as having empty cells. With nr 200 and 50 empty cells, this
     * 25% test and the 10% test below hold, but the over-50% test does not.
     */
    public boolean isLargeAmountOfEmptyCells(int columnId) {
        return (!recurring[columnId] && nulCount[columnId] >= nr * 0.25);
    }

    public boolean isSmallAmountOfEmptyCells(int columnId) {
        return (!recurring[columnId] && nulCount[columnId] >= nr * 0.1);
    }

    public boolean areMostCellsEmpty(int columnId) {
        return (!recurring[columnId] && nulCount[columnId] > nr * 0.5);
    }

    public long getNulCount(int columnId) {
        // Returns 0 before the counters are allocated.
        return nulCount == null ? 0 : nulCount[columnId];
    }

    // for performance issue 
    long maxPerformanceFailCount = 2;
    long printTime = 0;
    long startAnalasysTime = 0;
    long performanceFailCount = 0;
    int previousRowNumber = 0;
    // performance showld be no more than 100 line / second
    final long minimalRowsPerSecond = 100L;

    private boolean isBIEmpty(String val) {
        // Matches "," or "__NOT_APPLICABLE__", ignoring case.
        return val.equalsIgnoreCase(",") || val.equalsIgnoreCase("__NOT_APPLICABLE__");
    }

    boolean ignoreEmpty = true;

    /**
     * Returns false unless o2m marks one as parent of many. It returns true when the parent has
     * more than two distinct values, or exactly two and the child is a DATE column. Otherwise it
     * counts how often each parent ordinal appears in column[many].col[one] and returns false when
     * any parent value's ordinal appears exactly once. Example: ordinals X→1, Y→2 and array
     * [0,1,1,2] give counts [1,2,1]; Y occurs once, so the result is false. In PL/SQL mode or with
     * a null array all counts stay 0, so the result is true.
     */
    public boolean isDefinitO2M(int one, int many) {
        if (!o2m[one][many])
            return false;
        // return false if there is more then one instance per column
        // We will not allow more then two columns to be marked as date
        // This happens when there is more then one column containing date and is mistakenly interpreted as surrogate
        if (columnsValues[one].size() > 2 || (columnsValues[one].size() == 2 && colType[many] == ColumnType.DATE))
            return true; // seems we just got more values then can be represented as bits
        int[] counts = new int[columnsValues[one].size() + 1];
        if (!GlobalEnv.getUsePLSQL() && column[many].col[one] != null)
            for (int key : column[many].col[one])
                counts[key]++;
                
        for (Integer integer : columnsValues[one].values()) {
            int key = integer;
            if (key >= counts.length)
                return true;
            else if (counts[key] == 1)
                return false;
        }
        return true;
    }

    /**
     * Set the column names.
     * @param row the header row
     * @return ArrayList of header items
     */
    public ArrayList<String> setHeader(ReaderRow row) {
        ArrayList<String> headerText = new ArrayList<String>();
        duplicateName = new Boolean[nf + 1];
        colText.clear();
        headerText.clear();

        int columnNum;

        colText.add("");
        // keep an arbitrary first element so header index starts from 1,
        // exactly as the column index
        headerText.add("");
        this.setColumnOffset(row.getFirstCellNum());
        for (columnNum = 1; columnNum <= row.getLastCellNum() -
            row.getFirstCellNum(); columnNum++) {
            colText.add("");

            // if the number of field is larger and equal to the number of header instances
            // name the new field as Column xxx
            ReaderCell cell = row.cells[columnNum + columnOffset - 1];

            String columnHeader = "";
            HashMap<String, Object> properties = new HashMap<>();
            if (cell == null || cell.getValue() == null || cell.getValue().equals("")) {
                columnHeader = "Column " + columnNum;
            } else {
                columnHeader = cell.getValue();
            }

            // No double quote in column names
            headerText.add(stripSeroundingDoubleQuotes(columnHeader));

            // Essbase uses column matrix as ordinals
            if (!GlobalEnv.getUsePLSQL())
                column[columnNum] = new ColumnAnalysis(nf + 1);
        }
        return headerText;
    }

    /**
     * Removes one quote from each end only when both ends have one, so "Sales" in quotes becomes
     * Sales.
     */
    private String stripSeroundingDoubleQuotes(String columnHeader) {
        if (columnHeader != null && columnHeader.startsWith("\"") && columnHeader.endsWith("\"")) {
            return columnHeader.substring(1, columnHeader.length() - 1);
        }
        return columnHeader;
    }
    
    /**
     * process the header
     * A. set number of columns
     * B. Allocate memory for o2m, error etc...
     * C. set merged regions columns
     * @param numOfFieldsInHeader 
     * @return true if init read performed succesfuly
     */
    public boolean initRead(int numOfFieldsInHeader) throws Exception{
        nf = numOfFieldsInHeader;

        if (excelReader != null && excelReader.getReaderType() == ReaderType.READER_JDBC &&
            saxExcelAnalysis != null && saxExcelAnalysis.o2m != null) {
            this.o2m = saxExcelAnalysis.o2m;
            this.nulCount = saxExcelAnalysis.nulCount;
            this.floatCount = saxExcelAnalysis.floatCount;
            this.dateCount = saxExcelAnalysis.dateCount;
            this.booleanCount = saxExcelAnalysis.booleanCount;
            this.errCount = saxExcelAnalysis.errCount;
            this.hashCount = saxExcelAnalysis.hashCount;
            this.errCol = saxExcelAnalysis.errCol;
            this.emptyCells = saxExcelAnalysis.emptyCells;
            this.recurringCount = saxExcelAnalysis.recurringCount;
            this.recurring = saxExcelAnalysis.recurring;
            this.totalColumnCount = saxExcelAnalysis.totalColumnCount;
            this.totalColumnSum = saxExcelAnalysis.totalColumnSum;
            this.intCount = saxExcelAnalysis.intCount;
            this.column = convertColumn(saxExcelAnalysis.column);
        } else {
            o2m = new boolean[nf + 1][nf + 1];   // used to check if o2m design is legal
            nulCount = new long[nf + 1];
            floatCount = new long[nf + 1];
            dateCount = new long[nf + 1];
            booleanCount = new long[nf + 1];
            errCount = new long[nf + 1];
            hashCount = new long[nf + 1];
            errCol = new boolean[nf + 1];
            emptyCells = new boolean[nf + 1];
            recurringCount = new int[nf + 1];
            recurring = new boolean[nf + 1];
            totalColumnCount = new long[nf + 1];
            totalColumnSum = new double[nf + 1];
            intCount = new long[nf + 1];
            column = new ColumnAnalysis[nf + 1];
        }

        skipCombination = new boolean[nf + 1][nf + 1];
        colText.ensureCapacity(nf + 1);

        // Reallocates recurring, so in the JDBC branch the array shared from the analysis is
        // replaced here.
        this.setMergedRegionsColumns();
        this.setWidthMergeCount(this.getMergedRegionsReport());
        return nf > 0;
    }

    /**
     * Wraps each non-null analysis column in this class's ColumnAnalysis while keeping its index
     * and sharing its col arrays; null slots stay null, and PL/SQL mode returns null.
     */
    private ColumnAnalysis[] convertColumn(SaxExcelAnalysis.ColumnAnalysis[] saxColumn) {
        int id = 0;
        if (GlobalEnv.getUsePLSQL()) return null;
        ColumnAnalysis[] tmpArr = new ColumnAnalysis[saxColumn.length];
        for (SaxExcelAnalysis.ColumnAnalysis tmp : saxColumn) {
            if (tmp != null) {
                tmpArr[id] = new ColumnAnalysis(nf + 1);
                tmpArr[id].col = tmp.col;
            }
            id++;
        }
        return tmpArr;
    }

    public boolean[][] getO2m() {
        return o2m;
    }


    public HashMap<String, Integer>[] getColumns() {
        return columnsValues;
    }

    /**
     * @return the columnOffset
     */
    public int getColumnOffset() {
        return columnOffset;
    }

    /**
     * @param columnOffset the columnOffset to set
     */
    public void setColumnOffset(int columnOffset) {
        this.columnOffset = columnOffset;
    }

    public void setRecurring(int columnId, boolean value) {
        recurring[columnId] = value;
    }

    public boolean getRecurring(int columnId) {
        return recurring[columnId];
    }

    /**
     * Rebuilds all hints for nf columns: staticInit clears stored type and date state, hint[0]
     * gets nf + 1 slots and analyses headerText. The result is stored in allHardHints and
     * returned.
     */
    public boolean areAllHardHints(int nf) {
        hint = new HeaderHint[nf + 1];
        staticInit();

        hint[0] = new HeaderHint(this, nf + 1);
        for (int i = 1; i < nf + 1; i++)
            hint[i] = new HeaderHint(this);

        hint[0].staticInit();
        hint[0].analyzeHeaderHints(headerText, this);

        return setAllHardHints(hint[0].isHardHint());
    }

    /**
     * Reads until the buffer is full, the reader runs out, or a row has no cells; each buffered
     * row is also added to the statistics.
     */
    private void loadCircularBuffer() {
        if (buffer.full())
            return;
        ReaderRow row;
        while ((row = excelReader.getNextRow()) != null && row.cells != null) {
            buffer.add(row);
            saxExcelStatistics.addRowStatistics(row);
            if (buffer.full())
                break;
        }
        return;
    }

    /**
     * Takes the analysis and statistics from the reader when it has them, otherwise creates empty
     * ones. The analysis gets its second flag true except for JDBC. Merged regions come from the
     * reader, with errors ignored, then from the analysis.
     */
    private void getAnalysisAndStatisticStructures() {
        if (excelReader != null) {
            if (saxExcelAnalysis == null) // Try to set it from the reader or generate an empty one.
                saxExcelAnalysis = excelReader.getSaxExcelAnalysis();
            if (saxExcelAnalysis == null)
                saxExcelAnalysis = new SaxExcelAnalysis(true, excelReader.getReaderType() != ReaderType.READER_JDBC);
            if (saxExcelStatistics == null)
                saxExcelStatistics = excelReader.getStatistics();
            if (saxExcelStatistics == null)
                saxExcelStatistics = new SaxExcelStatistics();
            if (mergedRegions == null)
                try {
                    mergedRegions = excelReader.getMergedRegions();
                } catch (Exception e2) {
                }
            if (mergedRegions == null)
                mergedRegions = saxExcelAnalysis.getMergeRegions();
        }
    }

    /**
     * Fills the buffer once and runs only the head analysis and the analysis' own type pass over
     * it; smart-xlsx sources outside fast mode skip both.
     */
    private void processHeadOnly() {
        getAnalysisAndStatisticStructures();
        loadCircularBuffer();
        if (saxExcelAnalysis.isFastAnalysis() ||
            excelReader.getReaderType() != ReaderType.READER_SMART_XLSX) {
                saxExcelAnalysis.analyzeHead(buffer, saxExcelStatistics);
                saxExcelAnalysis.setAndRetrieveColumnsType(buffer);
        }
    }

    /**
     * Reads only the header and hints. nr starts at 1048576 (2^20) and, unless all hints are hard,
     * ends as that minus nrh; a header at row 0 gives 1048575. Returns true early when all header
     * hints are hard, which leaves nr at the ceiling, and throws when the reader has no header
     * row.
     */
    public boolean loadHeaderRowAreAllHardHints() throws Exception, Exception {
        nrh = 1;
        nr = 1048576; // a max should be there to set to biggest number of rows possible
        nf = 0;
        ReaderType readerType = excelReader.getReaderType();

        getAnalysisAndStatisticStructures();
        // Smart-xlsx sources and JDBC sources that already have a header row skip the head pass
        // here.
        if (readerType == ReaderType.READER_CSV ||
            readerType == ReaderType.READER_XLSX ||
            (readerType == ReaderType.READER_JDBC && excelReader.getHeaderRow() == null) ||
            readerType == ReaderType.READER_XLS ||
            readerType == ReaderType.READER_ESSBASE)
            processHeadOnly();        
        
        ReaderRow row = excelReader.getHeaderRow();
        if (row != null) {
            int fieldCount = row.getNumberOfHeaderFields();
            nrh = row.getRowNum() + 1;
            initRead(fieldCount);
            setHeaderText(setHeader(row));
            nf = getHeaderText().size() - 1;
            if (areAllHardHints(nf))
                return true;
        }
        nr = nr - nrh;
        if (row == null) {
            if (readerType == ReaderType.READER_SMART_XLSX)
                throw new Exception(LOG.getMessage("Unstructured analysis could not find an unstructured report (needs more than two columns) in sheet " + excelReader.getSheetName()));
            else 
                throw new Exception(LOG.getMessage("Unstructured analysis could not find an unstructured report (needs more than two columns)"));
        } else
        return areAllHardHints();
    }

    /**
     * Rebuilds hints only when they are missing or sized for a different nf. It always refreshes
     * allHardHints from hint[0].
     */
    boolean setHeaderHints() {
        if (hint == null || hint.length != nf + 1) {
            hint = new HeaderHint[nf + 1];
            hint[0] = new HeaderHint(this, nf + 1);
            for (int i = 1; i < nf + 1; i++)
                hint[i] = new HeaderHint(this);
            hint[0].staticInit();
            hint[0].analyzeHeaderHints(headerText, this);
        }
        return setAllHardHints(hint[0].isHardHint());
    }

    /**
     * Tops up the buffer only while loadRows is true, then returns buffer.get(); once the time
     * limit has passed, only rows already buffered are handed out.
     */
    private ReaderRow getBufferedRow(boolean loadRows) {
        ReaderRow row;
        while (!buffer.full() && loadRows &&
            (row = excelReader.getNextRow()) != null && row.cells != null) {
            buffer.add(row);
            saxExcelStatistics.addRowStatistics(row);
            if (buffer.full())
                break;
        }
        ReaderRow bufferedRow = buffer.get();
        return bufferedRow;
    }

    /**
     * 10 * 60 is multiplied by a long literal, so the 600000000000 ns limit is computed in long
     * arithmetic.
     */
    private long maxAnalysisTime = 10 * 60 * 1000000000l; // 10 minutes in nanoseconds
    String columnPrefix;
    private String[] columnType;
    private ColumnDataAttribute[] cda;
    private ArrayList<String> allheaderText;

    /**
     * Full load pass. For non-fast, non-smart sources it walks buffered rows, counts accepted rows
     * in nr and hands them to the analysis. Then it sets the header position, recomputes nr,
     * allocates arrays with initRead, copies counters with initCounts, and builds header names and
     * hints. Rows stop loading once maxAnalysisTime has passed, and the rest of the work runs on
     * the partial data.
     */
    public void loadExcel(UnifiedReader excelReader) throws Exception {

        long startTime = 0;
        long currentTime = 0;
        long lvr = 0;
        nrh = 1;
        nr = 0;
        nf = 0;
        int fieldCount = 0;
        boolean loadRows = true;
        this.excelReader = excelReader;
        getAnalysisAndStatisticStructures();  // to set it from reader or generate empty ones;
        badRowCount = 0;

        ReaderRow row = null;
        startTime = System.nanoTime();
        if (excelReader.getReaderType() != ReaderType.READER_SMART_XLSX) {
            if (saxExcelAnalysis.isFastAnalysis()) {
                processHeadOnly();
            } else { // the non fast process needs to do P1 thru P3 with tracking of some statistics and data
                loadCircularBuffer();
                row = buffer.peekStart();
                while (row != null && row.cells != null) {
                    currentTime = System.nanoTime();
                    loadRows = (currentTime - startTime <= maxAnalysisTime);
                    if (!buffer.full() && loadRows)
                        loadCircularBuffer();

                    // Process head
                    // Even if we already processed the record it will return quickly
                    if (!saxExcelAnalysis.analysisHeadDone.get()) {
                        saxExcelAnalysis.analyzeHead(buffer, saxExcelStatistics);
                    }
                    // A buffer that is no longer full means the reader stopped supplying rows, so
                    // the tail is analysed and its last valid row kept in lvr.
                    if (!buffer.full() && !saxExcelAnalysis.analysisTailDone.get()) {
                        saxExcelAnalysis.analyzeTail(buffer, saxExcelStatistics, null, -1);
                        lvr = saxExcelAnalysis.getLastValidRowNumber();
                    }
                    if (!row.isEmpty() && !isBadRow(row)) { // skip bad rows and empty rows
                        // Rows with fewer than two header fields are not counted.
                        if (row.getNumberOfHeaderFields() >= 2) { // This will detect a functional EOF
                            nr++;
                            if (nr == 1) {
                                System.gc();
                                Thread.yield(); // give the GC a chance to catch up
                            }
                            boolean r = false;
                            try {
                                // A false result rejects the row. Only the first three rejections
                                // are logged, the third marked as blocking further logs; nr is
                                // undone and the loop moves to the next buffered row.
                                r = saxExcelAnalysis.prepareRow(row, true);
                                if (!r) {
                                    if (badRowCount < 3)
                                        AnalysisLogger.log((badRowCount == 2 ? "Blocked Log of " : "") + "Encountered members that exceeds essbase limits (1K) at row " + nr);
                                    nr--;
                                    badRowCount++;
                                    row = getBufferedRow(loadRows);
                                    continue;
                                }
                                // When all hints are hard, rows are still prepared but not
                                // processed.
                                if (!areAllHardHints())
                                    saxExcelAnalysis.processRow(row);
                            } catch (OutOfMemoryError x) {
                                AnalysisLogger.log("Out of memory - aborting read");
                                LOG.warn("Out of memory - aborting read");
                                break;
                            }
                        }
                    }
                    row = getBufferedRow(loadRows);

                }
            }
        }

        if ((nr == 0 && lvr == 0))
            AnalysisLogger.log("no data was read internal");
        if (!loadRows)
            AnalysisLogger.log("Exceeded max analysis Time - will continue on analysis partial data");
        row = excelReader.getHeaderRow();
        columnType = excelReader.getColumnType();
        fieldCount = row.getNumberOfHeaderFields();
        // Spreadsheet readers add one more so that nrh becomes the 1-based number of the first
        // data row; a header at row index 0 gives nrh 2.
        nrh = row.getRowNum() + 1;
        if (excelReader.getReaderType() == ReaderType.READER_XLSX ||
            excelReader.getReaderType() == ReaderType.READER_XLS ||
            excelReader.getReaderType() == ReaderType.READER_SMART_XLSX)
            nrh += 1;
        if (saxExcelAnalysis != null && saxExcelAnalysis.getHeaderRow() != null) {
            // Row count measured from the header; a report size warning from the analysis aborts
            // the load.
            nr = saxExcelAnalysis.getLastValidRowNumber() - saxExcelAnalysis.getHeaderRow().getRowNum();
            if (saxExcelAnalysis.getReportSizeWarning() != null)
                throw new Exception(LOG.getFormattedMessage("DBX.UNSTRUCTURED.IMPORT.INVALID.EXCEL", new String[] { saxExcelAnalysis.getReportSizeWarning() }));
        } else
            AnalysisLogger.log("nr not set in loadExcel");
        // lvr, when large enough, overrides the value above; for example, lvr 120 with nrh 2 gives
        // nr 119.
        if (lvr - nrh + 1 > 0)  // make sure not to get negative
            nr = lvr - nrh + 1;

        // Arrays must exist before initCounts copies the analysis counters into them.
        initRead(fieldCount);
        // init DB collumn Type
        String tableName = "";
        if (excelReader.getReaderType() == ReaderType.READER_JDBC)           
            tableName = excelReader.getExcelReaderInternal().getTableName();
        if (GlobalEnv.usePLSQL4O2M)
            allheaderText = new ArrayList<>(Arrays.asList(excelReader.getExcelReaderInternal().getAllColumnName()));
        
        this.saxExcelAnalysis.setAllHeaderText(this.allheaderText);
        this.cda = findSemanticTypesCda(tableName);
        
        // Counters come from the reader's analysis when present and are copied into the arrays
        // sized by initRead.
        initCounts(excelReader);
        setHeaderText(setHeader(row));
        // Overrides the offset that setHeader took from the header row with the analysis' first
        // valid column.
        this.columnOffset = saxExcelAnalysis.getFirstValidColumn();
        nf = getHeaderText().size() - 1;
        AnalysisLogger.log("nr=" + nr + ", tmp=" + lvr);
        dateFormatString = saxExcelAnalysis.getDateFormatString();
        saxExcelAnalysis.findDateRangeIfNeeded();
        if (excelReader.getReaderType() == ReaderType.READER_SMART_XLSX)
            nr = nr + 1; // it lacks one row in analysis
        staticInit();

        setHeaderHints();
        AnalysisLogger.log("Total load time :" + ((System.nanoTime() - startTime) * 0.000000001));
        AnalysisLogger.log(nr + " recoreds analyzed, " + nf + ((badRowCount <= 0) ? " columns." :
            (" columns, " + badRowCount + " rows skipped due to oversize cells")));
        if (!loadRows)
            AnalysisLogger.log("Analysis was inturrupted - this may cause some wrong designations");
        
        columnType = excelReader.getColumnType();
    }

    /**
     * The database column types must be set on the analysis before it looks up semantic types for
     * the table.
     */
    private ColumnDataAttribute[] findSemanticTypesCda(String tableName) {

        saxExcelAnalysis.setDBColumnType(columnType);
        return saxExcelAnalysis.findSemanticTypesInCda(tableName);
    }

    /**
     * Copies src into the front of dst and returns dst only when src is non-empty and shorter;
     * otherwise src itself is returned, so the field then shares it, or becomes null for a null
     * src. For example, dst of length 6 and src of length 4 keep dst with four values replaced,
     * while src of length 6 is returned as is.
     */
    private int[] arrayCopy(int[] dst, int[] src) {
        int copySize = 0;
        if (src != null)
            copySize = src.length;
        if (copySize < dst.length && copySize > 0) {
            System.arraycopy(src, 0, dst, 0, copySize);
            return dst;
        }
        return src;
    }
    
    private long[] arrayCopy(long[] dst, long[] src) {
        int copySize = 0;
        if (src != null)
            copySize = src.length;
        if (copySize < dst.length && copySize > 0) {
            System.arraycopy(src, 0, dst, 0, copySize);
            return dst;
        }
        return src;
    }
    
    private boolean[] arrayCopy(boolean[] dst, boolean[] src) {
        int copySize = 0;
        if (src != null)
            copySize = src.length;
        if (copySize < dst.length && copySize > 0) {
            System.arraycopy(src, 0, dst, 0, copySize);
            return dst;            
        }
        return src;
    }

    /**
     * Same rule for a square matrix: only the copySize by copySize corner of dst is overwritten,
     * row by row.
     */
    private boolean[][] arrayCopy(boolean[][] dst, boolean[][] src) {
        int copySize = 0;
        if (src != null)
            copySize = src.length;
        if (copySize < dst.length && copySize > 0) {
            for (int i = 0; i < copySize; i++) 
                System.arraycopy(src[i], 0, dst[i], 0, copySize);
            return dst;
        }
        return src;
    }


    /**
     * ordinalNumbers is reset so getOrdinalNumber starts again at 1 per column. columnsValues,
     * dateFormatString and dateColumnId are taken from the analysis as they are, without copying.
     */
    private void initCounts(UnifiedReader excelReader) {
        SaxExcelAnalysis analysis = excelReader.getSaxExcelAnalysis();
        if (analysis == null)
            analysis = saxExcelAnalysis;
        excelReader.getStatistics();
        ordinalNumbers = new int[nf + 1];
        this.intCount = arrayCopy(this.intCount, analysis.intCount);
        this.booleanCount = arrayCopy(this.booleanCount, analysis.booleanCount);
        this.nulCount = arrayCopy(this.nulCount, analysis.nulCount);
        this.floatCount = arrayCopy(this.floatCount, analysis.floatCount);
        this.dateCount = arrayCopy(this.dateCount, analysis.dateCount);
        this.errCount = arrayCopy(this.errCount, analysis.errCount);
        this.hashCount = arrayCopy(this.hashCount, analysis.hashCount);
        this.columnsValues = analysis.getColumnsValues();
        this.dateFormatString = analysis.dateFormatString;
        this.dateColumnId = analysis.dateColumnId;
        this.recurring = arrayCopy(recurring, analysis.recurring);
        this.recurringCount = arrayCopy(this.recurringCount, analysis.recurringCount);
        this.o2m = arrayCopy(this.o2m, analysis.o2m);
    }


    /**
     * Free heap in MB, counting memory not yet claimed by the JVM: max minus (total minus free).
     */
    private int getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        long totalMemory = runtime.totalMemory();

        long freeMemory = runtime.freeMemory();
        long maxMemory = runtime.maxMemory();
        long usedMemory = totalMemory - freeMemory;
        long availableMemory = maxMemory - usedMemory;

        return (int) (availableMemory / (1024 * 1024));
    }
    
    /**
     * Frees every pair that involves a column holding only floats. If the optimization level is
     * above 2, it then drops every remaining pair array and the skip matrix.
     */
    public void forceActivateSkipAllCombinationsIfNeeded() {
        freeCombinations();
        if (countCombinationsOptimized <= 2) return;
        skipCombination = null;                        
        column = null;
    }

    /**
     * For each unordered pair i < j not yet skipped, if either column held floats in all nr rows,
     * marks both directions skipped and nulls both pair arrays. Every column[i] for 1..nf must
     * exist. Returns whether any pair was freed, after asking for a garbage collection.
     */
    private boolean freeCombinations() {
        boolean released = false;
        for (int i = 1; i <= nf; i++) {
            for (int j = i + 1; j <= nf; j++) {
                if (!skipCombination[i][j] && !skipCombination[j][i] && !skipCombination[i][j] && !skipCombination[j][i] &&
                    (floatCount[i] == nr || floatCount[j] == nr)) {
                    skipCombination[i][j] = skipCombination[j][i] = true;
                    column[i].col[j] = column[j].col[i] = null;
                    released = true;
                }
            }
        }
        System.gc();
        Thread.yield();
        return released;
    }

    /**
     * Returns at once once level 3 is reached, and at level 1 when combinations are under the
     * limit and more than 100 MB is free. Freeing starts when combinations exceed 9000000, or
     * exceed 300000 with at most 130 MB free, or at most 100 MB is free.
     */
    private void activateSkipCombinationsIfNeeded() {
        boolean released = false;
        long prevEntryTime = lastEntryTime;
        if (countCombinationsOptimized > 2) return;

        long freeMemoryMB = runtime.freeMemory() / 1048576;
        long maxMemoryMB = runtime.maxMemory() / 1048576;

        long totalMemoryMB = runtime.totalMemory() / 1048576;
        if (countCombinationsOptimized == 1 && countCombinations < MAX_COMBINATIONS && freeMemoryMB > minimalMemoryTripMB)
            return;
        lastEntryTime = System.nanoTime();

        if (countCombinations > MAX_COMBINATIONS ||
            ((countCombinations > MAX_COMBINATIONS / 30) && freeMemoryMB <= minimalMemoryAfterGCMB) ||
            (freeMemoryMB <= minimalMemoryTripMB)) {
            AnalysisLogger.log("Opt: countCombinations= " + countCombinations +
                        ", countCombinationsOptimized= " + countCombinationsOptimized);
            AnalysisLogger.log("Opt: freeMemory= " + freeMemoryMB + "MB, totalMemory= " +
                        totalMemoryMB + "MB, maxMemory= " + maxMemoryMB + "MB");

            released = freeCombinations();
            freeMemoryMB = runtime.freeMemory() / 1048576;
            totalMemoryMB = runtime.totalMemory() / 1048576;
            // Example: max 1000 MB, total 850 MB and free 150 MB give 850 > 800 and 150 < 200, so
            // the level goes up.
            if ((freeMemoryMB <= minimalMemoryAfterGCMB) ||
                (totalMemoryMB > maxMemoryMB * 8 / 10 && freeMemoryMB < minimalMemoryTripMB * 2)) {
                countCombinationsOptimized++;
            }
            AnalysisLogger.log("Opt: countCombinations= " + countCombinations + ", countCombinationsOptimized= " + countCombinationsOptimized);
            AnalysisLogger.log("Opt: freeMemory= " + freeMemoryMB + "MB, totalMemory= " + totalMemoryMB + "MB, maxMemory= " + maxMemoryMB + "MB");
            AnalysisLogger.log("Opt: Time from last optimize [ms]= " + (lastEntryTime - prevEntryTime) / 1000000);
            // Too many combinations, or a raised level with nothing freed, moves straight to level
            // 3.
            if (countCombinations > MAX_COMBINATIONS || (countCombinationsOptimized > 0 && !released)) {
            // no memory was released
            // so skipping all combinations
                countCombinationsOptimized = 3; // continue skipping all combinations
                AnalysisLogger.log("Optimize blocked analysis due to memory issues");
            }
        }
        return;
    }

    /**
     * Clears the chosen date column, date format and the type arrays, so the next classification
     * starts fresh.
     */
    private void staticInit() {
        dateColumnId = 0;
        dateFormatString = null;
        setColType(null);
        setEssbaseColType(null);
        setMeasureSumDuplicate(null);
    }
    
    public void setColType (ColumnType[] colType) {
        this.colType = colType;
    }
        
    /**
     * colType must already be set, for example by setAndRetrieveColumnsType.
     */
    public void setColType(int columnId, ColumnType ct) {
        colType[columnId] = ct;
    }
    
    public ColumnType[] getColTypes() {
        return colType;
    }

    public ColumnType getColType(int columnId) {
        // A missing array or an id past its end gives OUT_OF_RANGE instead of an exception.
        return (colType != null && colType.length > columnId) ? colType[columnId] : ColumnType.OUT_OF_RANGE;
    }
    
    public void setEssbaseColType (EssbaseColumnType[] eColType) {
        this.eColType = eColType;
    }

    public EssbaseColumnType[] getEssbaseColType () {
        return eColType;
    }
    
    public String getDateFormatString() {
        return dateFormatString;
    }

    public void setDateFormatString(String _dateFormatString) {
        dateFormatString = _dateFormatString;
    }

    public int getDateColumnId() {
        return dateColumnId;
    }

    public void setDateColumnId(int _dateColumnId) {
        dateColumnId = _dateColumnId;
    }

    public boolean isColText(int columnId) {
        // DATE and BOOLEAN columns also count as text.
        return (getColType(columnId) == ColumnType.TEXT) || isColDate(columnId) || isColBoolean(columnId);
    }
    
    public boolean isColDate(int columnId) {
        return (getColType(columnId) == ColumnType.DATE);
    }
    
    public boolean isColTime(int columnId) {
        return (getColType(columnId) == ColumnType.TIME);
    }

    public boolean isColBoolean(int columnId) {
        return (getColType(columnId) == ColumnType.BOOLEAN);
    }

    public boolean isColNumeric(int columnId) {
        return isColInteger(columnId) || isColFloat(columnId);
    }

    public boolean isColInteger(int columnId) {
            return (getColType(columnId) == ColumnType.INTEGER);
    }

    public boolean isColFloat(int columnId) {
        return (getColType(columnId) == ColumnType.FLOAT);
    }

    public boolean isColEmpty(int columnId) {
       
        return (getColType(columnId) == ColumnType.EMPTY);
    }

    public boolean isColUnknown(int columnId) {       
        return (getColType(columnId) == ColumnType.UNKNOWN);
    }
    
    public boolean[] getMeasureSumDuplicate() {
        return measureSumDuplicate;
    }

    public boolean getMeasureSumDuplicate(int colId) {
        return measureSumDuplicate[colId];
    }

    public void setMeasureSumDuplicate(boolean[] _measureSumDuplicate) {
        measureSumDuplicate = _measureSumDuplicate;
    }

    /**
     * Needs the array that setAndRetrieveColumnsType allocates; staticInit sets it back to null.
     */
    public void setMeasureSumDuplicate(int colId) {
        measureSumDuplicate[colId] = true;
    }

    public void clrMeasureSumDuplicate(int colId) {
        measureSumDuplicate[colId] = false;
    }
    
    public ArrayList<String> getHeaderText() {
        return headerText;
    }

    public String getHeaderText(int cId) {
        // An index past the end gives "" instead of an exception.
        if (cId >= headerText.size())
            return "";
        return headerText.get(cId);
    }
                        
    /**
     * Needs at least two entries, with index 0 as the placeholder. The first loop narrows a common
     * prefix across names until it no longer has a '.' or '_', or is shorter than 2 chars.
     * headerPrefix keeps the part before its first '.', or "" when there is no dot or it has at
     * most 2 chars. If the shared prefix were sales., names sales.region and sales.year would
     * become region and year. columnPrefix comes from MostCommonSubStr and must also contain '.'
     * or '_'.
     */
    public void setHeaderText(ArrayList<String> headerText) {
        int index = 2;
        columnPrefix = headerPrefix = headerText.get(1);
        for (index = 2; index < headerText.size(); index++) {
            columnPrefix = AutoCubeBuild.greatestCommonPrefix(columnPrefix, headerText.get(index));
            if (!(columnPrefix.contains(".") || columnPrefix.contains("_")) || columnPrefix.length() < 2)
                break;
        }
        headerPrefix = columnPrefix;
        if (!headerPrefix.contains(".") || headerPrefix.length() <= 2)
            headerPrefix = "";
        else
            headerPrefix = headerPrefix.substring(0, headerPrefix.indexOf("."));
        // Non-empty names are packed at the front; the slot left by the empty placeholder at index
        // 0 stays null at the end.
        String[] ht = new String[headerText.size()];
        int loc = 0;
        for (String str : headerText) {
            if (str != null && !str.isEmpty())
                ht[loc++] = str;
        }
        MostCommonSubStr mcs = new MostCommonSubStr(ht);
        columnPrefix = mcs.getMostCommonPrefix();
        if (!(columnPrefix.contains(".") || columnPrefix.contains("_")) || columnPrefix.length() < 2)
            columnPrefix = "";
        // Skips the prefix and the dot after it; a prefix of 5 chars gives pos 6.
        int pos = headerPrefix.length() + 1;
        if (headerPrefix.length() > 2) { // we will remove it if it seems reasonable (like more then two chars)
            for (index = 1; index < headerText.size(); index++)
                headerText.set(index, headerText.get(index).substring(pos));
        }
        this.headerText = headerText;
    }

    public int[] getWidthMergeCount() {
        return widthMergeCount;
    }

    public void setWidthMergeCount(int[] widthMergeCount) {
        this.widthMergeCount = widthMergeCount;
    }

    /**
     * A row is bad when badRows flags a column id in 1..nf whose normalised merge count is still
     * positive, or when it is lastGoodRow and one of its cells is a grand total. Rows loaded from
     * a string map to column 0 and never pass the first test.
     */
    private boolean isBadRow(ReaderRow row) {
       long rowNum = row.getRowNum();
       // bad rows are keyed by int row numbers
       if (badRows != null && badRows.containsKey((int) rowNum)) {
            int colId = badRows.get((int) rowNum);
            if (colId > 0 && colId <= nf && widthMergeCount[colId] > 0)
                return true;
       }
       if (lastGoodRow == rowNum) {
            for (int cId = row.getFirstCellNum(); cId <= row.getLastCellNum(); cId++) {
                ReaderCell cell = row.getCellBlankAsNull(cId);
                if (cell != null && HeaderHint.isBIGrandTotal(cell.toString()))
                    return true; // this is bad row
            }
       }
       return false; // this is not bad row continue processing row;
    }

    public boolean isBIReport() {
        return (lastGoodRow > 0);
    }

    public int getBadRowListSize() {
        return (badRows == null ? 0 : badRows.size());
    }

    // get the content of bad rows in run line string
    public String getBadRowListString() {
        // Set text such as [3, 7] becomes 3,7, and [] becomes "", the form setBadRowListFromString
        // reads back. badRows must already exist.
        String lst = badRows.keySet().toString();
        if (lst.length() > 2)
            lst = lst.substring(1).replace(" ", "").replace("]", "");
        else
            lst = "";
        return lst;
    }
    
    public boolean areAllHardHints() {
        return allHardHints;
    }

    public boolean setAllHardHints(boolean allHardHints) {
        return this.allHardHints = allHardHints;
    }

    public void setBadRowListFromString(String badRowListString) {
        badRows = new HashMap<Integer, Integer>();
        if (badRowListString == null || badRowListString.isEmpty())
            return;
        // Each entry must be a decimal integer, or Integer.valueOf throws; every row maps to
        // column 0.
        String[] badRowStrings = badRowListString.split(",");
        for (String badRow : badRowStrings)
            badRows.put(Integer.valueOf(badRow), new Integer(0));
    }

    /**
     * Takes hints, header names, the hard-hint flag and column types from another scanner by
     * reference. It then replaces each existing column's pair arrays with the analysis' arrays, or
     * with nf + 1 null rows past the analysis' length. Smart-xlsx data with a positive offset is
     * shifted into place, and a positive analysis date column also replaces the date id and
     * format.
     */
    public void mergeFromScanExcel(TableFormatScanner scanExcel, SaxExcelAnalysis saxExcelAnalysis) {
        this.hint = scanExcel.hint;
        this.headerText = scanExcel.headerText;
        this.allHardHints = scanExcel.allHardHints;
        this.colType = scanExcel.colType;
        if (saxExcelAnalysis != null) {
            for (int i = 0; i <= nf; i++) {
                if (column[i] != null) {
                    if (i < saxExcelAnalysis.column.length)
                        column[i].col = saxExcelAnalysis.column[i].col;
                    else
                        column[i].col = new int[nf + 1][];
                }
            }
        }
        if (excelReader.getReaderType() ==  ReaderType.READER_SMART_XLSX && this.columnOffset > 0)
            resizeArraysFromSmartReader();

        int dateColId = 0;
        if (saxExcelAnalysis != null)
            dateColId = saxExcelAnalysis.getDateColumnId();

        if (dateColId > 0) {
            setDateColumnId(dateColId);
            setDateFormatString(saxExcelAnalysis.dateFormatString);
        }
    }

    /**
     * offset is columnOffset - 1, so an offset of 3 shifts by 2 and offsets of 1 or less leave
     * everything alone. recurring is always shifted. The counters and o2m are shifted only when
     * the analysis' report width differs from nf.
     */
    private void resizeArraysFromSmartReader() {
        int size = nf + 1;
        int offset = (columnOffset - 1);
        int reportWidth = 0;

        if (excelReader != null && excelReader.getSaxExcelAnalysis() != null)
            reportWidth = excelReader.getSaxExcelAnalysis().getReportWidth();

        if (offset <= 0)
            return;
        if (recurring.length > nf) {
            recurring = ArrayOperations.shiftArrayInPlace(recurring, offset);
        }

        if (reportWidth == nf)
            return;
        // Moves each o2m row up by offset and shifts its contents too, so row and column ids stay
        // in line.
        for (int i = offset; i < o2m.length; i++) {
            o2m[i-offset] = ArrayOperations.shiftArrayInPlace(o2m[i], offset);
        }

        for (int i = size+1; i < o2m.length; i++)
           o2m[i] = null;

        column = (ColumnAnalysis[]) ArrayOperations.shiftArrayInPlace(column, offset);
        intCount = ArrayOperations.shiftArrayInPlace(intCount, offset);
        nulCount = ArrayOperations.shiftArrayInPlace(nulCount, offset);
        floatCount = ArrayOperations.shiftArrayInPlace(floatCount, offset);
        dateCount = ArrayOperations.shiftArrayInPlace(dateCount, offset);
        booleanCount = ArrayOperations.shiftArrayInPlace(booleanCount, offset);
        errCount = ArrayOperations.shiftArrayInPlace(errCount, offset);
        hashCount = ArrayOperations.shiftArrayInPlace(hashCount, offset);
        errCol = ArrayOperations.shiftArrayInPlace(errCol, offset);
        emptyCells = ArrayOperations.shiftArrayInPlace(emptyCells, offset);
        recurringCount = ArrayOperations.shiftArrayInPlace(recurringCount, offset);
        totalColumnCount = ArrayOperations.shiftArrayInPlace(totalColumnCount, offset);
        totalColumnSum = ArrayOperations.shiftArrayInPlace(totalColumnSum, offset);
    }


    public ReaderRow getPeekedRow() {
        return peekedRow;
    }

    /**
     * True only when cId is hinted as a PARENT and pKColumnId is a different, positive column.
     * pKColumnId must also have strictly more distinct values than cId and contain every non-empty
     * value of cId. Example: values {A,B} against {A,B,C} give true; {A,D} give false.
     */
    public boolean canBeParent(int cId, int pKColumnId) {
        if (hint[0].getTypeVocabularyHint(cId) == HintType.PARENT && pKColumnId > 0
            && cId != pKColumnId) {
            if (columnsValues[pKColumnId].size() <= columnsValues[cId].size())
                return false;
            for (String name : columnsValues[cId].keySet())
                if (!columnsValues[pKColumnId].containsKey(name) && name != null && !name.isEmpty())
                    return false;
            return true;
        } else
            return false;
    }


    public String[] getColumnType() {
        return columnType;
    }
    /**
     * Row count between the analysis' first valid row and its last valid row; nothing changes
     * without an analysis.
     */
    public void setExcelRowount() {
        if(saxExcelAnalysis != null)
            this.excelRowCount = saxExcelAnalysis.getLastValidRowNumber() -saxExcelAnalysis.getFirstValidRow() ;
        
    }
    public long getExcelRowount() {
        return excelRowCount;
    }
    public void setExcelRowount(int excelRowCount) {
        this.excelRowCount = excelRowCount;
    }

    public ColumnDataAttribute[] getColumnDataAttributes() {
        return cda;
    }
    
    public boolean isDBColTimeDate(int id) {
        // Exact, case-sensitive match on the database type names DATE and TIMESTAMP; a missing
        // type list or entry gives false.
        return (columnType != null && columnType[id] != null && (columnType[id].equals("DATE") || columnType[id].equals("TIMESTAMP")));
    }

}
