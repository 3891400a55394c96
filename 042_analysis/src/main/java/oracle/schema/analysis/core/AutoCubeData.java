package oracle.schema.analysis.core;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.util.GlobalEnv;

public class AutoCubeData {

    /**
     * Analyses the different columns in the Workbook to identify dimension and measure columns.
     */

    private boolean enforeceIntrinsicHints = true;

    private static final String ENV_DIM_DESIGNATION_MODE = "DIM_DESIGNATION_MODE";
    private static final String ENV_DIM_DESIGNATION_VAL_ML = "multilevel";
    private static final String ENV_DIM_DESIGNATION_VAL_FLAT = "flat";
    //environment and java property value for generating all dimensions as flat
    private static final String ENV_DIM_DESIGNATION_VAL_ALL_FLAT = "allflat";
    private static final String ENV_DIM_DESIGNATION_VAL_ATTRIB = "attribute";
    private static final String ENV_DIM_DESIGNATION_OAV = "OAV";
    private static final String ENV_DIM_DESIGNATION_OAV_DIM = "OAV_DIM";
    private static final String ENV_DIM_DESIGNATION_OAV_SNOWFLAKE_DIM = "OAV_SNOWFLAKE_DIM";
    
    public enum DimDesignationMode {
        DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS(2),
        DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS(1),
        DIM_DESIGNATION_MODE_ALL_FLAT(3),
        DIM_DESIGNATION_MODE_OAV(5),
        DIM_DESIGNATION_MODE_OAV_DIM(6),
        DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM(7),
        CONVERT_TO_CSV(4),
        DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS(0);

        /**
         * The number passed in is not stored, so nothing can read it back. ordinal() follows
         * declaration order instead.
         */
        DimDesignationMode(int val) {}
    }

    public enum NamingPriority {
        NONE(0),
        GENERATIONS(1),
        DIMENSIONS(2);

        NamingPriority(int val) {}
    }

    boolean preferName = GlobalEnv.getBoolean("preferNames");

    public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
    public DimDesignationMode origDimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
    private final static String EssbaseToAVExportPrefix = "AV_ESSBASE_";

    private static AnalysisLogger LOG = AnalysisLogger.createLogger(AutoCubeData.class);

    public int nf;
    public long nr;
    public long nrh;

    /* -------------------------- Start Analyze related variables -------------------------- */

    public boolean[][] o2m;
    public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>();// ColumnId->DimId matrix
    public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>();// hierarchy of columns
    public int[] alternate;

    public int[] attribute;
    public int[] o2o;
    private int[] many;
    private int[] one;
    public int[] alias;// one colid for alias equivalent to the Measure colID
    public int[] uda;
    public int[] wasAlias; // the column that points to the measure column
    public boolean[] measure;
    public boolean[] measureSumDuplicate;

    public boolean[] extreme;
    private boolean[] o2oFlag;
    public boolean[] noChild;
    public boolean[] noParent;
    public boolean[] none;
    public boolean[] ignore;
    public boolean[] remove;
    public boolean[] assigned;
    public int dateColumnId = 0;
    public String dateDimString;
    private ArrayList<Integer> timeHierrarchy;
    public int dimcnt = 0;
    public int[] base;
    public int[] baseRef;
    public boolean[] used;
    public int[] dimbase;

    private boolean measureExists;
    public boolean extremeColumnExists = false;

    public ColumnType[] columnTypes = null;
    private int columnOffset = 0;
    private int[] o2mCnt;
    private int[] m2oCnt;
    private int[] o2oCnt;
    private boolean[] emptyCells;

    /**
     * Stores how many times a column caused the merging of another column.
     */
    private int[] widthMergeCount;
    public ArrayList<String> headerText;
    public int[] uniqCount;
    public String excelFile, excelSheetName;

    public ArrayList<String> attNames = new ArrayList<String>();
    private ArrayList<String> deletedDimNames = new ArrayList<String>();

    public ArrayList<String> dimNames = new ArrayList<String>();
    public ArrayList<String> colNames = new ArrayList<String>();
    public ArrayList<String> genNames = new ArrayList<String>();
    public HashMap<String, Integer>[] columnsValues;
    private int extremeCount;
    public TableFormatScanner tableFormatScanner;
    public AutoCubeBuild autoCubeBuild;
    private String dateFormatString;

    public ColumnDataAttribute[] getCda() {
        return cda;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    /**
     * True when nulls exceed the share that accuracy allows: nr=1000 and accuracy=0.95 give a
     * limit of 50, so 51 nulls returns true. An accuracy of 0 or less turns the check off.
     */
    private boolean isColumnWithNulls(int colId) {
        return (accuracy > 0) && (nulCount[colId] > nr * (1 - accuracy));
    }

    public String[] getColumnType() {
        return tableFormatScanner.getColumnType();
    }

    public String getColumnType(int columnId) {
        String[] columnType = tableFormatScanner.getColumnType();
        // Id 0 and ids past the end of the type array both give null.
        if (columnType != null && columnType.length > (columnId) && columnId > 0) {
            return columnType[columnId];
        } else {
            return null;
        }
    }

    /**
     * An unknown name resolves to id 0 and returns false rather than failing.
     */
    public boolean isColumnWithNulls(String colName) {
        int colId = columnNameToId(colName);
        if (colId == 0) {
            AnalysisLogger.log("Did not match " + colName + " in " + headerText);
            return false;
        } else {
            return (accuracy > 0) && (nulCount[colId] > nr * (1 - accuracy));
        }
    }

    /**
     * Starts at 1, so header entry 0 is never matched. The first match ignoring case wins, and 0
     * means not found.
     */
    private int columnNameToId(String colName) {
        int colId = 0;  // if not found default is zero
        for (int cId = 1; cId < headerText.size(); cId++) {
            if (colName.equalsIgnoreCase(headerText.get(cId))) {
                colId = cId;
                break;
            }
        }
        return colId;
    }

    /**
     * Returns the first dimension whose foreign-key columns include colId, or null when there is
     * none or the list is null or empty.
     */
    public AutoCubeDim findExternalDim(int colId) {
        if (autoCubeDimList != null && autoCubeDimList.size() > 0) {
            for (AutoCubeDim dim : autoCubeDimList) {
                int fkColId[] = dim.getFKColumnNumber();
                for (int i = 0; i < fkColId.length; i++) {
                    if (fkColId[i] == colId) {
                        return dim;
                    }
                }
            }
        }
        return null;
    }

    public MemberTree getMeasureRoot() {
        return measureRoot;
    }

    public void setGeneratedByCompactDesignations(boolean generatedByCompactDesignations) {
        this.generatedByCompactDesignations = generatedByCompactDesignations;
    }

    private boolean generatedByCompactDesignations = false;
    private MemberTree measureRoot;
    public String[] pKColumnName = new String[] { null };
    private ArrayList<String> dateDimensionLeaves;
    private MemberTree dateDimension;
    private Calendar maxDate;
    private Calendar minDate;
    private NamingPriority namingPriority;
    private String tableName = null;
    public int[] PKColumnId = new int[] { 0 };
    public String[] fKColumnName = new String[] { "" };
    private int baseColumnOfOAVDim;
    public ArrayList<AutoCubeDim> autoCubeDimList;
    private AutoCubeUniqNameManager nameManager = new AutoCubeUniqNameManager();
    private String query;
    public ArrayList<String> originalHeaderText;
    public boolean supportOAV;
    public int parentColumnId;
    private ArrayList<Integer> constraintColumnsId;
    private boolean isEssbaseExport = false;
    private long maxAlowedDimRows;
    public String essbaseTopDimensionMemberName;
    public long[] nulCount;
    private double accuracy;
    private AutoCubeDateDim autoCubeDateDim;
    boolean wasAnalyzedForDateDimAndFailed = false;
    private ColumnDataAttribute[] cda;

    public AutoCubeData(TableFormatScanner tableFormatScanner, ColumnType[] columnTypes, String excelFile,
            String excelSheetName) {
        this.tableFormatScanner = tableFormatScanner;
        nf = tableFormatScanner.nf;
        // nr is one less than the scanner's row count. This is the figure the null-share tests
        // use.
        nr = tableFormatScanner.nr - 1;
        nrh = tableFormatScanner.nrh;
        this.columnTypes = columnTypes;
        o2m = tableFormatScanner.getO2m();
        headerText = tableFormatScanner.getHeaderText();
        this.excelFile = excelFile;
        this.excelSheetName = excelSheetName;
        many = new int[nf + 1];
        extreme = new boolean[nf + 1];
        ignore = new boolean[nf + 1];
        noChild = new boolean[nf + 1];
        noParent = new boolean[nf + 1];
        none = new boolean[nf + 1];
        one = new int[nf + 1];
        initAutoCubeData();
        setDimensionGenerationMode();
    }

    /**
     * Sizes arrays by column id, 1 to nf, leaving slot 0 unused. The per-dimension lists get
     * 2*nf+1 entries to match dimbase; nf=3 gives 7. many, one, extreme, ignore, noChild, noParent
     * and none are set only in the constructor, so calling this again keeps them.
     */
    public void initAutoCubeData() {
        o2o = new int[nf + 1];
        alias = new int[nf + 1];
        uda = new int[nf + 1];
        o2oFlag = new boolean[nf + 1];
        remove = new boolean[nf + 1];
        dimGenColumns.clear();
        attr.clear();
        attNames.clear();
        deletedDimNames.clear();
        for (int i = 0; i <= nf * 2; i++) {
            ArrayList<Integer> tmp = new ArrayList<Integer>();
            dimGenColumns.add(tmp);
            tmp = new ArrayList<Integer>();
            attr.add(tmp);
            attNames.add("");
            deletedDimNames.add("");
        }
        measure = new boolean[nf + 1];
        measureSumDuplicate = new boolean[nf + 1];
        base = new int[nf + 1];
        baseRef = new int[nf + 1];
        used = new boolean[nf + 1];
        dimbase = new int[nf * 2 + 1];
        attribute = new int[nf + 1];

        alias = new int[nf + 1];
        alternate = new int[nf + 1];

        assigned = new boolean[nf + 1];
        wasAlias = null;
        dimcnt = 0;
    }

    /**
     * The Java property wins over the environment variable, and names match ignoring case. An
     * unknown or absent value keeps the flat-dimension default. Only "allflat" changes the naming
     * priority, to GENERATIONS.
     */
    private void setDimensionGenerationMode() {
        String tmp = System.getProperty(ENV_DIM_DESIGNATION_MODE);
        if (tmp == null) {
            //check property may have not been set, try ENV VAR
            tmp = System.getenv(ENV_DIM_DESIGNATION_MODE);
        }

        namingPriority = NamingPriority.DIMENSIONS;
        if (tmp != null) {
            if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_VAL_ML)) {
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS;
            } else if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_VAL_FLAT)) {
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
            } else if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_VAL_ATTRIB)) {
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS;
            } else if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_OAV_DIM)) {
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM;
            } else if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_OAV_SNOWFLAKE_DIM)) {
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;                
            } else if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_OAV)) {
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_OAV;
            } else if (tmp.equalsIgnoreCase(ENV_DIM_DESIGNATION_VAL_ALL_FLAT)) {
                dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ALL_FLAT;
                namingPriority = NamingPriority.GENERATIONS;
            }
        }
    }

    private void swapArr(ArrayList<Integer> a, int ind1, int ind2) {
        Integer t = a.get(ind1);
        Integer b = a.get(ind2);
        a.set(ind1, b);
        a.set(ind2, t);
    }

    private int childColumnCount(int colId) {
        return childColumnCount(colId, false);
    }

    /**
     * By precedence an ignored column counts only when withExtreme is set and the column is
     * extreme.
     */
    private int childColumnCount(int colId, boolean withExtreme) {
        int j = colId, cnt = 0;
        for (int i = 1; i <= nf; i++) {
            if (isO2M(j, i) && (!ignore[i] || withExtreme && extreme[i])) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * Ignored columns are skipped unless extreme. The base is excluded so the walk cannot climb
     * back through it.
     */
    private int getHight(int baseId, int colId) {
        boolean[] exclude = new boolean[nf + 1];
        int[] tree = new int[nf + 1];
        for (int i = 1; i <= nf; i++) {
            exclude[i] = ignore[i] && !extreme[i];
        }
        exclude[baseId] = true;
        tree[0] = baseId;
        return getHight(baseId, colId, exclude, tree, 1);
    }

    /**
     * exclude[colId] is restored on return, so a column is blocked only along the current path,
     * not across sibling branches. tree holds the current path and is cleared the same way. cnt
     * takes the value of the last matching child, not the largest.
     */
    private int getHight(int baseId, int colId, boolean[] exclude, int[] tree, int deep) {
        int cnt = 0;
        boolean tmp = exclude[colId];
        exclude[colId] = true;
        tree[deep] = colId;
        for (int i = 1; i <= nf; i++) {
            if (!exclude[i] && isO2M(colId, i)) {
                cnt = getHight(baseId, i, exclude, tree, deep + 1) + 1;
            }
        }
        exclude[colId] = tmp;
        tree[deep] = 0;
        return cnt;
    }

    /**
     * A nonzero topParent[baseId] is a cached answer and is returned as is. Otherwise the
     * qualifying parent or one-to-one column with the most child columns wins; ties keep the
     * lowest id because the test is strict. baseId itself is returned when no column qualifies. In
     * OAV mode only BASE-hinted columns under multi-base names qualify.
     */
    private int getTopParent(int baseId, int[] topParent, int[] baseCount) {
        int i = baseId, j, maxCC = -1, maxCCColId = baseId, tmp;
        boolean isMultiBaseNames;
        if (topParent != null && topParent[baseId] != 0) {
            return topParent[baseId];
        }
        boolean isBasePK = isOAVDim(i);
        isMultiBaseNames = tableFormatScanner.hint[0].areMultiBaseNames() && isBasePK;
        for (j = 1; j <= nf; j++) {
            if ((isO2M(j, i) || isO2O(i, j)) && 
                    (!(ignore[j] || noChild[j]) || 
                            tableFormatScanner.hint[0].getTypeVocabularyHint(j) == HintType.BASE) && 
                    (!none[j] || isBasePK) && 
                    tableFormatScanner.isDefinitO2M(j, i) && 
                    ((noParent[j] && topParent == null) || 
                            (topParent != null && baseCount != null && baseCount[j] == -1) || isBasePK) && 
                    ((!assigned[j] && isIntrinsicNameMatch(j, baseId)) || baseRef[j] == baseId) && 
                    !tableFormatScanner.hint[0].isHardAttributeHint(j) && 
                    (!tableFormatScanner.isLargeAmountOfEmptyCells(j) || 
                    (tableFormatScanner.isColText(j) && !tableFormatScanner.areMostCellsEmpty(j))) && ((!tableFormatScanner.hint[0].isIntrinsicHints()) || (tableFormatScanner.hint[0].isIntrinsicHints(i, j))) &&
                    ((isMultiBaseNames && tableFormatScanner.hint[0].getTypeVocabularyHint(j) == HintType.BASE) || 
                            (dimDesignationMode != DimDesignationMode.DIM_DESIGNATION_MODE_OAV))) {
                tmp = childColumnCount(j);
                if (tmp > maxCC) {
                    maxCC = tmp;
                    maxCCColId = j;
                }
            }
        }
        return maxCCColId;
    }

    private boolean isIntrinsicNameMatch(int topId, int baseId) {
        boolean result =
            tableFormatScanner.hint[0].getReferenceObjectName(baseId).equals(tableFormatScanner.hint[0].getReferenceObjectName(topId));
        return result;
    }

    private int getTopParent(int baseColumnId) {
        return getTopParent(baseColumnId, null, null);
    }

    private int getTopParent(int baseColumnId, int[] topParent) {
        return getTopParent(baseColumnId, topParent, null);
    }

    /**
     * Looks at adjacent pairs from the end of the list down to positions 1 and 2, so entry 0 (the
     * base column) is never removed. When a pair is many-to-many, exactly one of the two is
     * dropped. A column whose neighbour makes it redundant goes first, then one hinted as an
     * attribute, and otherwise the one with fewer relationships. Removed columns get assigned
     * reset so they can be placed again.
     */
    private ArrayList<Integer> fixDimondHierarchy(ArrayList<Integer> hierColumns) {
        ArrayList<Integer> removed = new ArrayList<Integer>();
        for (int y = hierColumns.size() - 1; y > 1; y--) {
            int c1 = hierColumns.get(y - 1);
            int c2 = hierColumns.get(y);
            int c3, c0 = hierColumns.get(0);
            c3 = hierColumns.get(hierColumns.size() - 1);

            // After a removal the list is one shorter, and the next pass compares the new
            // neighbours at y-1 and y. Since y is always above 1 here, c0 is always the entry two
            // places back.
            if (isM2M(c1, c2)) {
                if (y > 1) {
                    c0 = hierColumns.get(y - 2);
                }
                if (y < hierColumns.size() - 2) {
                    c3 = hierColumns.get(y + 1);
                }
                if (isM2O(c1, c3) && !tableFormatScanner.hint[0].isVocabularyHeaderHintGeneration(c2)) {
                    removeIndFromTmpHierArray(hierColumns, removed, y, c2);
                } else if (isM2O(c0, c2) && !tableFormatScanner.hint[0].isVocabularyHeaderHintGeneration(c1)) {
                    removeIndFromTmpHierArray(hierColumns, removed, y - 1, c1);
                } else if (tableFormatScanner.hint[0].isVocabularyHeaderHintAttribute(c1)) {
                    removeIndFromTmpHierArray(hierColumns, removed, y - 1, c1);
                } else if (tableFormatScanner.hint[0].isVocabularyHeaderHintAttribute(c2)) {
                    removeIndFromTmpHierArray(hierColumns, removed, y, c2);
                } else { // long separated hierarchy paths: drop the column with fewer relationships
                    int c = c2, loc = y;
                    if (countRelations(c2, hierColumns) > countRelations(c1, hierColumns)) {
                        c = c1;
                        loc--;
                    }
                    LOG.info("Both columns " + PF(c1) + ", " + PF(c2) + " have long seperated hierarchies paths in dimension");
                    LOG.info("(Column " + PF(c) + " was removed from hierarchy since it has less relationships)");
                    removeIndFromTmpHierArray(hierColumns, removed, loc, c);
                }
            }
        }
        return removed;
    }

    /**
     * Each entry reads "(id)header:uniqueCount" plus a newline, for example "(3)Region:12".
     */
    private ArrayList<String> toNameStrings(ArrayList<Integer> hierColumns) {
        ArrayList<String> tmp = new ArrayList<String>();
        for (int colId : hierColumns) {
            tmp.add("(" + colId + ")" + headerText.get(colId) + ":" + uniqCount[colId] + "\n");
        }
        return tmp;
    }

    private void removeIndFromTmpHierArray(ArrayList<Integer> hierColumns, ArrayList<Integer> removed, int y, int c2) {
        hierColumns.remove(y);
        removed.add(c2);
        assigned[c2] = false;
    }

    /**
     * The four tests split a pair by o2m[c1][c2] and o2m[c2][c1]: both true, forward only, reverse
     * only, neither.
     */
    private boolean isM2M(int c1, int c2) {
        return (o2m[c1][c2] && o2m[c2][c1]);
    }

    private boolean isO2M(int c1, int c2) {
        return (o2m[c1][c2] && !o2m[c2][c1]);
    }

    private boolean isM2O(int c1, int c2) {
        return (!o2m[c1][c2] && o2m[c2][c1]);
    }

    private boolean isO2O(int c1, int c2) {
        return (!o2m[c1][c2] && !o2m[c2][c1]);
    }

    /**
     * Counts one-to-many links in either direction to other non-extreme hierarchy columns.
     */
    private int countRelations(int c, ArrayList<Integer> hierColumns) {
        int cnt = 0;
        for (int i : hierColumns) {
            if (i != c && !extreme[i] && (isO2M(c, i) || isM2O(c, i))) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * @param hierColumns containing the dimension column number on entry 0
     * @return the columns assigned as attributes of the dimension column
     */
    private ArrayList<Integer> fixHierarchy(ArrayList<Integer> hierColumns) {
        ArrayList<Integer> removed = new ArrayList<Integer>();

        int baseColumnId = 0;
        // An empty list leaves the base as 0, the unused column slot.
        if (hierColumns.size() > 0) {
            baseColumnId = hierColumns.get(0);
        }

        // By operator precedence a column qualifies by being a parent of the base, or one-to-one
        // with it while neither none nor noChild, or by an intrinsic hint. The later checks then
        // apply to all three cases. attribute keeps the first base that claimed the column.
        for (int columnId = 1; columnId <= nf; columnId++) {
            if ((isO2M(columnId, baseColumnId) || isO2O(baseColumnId, columnId) && !none[columnId] && !noChild[columnId] ||
                 tableFormatScanner.hint[0].isIntrinsicHints(baseColumnId, columnId)) && !ignore[columnId] && !assigned[columnId] &&
                !remove[columnId] && ((!tableFormatScanner.hint[0].isIntrinsicHints()) ||
                                      (tableFormatScanner.hint[0].isIntrinsicHints(baseColumnId,
                                                                                   columnId)))) {
                if (attribute[columnId] == 0) {
                    attribute[columnId] = baseColumnId;
                }
                assigned[columnId] = true;
                baseRef[columnId] = baseColumnId;
                removed.add(columnId);

            }
        }
        return removed;
    }

    /**
     * Runs only for columns that had a one-to-one partner. Each numeric column that aliases this
     * one becomes a measure and loses its attribute link.
     */
    private void moveAliasesToMeasures(int columnId) {

        if (o2oFlag[columnId]) { // one-one: measure in a separate column
            for (int i = 1; i <= nf; i++) {
                if (alias[i] == columnId && isDBColumnIsOfNumericType(i)) { // set measure to original column
                    measure[i] = true;
                    assigned[i] = true;
                    used[i] = true;
                    attribute[i] = 0;
                }
            }
        }
    }

    /**
     * For each unassigned, non-extreme pair i<j, later pairs overwrite earlier ones. So one[i]
     * ends as the last child found, many[j] as the last parent found, and o2o[j] as the highest i
     * below j. With clear=false, old entries survive where no new pair replaces them. o2oFlag is
     * never cleared here.
     */
    public void analyzeUpdateOneMany(boolean clear) {
        if (clear) {
            for (int i = 1; i <= nf; i++) {
                one[i] = 0;
                many[i] = 0;
                o2o[i] = 0;
            }
        }
        for (int i = 1; i <= nf; i++) {
            if (!extreme[i] && (!assigned[i])) {
                for (int j = i + 1; j <= nf; j++) { // test for one-one, one-many and many-one
                    if (!extreme[j] && (!assigned[j])) {
                        if (isO2O(i, j)) {
                            o2o[j] = i;
                            o2oFlag[i] = true;
                            o2oFlag[j] = true;
                        }
                        if (isO2M(i, j) && !ignore[i] && !ignore[j]) {
                            many[j] = i; // i: parent column number, j: many child
                            // column
                            one[i] = j;
                        }
                        if (isM2O(i, j) && !ignore[i] && !ignore[j]) {
                            many[i] = j; // j: parent column number, i: many child
                            // column
                            one[j] = i;
                        }
                    }
                }
            }
        }
    }

    /**
     * Flags are only ever set, never cleared. none means no relation of any kind. noChild means
     * the column has a parent (many set) but no child, i.e. a leaf. noParent means it has a child
     * but no parent, i.e. a top.
     */
    public void analyzeModifyOneMany() {
        for (int i = 1; i <= nf; i++) {
            if (one[i] == 0 && many[i] == 0 && o2o[i] == 0 && !extreme[i]) {
                none[i] = true;
            }
            if ((one[i] == 0 && many[i] != 0) && !extreme[i] && !ignore[i]) {
                noChild[i] = true;
            }
            if ((one[i] != 0 && many[i] == 0) && (!extreme[i]) && !ignore[i]) {
                noParent[i] = true;
            }
        }
    }

    private boolean isTypeNumericHinttedAsMeasure(int colId) {
        return tableFormatScanner.isColNumeric(colId) &&
            tableFormatScanner.hint[0].getTypeVocabularyHint(colId) == HintType.MEASURE;
    }

    /**
     * Base candidates are leaf columns. Numeric columns hinted as measures are excluded first, and
     * are let back in only when that leaves no candidate.
     */
    private ArrayList<Integer> getBaseColumnList() {
        ArrayList<Integer> baseList = getBaseColumnList(true);
        if (baseList.size() <= 0) {
            baseList = getBaseColumnList(false);
        }
        return baseList;
    }

    private ArrayList<Integer> getBaseColumnList(boolean useHints) {
        ArrayList<Integer> baseList = new ArrayList<Integer>();
        int baseColumnId;
        for (baseColumnId = 1; baseColumnId <= nf; baseColumnId++) {
            if (noChild[baseColumnId] && !used[baseColumnId] && !none[baseColumnId] &&
                (!assigned[baseColumnId]) && !ignore[baseColumnId] &&
                !tableFormatScanner.hint[0].isHeaderHintSkip(baseColumnId) &&
                (!isTypeNumericHinttedAsMeasure(baseColumnId) || !useHints)) { // base columns only, so no children to them
                baseList.add(baseColumnId);
            }
        }
        return baseList;
    }

}
