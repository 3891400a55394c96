package oracle.schema.analysis.core;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import oracle.schema.analysis.log.AnalysisLogger;
import oracle.schema.analysis.semanticTypes.ColumnDataAttribute;
import oracle.schema.analysis.util.GlobalEnv;
import java.util.Iterator;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import oracle.schema.analysis.util.SQLOperations;

/*
 * Contains all data structures and methods to design a cube, this is the holder 
 * of all the businesslogic 
 * 
 */
/**
 * Keeps per-column state in arrays indexed by column id from 1 to nf, and per-dimension lists
 * indexed by dimension id from 1 to dimcnt. Column-indexed arrays use column ids 1..nf, so slot 0
 * is never a real column. Dimension-indexed lists (dimNames, dimGenColumns, attr, dimbase) use ids
 * 1..dimcnt, and slot 0 stands for the flat dimension of regular columns; dimension 0 holds
 * measures, and 0 in dimbase or baseRef means no column.
 */
public class AutoCubeData {

    /**
     * Analyses the different columns in the Workbook to identify dimension and measure columns.
     */

    private boolean enforeceIntrinsicHints = true;

    /**
     * Name looked up first as a Java system property and, when that is unset, as an environment
     * variable; setDimensionGenerationMode compares its value to the constants below ignoring
     * case, and a value matching none of them leaves the mode unchanged.
     */
    private static final String ENV_DIM_DESIGNATION_MODE = "DIM_DESIGNATION_MODE";
    private static final String ENV_DIM_DESIGNATION_VAL_ML = "multilevel";
    private static final String ENV_DIM_DESIGNATION_VAL_FLAT = "flat";
    //environment and java property value for generating all dimensions as flat
    private static final String ENV_DIM_DESIGNATION_VAL_ALL_FLAT = "allflat";
    private static final String ENV_DIM_DESIGNATION_VAL_ATTRIB = "attribute";
    private static final String ENV_DIM_DESIGNATION_OAV = "OAV";
    private static final String ENV_DIM_DESIGNATION_OAV_DIM = "OAV_DIM";
    private static final String ENV_DIM_DESIGNATION_OAV_SNOWFLAKE_DIM = "OAV_SNOWFLAKE_DIM";
    
    /**
     * The numbers passed to the constructor are not stored, so only the constant names and
     * declaration order exist at runtime: ordinal() follows declaration order and not these
     * numbers. For example, the multilevel mode has ordinal 0 but value 2, CONVERT_TO_CSV is given
     * 4 but has ordinal 6, and ATTRIBS_AS_ATTRIBS has ordinal 7 but value 0.
     */
    public enum DimDesignationMode {
        DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS(2),
        DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS(1), // the default mode if nothing is passed
        DIM_DESIGNATION_MODE_ALL_FLAT(3),
        DIM_DESIGNATION_MODE_OAV(5),
        DIM_DESIGNATION_MODE_OAV_DIM(6),
        DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM(7),
        /**
         * this is designation mode used to let the calling function know that this table 
         * was defined for conversion to CSV. this mode does not require any dimensional desingation analysis
         * 
         */
        CONVERT_TO_CSV(4),
        DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS(0); // leave attributes (no dimension designations)

        DimDesignationMode(int val) {}
    }

    /**
     * Decides which names addPostfixToGenerationsAndDimensionNames settles first. With
     * GENERATIONS, generation names are built first and any dimension name equal to one of them,
     * ignoring case, gains _Dim. With any other value, NONE included, dimension names are kept and
     * clashing generation names gain _Gen instead. As in DimDesignationMode, the constructor
     * argument is discarded.
     */
    public enum NamingPriority {
        NONE(0),      // Don't change the names
        GENERATIONS(1),   //  Change only the generations names
        DIMENSIONS(2);    //  Change only the dimensions names

        NamingPriority(int val) {}
    }

    /**
     * Read from GlobalEnv once when the object is built. gradeColumnIdForGeneration uses it to set
     * the weights: when true, name-like columns weigh 3 and id-like columns -1; when false, names
     * weigh 0 and ids 2, so key columns win the generation slot.
     */
    boolean preferName = GlobalEnv.getBoolean("preferNames");

    // user config flags
    public DimDesignationMode dimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
    /**
     * Compared against the OAV mode by generateCubeData to decide whether ignoreLargeCDcolumns and
     * removeEmptyColumns run; setDimensionGenerationMode sets only dimDesignationMode, so this
     * keeps the flat default unless a caller assigns it.
     */
    public DimDesignationMode origDimDesignationMode = DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS;
    private final static String EssbaseToAVExportPrefix = "AV_ESSBASE_";

    private static AnalysisLogger LOG = AnalysisLogger.createLogger(AutoCubeData.class);

    /**
     * number of columns: the number of fields (Fields requested), the count of data set columns,
     * including PK.
     */
    public int nf;
    /**
     * number of rows: the number of Rows requested, the count of records
     */
    public long nr;
    public long nrh;

    /* -------------------------- Start Analyze related variables -------------------------- */

    /**
     * table of one-to-many relations
     */
    public boolean[][] o2m;
    // state and status arrays
    /**
     * all the columns of every dimension (dimensions fields), as [d 1..n] [ g ] => column.
     * In each Dim the structure is column id , columnid where first column is the (MultiLevelDim
     * or Lowest Level) generation and the rest of the columns are antecedent.
     */
    public ArrayList<ArrayList<Integer>> dimGenColumns = new ArrayList<ArrayList<Integer>>();// ColumnId->DimId matrix
    /**
     * attribute columns of every dimension (attributes fields)
     */
    public ArrayList<ArrayList<Integer>> attr = new ArrayList<ArrayList<Integer>>();// hierarchy of columns
    /**
     * Replaced by a fresh zero-filled array each time fillAttributeAndbaseRefArray runs, so values
     * stored before generateBasicDimensions finishes are dropped.
     */
    public int[] alternate;

    /**
     * column each attribute column belongs to (its parent): the list of fields that define
     * attributes, column id to attribute.
     */
    public int[] attribute;
    /**
     * For a one-to-one pair i < j found by analyzeUpdateOneMany, o2o[j] = i, the lower id;
     * aliasChainHasText starts its walk from that entry.
     */
    public int[] o2o;   //one-to-one references
    /**
     * Parent recorded for each column by analyzeUpdateOneMany: when column p is the one side of
     * child c, many[c] = p. Later pairs overwrite earlier ones, and zero means no parent was
     * found.
     */
    private int[] many;
    /**
     * Child recorded for each column: one[p] = c for the last many-side child c seen. A column
     * with a parent but zero here is flagged noChild, which makes it a base candidate in
     * getBaseColumnList.
     */
    private int[] one;
    /**
     * alias master: the list of fields that define aliases, column referenced. This is set only
     * if not in the dimension.
     */
    public int[] alias;// one colid for alias equivalent to the Measure colID
    /**
     * Column that a user-defined attribute column refers to, set from hard UDA hints in
     * generateHardHintedColumnsDesignation and forceHardHints. cleanUp zeroes the uda entries of
     * generation columns, and only columns whose attribute, alias and uda entries are all zero get
     * generation names.
     */
    public int[] uda;                  //list of fields that define udas
    /**
     * Initially set if alias, for exact uniq count duplication scan reset every thing else. Was
     * (OAV) an alias step to attribute.
     */
    public int[] wasAlias; // the column that points to the measure column
    /**
     * measure primary: the list of fields that define measures; such column was recognized as
     * Measure data column.
     */
    public boolean[] measure;
    /**
     * Filled from the hint's getMeasureSumDuplicates whenever addMeasures or addDefinitMeasures
     * makes a column a measure, and handed to the scanner by setMeasureSumDuplicate near the end
     * of generateCubeData.
     */
    public boolean[] measureSumDuplicate;

    /**
     * hard extreme? Such column contains Extreme Multi Value(s).
     */
    public boolean[] extreme;
    /**
     * True for both columns of any one-to-one pair. aliasChainHasText walks a chain only from a
     * flagged column, and moveAliasesToMeasures acts only on flagged columns. areDefinitMeasures
     * skips flagged columns, and addMeasures does too unless the whole header reads as measure
     * vocabulary. Only initAutoCubeData clears it.
     */
    private boolean[] o2oFlag;
    /**
     * noChild, noParent and none are only ever set to true, by analyzeModifyOneMany, and are
     * allocated in the constructor alone, so flags gathered in earlier passes persist through
     * initAutoCubeData and every repeat of analyzeModifyOneMany.
     */
    public boolean[] noChild;
    public boolean[] noParent;
    public boolean[] none;
    // extreme that is converted to other column
    public boolean[] ignore;
    /**
     * Marks columns left out of the model; clearDesignationsAndRemoveFKColumns sets it for every
     * foreign key column, and many passes skip a column once it is set.
     */
    public boolean[] remove; // skip such column
    /**
     * columns whose role has been assigned
     */
    public boolean[] assigned;
    // id of the date column in the table
    public int dateColumnId = 0;
    /**
     * Filled from the hard time hint's name when empty. The literal [time] makes
     * generateHardHintedColumnsDesignation keep the date column but not call createDateDimension
     * there, while an empty name drops the date column.
     */
    public String dateDimString;        // dimension name to be created based on the data column dateColumnId
    // will be used while detecting time hierarchy
    private ArrayList<Integer> timeHierrarchy;
    /**
     * number of dimensions (dimensions are numbered from 1 ... dimcnt): counts the number of
     * dimensions. Dimension Number (cnt) starts from 1. This is the count of dimensions (actually,
     * count of data set columns with "dimension" suppling data besides a measure, including PK).
     */
    public int dimcnt = 0;
    /**
     * dimension id for a base column, 0 otherwise (column id to dimension id)
     */
    public int[] base;
    /**
     * base reference: the base column id of the dimension that contains the field, the originater
     * of this column
     */
    public int[] baseRef;
    /**
     * marked columns
     */
    public boolean[] used;
    /**
     * column with main dimension names: the base column of each dimension, the id of that
     * dimension's base
     */
    public int[] dimbase;

    private boolean measureExists;
    public boolean extremeColumnExists = false; // is there at least one
                                                // aggregation column

    public ColumnType[] columnTypes = null;
    private int columnOffset = 0;
    // number of related columns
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

    // names
    public ArrayList<String> attNames = new ArrayList<String>();
    private ArrayList<String> deletedDimNames = new ArrayList<String>();

    public ArrayList<String> dimNames = new ArrayList<String>();
    public ArrayList<String> colNames = new ArrayList<String>();
    public ArrayList<String> genNames = new ArrayList<String>(); //generation name that corresponds to the column ID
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

    private boolean isColumnWithNulls(int colId) {
        return (accuracy > 0) && (nulCount[colId] > nr * (1 - accuracy));
    }

    public String[] getColumnType() {
        return tableFormatScanner.getColumnType();
    }

    public String getColumnType(int columnId) {
        String[] columnType = tableFormatScanner.getColumnType();
        if (columnType != null && columnType.length > (columnId) && columnId > 0) {
            return columnType[columnId];
        } else {
            return null;
        }
    }

    public boolean isColumnWithNulls(String colName) {
        int colId = columnNameToId(colName);
        if (colId == 0) {
            AnalysisLogger.log("Did not match " + colName + " in " + headerText);
            return false;
        } else {
            return (accuracy > 0) && (nulCount[colId] > nr * (1 - accuracy));
        }
    }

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
    private ArrayList<String> dateDimensionLeaves; // this valiable is sent according to hard hint that sets it to the dimension hierarchuy
    private MemberTree dateDimension;
    private Calendar maxDate;
    private Calendar minDate;
    private NamingPriority namingPriority;
    private String tableName = null;
    // user provided column flags
    /**
     * Defaults to column 0: the default single entry 0 means no primary key column. A single entry
     * means a single-column primary key. isOAVDim(int) treats the key as a single column only while
     * the array has exactly one entry, and several steps act only when there is exactly one PK
     * column.
     */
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
    private ColumnDataAttribute[] cda;  // Column Data Attributes

    public AutoCubeData(TableFormatScanner tableFormatScanner, ColumnType[] columnTypes, String excelFile,
            String excelSheetName) {
        this.tableFormatScanner = tableFormatScanner;
        nf = tableFormatScanner.nf;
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

    private int childColumnCount(int colId, boolean withExtreme) {
        int j = colId, cnt = 0;
        for (int i = 1; i <= nf; i++) {
            if (isO2M(j, i) && (!ignore[i] || withExtreme && extreme[i])) {
                cnt++;
            }
        }
        return cnt;
    }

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

    private ArrayList<Integer> fixDimondHierarchy(ArrayList<Integer> hierColumns) {
        ArrayList<Integer> removed = new ArrayList<Integer>();
        for (int y = hierColumns.size() - 1; y > 1; y--) {
            int c1 = hierColumns.get(y - 1);
            int c2 = hierColumns.get(y);
            int c3, c0 = hierColumns.get(0);
            c3 = hierColumns.get(hierColumns.size() - 1);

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
        if (hierColumns.size() > 0) {
            baseColumnId = hierColumns.get(0);
        }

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


        
	private int[] generateTopParentsList(ArrayList<Integer> baseList)
    {        
        int numberOfDecendents[] = new int[nf + 1];
        int tempTopParent[] = new int[nf + 1];
        int topParent[] = new int[nf + 1];
        int count[] = new int[nf + 1];

        Iterator<Integer> it = baseList.iterator();
        while (it.hasNext()) {
            int baseColumnId = it.next();
            tempTopParent[baseColumnId] = getTopParent(baseColumnId);
            numberOfDecendents[baseColumnId] = childColumnCount(tempTopParent[baseColumnId]);
            count[tempTopParent[baseColumnId]]++;
        }
        it = baseList.iterator();
        while (it.hasNext()) {
            int baseColumnId = it.next();
            int topId = tempTopParent[baseColumnId];
            int bestCommonSize = 0;
            if (count[topId] > 1) {
                int bestBaseColumnId = baseColumnId;
                for (int Id = 1; Id <= nf; Id++) {
                    if (tempTopParent[Id] == topId) {
                        int commonSize = AutoCubeBuild.greatestCommonPrefix(headerText.get(topId), headerText.get(Id)).length();
                        if (commonSize > bestCommonSize) {
                            bestCommonSize = commonSize;
                            bestBaseColumnId = Id;
                        }
                        tempTopParent[Id] = 0;
                    }
                }
                count[topId] = -1;
                topParent[bestBaseColumnId] = topId;
            } else if (count[topId] == 1) {
                topParent[baseColumnId] = topId;
            }
        }

        it = baseList.iterator();
        while (it.hasNext()) {
            int baseColumnId = it.next();
            int topId = tempTopParent[baseColumnId];
            if ((count[topId] == -1) && (topParent[baseColumnId] == 0)) {
                topParent[baseColumnId] = getTopParent(baseColumnId, topParent, count);
            }
        }

        return topParent;
    }    
    private void reorderHierarchyAndAttributes(ArrayList<Integer> _hierColumns, ArrayList<Integer> _attrColumns) {
        int maxChildCountId, maxId, bt, origBaseId, origDimId;
        String dimName;
        Iterator<Integer> i;

        if (isHierarchyValid(_hierColumns, _attrColumns)) {
            return;
        }

        ArrayList<Integer> columns, aColumns, gColumns;
        columns = new ArrayList<Integer>();
        aColumns = new ArrayList<Integer>();
        gColumns = new ArrayList<Integer>();
        columns.addAll(_hierColumns);
        columns.addAll(_attrColumns);
        dimName = getDimensionName(getDimensionId(columns.get(0)));
        maxId = origDimId = origBaseId = 0;
        if (_hierColumns.size() > 0) {
            origDimId = base[origBaseId = _hierColumns.get(0)];
        }
        if (columns.size() > 1) {
            maxId = origBaseId;
            // Move base to the generation, it must be the entity with most unique values
            i = columns.iterator();
            while (i.hasNext()) {
                int columnId = i.next();
                if (uniqCount[maxId] < uniqCount[columnId]) {
                    maxId = columnId;
                }
            }
            gColumns.add(maxId);

            // make all other dimensions attributes
            if (!_hierColumns.isEmpty()) {
                maxChildCountId = _hierColumns.get(_hierColumns.size() - 1);
            } else {
                maxChildCountId = _attrColumns.get(0);
            }
            i = columns.iterator();
            while (i.hasNext()) {
                int columnId = i.next();
                if ((childColumnCount(columnId, true) > childColumnCount(maxChildCountId, true))
                        && (tableFormatScanner.hint[columnId].getReferenceObjectName().equalsIgnoreCase(dimName)
                        || (!tableFormatScanner.hint[columnId].getReferenceObjectName().equalsIgnoreCase(dimName) && !tableFormatScanner.hint[maxChildCountId].getReferenceObjectName().equalsIgnoreCase(dimName)))) {
                    maxChildCountId = columnId;
                }
            }
            if (maxId != maxChildCountId) {
                gColumns.add(maxChildCountId);
            }
            i = columns.iterator();
            while (i.hasNext()) {
                int columnId = i.next();
                if ((maxChildCountId != columnId) && (columnId != maxId)) {
                    if (tableFormatScanner.hint[0].isHardAttributeHint(columnId) || tableFormatScanner.hint[0].isHeaderHintAttribute(columnId) || !isM2O(columnId, maxChildCountId)) {
                        aColumns.add(columnId);
                    } else {
                        gColumns.add(columnId);
                        for (int y = gColumns.size() - 1; y > 0; y--) {
                            int c1 = gColumns.get(y - 1);
                            int c2 = gColumns.get(y);
                            if (isO2M(c1, c2)) {
                                swapArr(gColumns, y, (y - 1));
                            } else if (isM2M(c1, c2)) {
                                if (uniqCount[c1] < uniqCount[c2]) {
                                    swapArr(gColumns, y, (y - 1));
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
            if (gColumns.size() > 2) {
                for (int y = gColumns.size() - 1; y > 0; y--) {
                    int c1 = gColumns.get(y - 1);
                    int c2 = gColumns.get(y);
                    if (isO2O(c1, c2)) {
                        if (!tableFormatScanner.hint[0].isHardHint(c2)) {
                            aColumns.add(c2);
                            int index = y;
                            gColumns.remove(index);
                        }
                    } else if (isM2M(c1, c2) && y > 1) {
                        int c0 = gColumns.get(y - 2);
                        int colId = c2;
                        int index = y;
                        if (isM2M(c1, c0)) {
                            colId = c1;
                            index = y - 1;
                        }
                        if (!tableFormatScanner.hint[0].isHardHint(colId)
                        && !tableFormatScanner.hint[0].isHeaderHintGeneration(colId)) {
                            aColumns.add(colId);
                            gColumns.remove(index);
                        }
                    }
                }
            }
            if (gColumns.isEmpty()) {
                bt = aColumns.indexOf(origBaseId);
                if (bt >= 0) {
                    aColumns.remove(bt);
                }
                gColumns.add(origBaseId);
            }
            if (gColumns.size() == 1 && aColumns.size() > 0) {
                i = aColumns.iterator();
                while (i.hasNext()) {
                    int columnId = i.next();
                    if (!tableFormatScanner.hint[0].isHardAttributeHint(columnId)) {
                        gColumns.add(columnId);
                        aColumns.remove(aColumns.indexOf(columnId));
                        break;
                    }
                }
            }
            int baseId = gColumns.get(0);
            base[baseId] = origDimId;
            // Save result
            i = columns.iterator();
            while (i.hasNext()) {
                int columnId = i.next();
                this.attribute[columnId] = aColumns.contains(columnId) ? baseId : 0;
                this.baseRef[columnId] = baseId;
            }
            _hierColumns.clear();
            _hierColumns.addAll(gColumns);
            _attrColumns.clear();
            _attrColumns.addAll(aColumns);

            ArrayList<Integer> removed = fixDimondHierarchy(_hierColumns);
            ArrayList<Integer> removed2 = fixDimondHierarchy(_hierColumns);
            removed.addAll(removed2);

            i = removed.iterator();
            while (i.hasNext()) {
                int columnId = i.next();
                this.attribute[columnId] = baseId;
                this.assigned[columnId] = true;
                this.baseRef[columnId] = baseId;
            }
            _attrColumns.addAll(removed);
        }
    }
    private boolean isHierarchyValid(ArrayList<Integer> _hierColumns, ArrayList<Integer> _attrColumns) {
        int colId1, colId2;
        int maxChildCountId;

        colId1 = 0;
        if (_hierColumns.isEmpty() && _attrColumns.isEmpty()) {
            return true;
        } else {
            if ((_hierColumns.size() <= 1) && (_attrColumns.size() > 0)) {
                return false;
            }
        }

        ArrayList<Integer> columns = new ArrayList<Integer>();
        columns.addAll(_hierColumns);
        columns.addAll(_attrColumns);
        if (!_hierColumns.isEmpty()) {
            maxChildCountId = _hierColumns.get(_hierColumns.size() - 1);
        } else {
            maxChildCountId = _attrColumns.get(0);
        }
        Iterator<Integer> i = columns.iterator();
        while (i.hasNext()) {
            int columnId = i.next();
            if (childColumnCount(columnId, true) > childColumnCount(maxChildCountId, true)) {
                maxChildCountId = columnId;
            }
        }
        if (maxChildCountId != _hierColumns.get(_hierColumns.size() - 1)) {
            return false;
        }

        i = _hierColumns.iterator();
        while (i.hasNext()) {
            colId2 = i.next();
            if (colId1 == 0) {
                colId1 = colId2;
            } else {
                if (uniqCount[colId1] < uniqCount[colId2]) {
                    return false;
                }
                if (isM2O(colId2, colId1)) {
                    return false;
                }
                if (isM2O(maxChildCountId, colId1)) {
                    return false;
                }
                colId1 = colId2;
            }
        }
        if (colId1 == 0) {
            return false;
        }

        colId1 = _hierColumns.get(0);
        i = _attrColumns.iterator();
        while (i.hasNext()) {
            colId2 = i.next();
            if (uniqCount[colId1] < uniqCount[colId2]) {
                return false;
            }
            if (isM2O(colId2, colId1)) {
                return false;
            }
        }

        return true;
    }
    private boolean between(int baseColumnId, int columnId, int topParent) {
        return isM2O(columnId, topParent) && isO2M(columnId, baseColumnId);
    }
    private boolean isConstrainsHierarachy()
    {
        if (constraintColumnsId != null && constraintColumnsId.size() > 2)
        {
            for(int sId = 0; sId < constraintColumnsId.size()-1; sId++)
            {
                int cId1 = constraintColumnsId.get(sId);
                int cId2 = constraintColumnsId.get(sId + 1);
                if (!isM2O(cId1, cId2))
                {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    

    private void sortConstrains() {
        if (constraintColumnsId != null && constraintColumnsId.size() > 2) {
            boolean changed = true;
            while (changed) {
                changed = false;
                for (int sId = 0; sId < constraintColumnsId.size() - 1; sId++) {
                    int sUniqCnt = uniqCount[constraintColumnsId.get(sId)];
                    int nUniqCnt = uniqCount[constraintColumnsId.get(sId + 1)];
                    if (sUniqCnt < nUniqCnt) {
                        int tmp = constraintColumnsId.get(sId);
                        constraintColumnsId.set(sId, constraintColumnsId.get(sId + 1));
                        constraintColumnsId.set(sId+1, tmp);
                        changed = true;
                    }
                }
            }
        }
    }     
        
    public boolean isConstarain() {
        return (constraintColumnsId != null && constraintColumnsId.size() > 1);
    }
    public boolean isConstarain(int colId) {
        return isConstarain() && constraintColumnsId.contains(colId);
    }
    

    private void generateBasicDimensions() {
        ArrayList<Integer> bases;
        boolean hasText, attributesFound;
        boolean dimondHierarchy;

        attributesFound = false;
        int cId = 0;
        do {
            analyzeUpdateOneMany(true);
            analyzeModifyOneMany();
            bases = getBaseColumnList();
            int baseTopParent[] = generateTopParentsList(bases);
            Iterator<Integer> it = bases.iterator();
            attributesFound = false;
            while (it.hasNext()) {
                int baseColumnId = it.next();
                int topParent = getTopParent(baseColumnId, baseTopParent);
                if (this.assigned[baseColumnId]) {
                    continue;
                }
                dimondHierarchy = false;
                dimcnt = dimcnt + 1;
                this.base[baseColumnId] = dimcnt;
                this.dimbase[dimcnt] = baseColumnId;
                this.baseRef[baseColumnId] = baseColumnId;
                this.assigned[baseColumnId] = true;
                hasText = aliasChainHasText(baseColumnId);
                ArrayList<Integer> hierColumns = new ArrayList<Integer>();
                hierColumns.add(baseColumnId);
                this.assigned[topParent] = true;
                baseRef[topParent] = baseColumnId;
                if (hasText == false) {
                    hasText = aliasChainHasText(topParent);
                }
                for (int columnId = 1; columnId <= nf; columnId++) {
                    if ((!this.assigned[columnId]) && between(baseColumnId, columnId, topParent) && (!this.ignore[columnId]) && (!this.remove[columnId]) && (((!this.none[columnId]) && ((!this.noChild[columnId]) || isOAVDim()) && ((!this.noParent[columnId]) || isOAVDim())) || tableFormatScanner.hint[0].isIntrinsicHints(baseColumnId, columnId)) && !this.tableFormatScanner.hint[0].isHardAttributeHint(columnId)) {
                        if (hasText == false) {
                            hasText = aliasChainHasText(columnId);
                        }
                        hierColumns.add(columnId);
                        this.assigned[columnId] = true;
                        this.baseRef[columnId] = baseColumnId;
                        for (int y = hierColumns.size() - 1; y > 1; y--) {
                            int c1 = hierColumns.get(y - 1);
                            int c2 = hierColumns.get(y);
                            if (isO2M(c1, c2)) {
                                swapArr(hierColumns, y, (y - 1));
                            } else if (isM2M(c1, c2)) {

                                if (uniqCount[c1] < uniqCount[c2]) {
                                    swapArr(hierColumns, y, (y - 1));
                                }
                                dimondHierarchy = true;                                
                            } else {
                                break;
                            }
                        }
                    }
                }
                if (isConstrainsHierarachy())
                {///All must be assigned in this case
                    hierColumns = constraintColumnsId;
                    fixHeirarchyAssign(hierColumns);
                    topParent = hierColumns.get(hierColumns.size()-1);
                }
                else if (topParent != baseColumnId) {
                    hierColumns.add(topParent);
                }
                dimGenColumns.set(dimcnt, hierColumns);

                if (dimondHierarchy) {
                    fixDimondHierarchy(dimGenColumns.get(dimcnt));
                }

                for (int columnId = 1; columnId <= nf; columnId++) {
                    if ((isO2M(columnId, baseColumnId) || ((isO2O(baseColumnId, columnId) && !this.none[columnId] && !this.noChild[columnId]) || this.tableFormatScanner.hint[0].isIntrinsicHints(baseColumnId, columnId))) && !this.ignore[columnId] && !this.assigned[columnId] && !this.remove[columnId]) {
                        if (((this.tableFormatScanner.hint[0].isIntrinsicHints() == false) || this.tableFormatScanner.hint[0].isIntrinsicHints(baseColumnId, columnId)) && (dimDesignationMode != DimDesignationMode.DIM_DESIGNATION_MODE_OAV && dimDesignationMode != DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS || !isTypeNumericHinttedAsMeasure(columnId)) && (dimDesignationMode != DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS)) {
                            if (hasText == false) {
                                hasText = aliasChainHasText(columnId);
                            }
                            attr.get(dimcnt).add(columnId);
                            if (attribute[columnId] == 0) {
                                attribute[columnId] = baseColumnId;
                            }
                            assigned[columnId] = true;
                            baseRef[columnId] = baseColumnId;
                            attributesFound = true;
                        }
                    }
                }

                // Verify that dimension is not string based and delete it
                if (hasText == false) {
                    for (int columnId = 1; columnId <= nf; columnId++) {
                        // Do not check attributes which already belong to another hierarchy
                        if (((isO2M(columnId, baseColumnId)) || ((isO2O(baseColumnId, columnId)))) && ((!none[columnId]) && (!noChild[columnId])) && (baseRef[columnId] == baseColumnId) && (!remove[columnId])) {
                            hasText = aliasChainHasText(columnId);
                            if (hasText) {
                                break;
                            }
                        }
                    }
                }
                if (hasText) {
                } else {
                    if (isDimWithDimHint(dimcnt) || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM) {
                    } else {
                        Iterator<Integer> i = hierColumns.iterator();
                        while (i.hasNext()) {
                            int columnId = i.next();
                            if (isDBColumnIsOfNumericType(columnId)) {
                                measure[columnId] = true;
                                //As it is numeric - make numeric measure
                                base[columnId] = baseRef[columnId] = 0;
                                moveAliasesToMeasures(columnId);
                                attribute[columnId] = 0;                                
                            } else { // Remove dimension from the list
                                assigned[columnId] = false;
                            }
                        }
                        ArrayList<Integer> attrColumns = attr.get(dimcnt);  
                        i = attrColumns.iterator();
                        while (i.hasNext()) {
                            int columnId = i.next();
                            if (isDBColumnIsOfNumericType(columnId)) {
                                measure[columnId] = true;
                                baseRef[columnId] = 0;
                                moveAliasesToMeasures(columnId);
                                attribute[columnId] = 0;
                            } else { // Remove dimension from the list
                                assigned[columnId] = false;
                            }
                        }                       
                        //Delete dimension and drop the counter
                        dimGenColumns.remove(dimcnt);
                        attr.remove(dimcnt);
                        dimcnt = dimcnt - 1;
                        continue;
                    }
                }
            }
        } while (attributesFound && (dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS));
        fillAttributeAndbaseRefArray();

        if (isOAVDim()) {
        }
    }
    private void fixHeirarchyAssign(ArrayList<Integer> hier)
    {
        for(int cId : hier)
        {
            clearColumnAssignment(cId);
            moveColumnToDimension(cId, 1, 0);
        }
    }    
    private void fillAttributeAndbaseRefArray() {
        alternate = new int[nf + 1];
        ArrayList<Integer> A, D;
        int gen = 0;
        for (int dId = 1; dId <= dimcnt; dId++) {
            D = dimGenColumns.get(dId);
            if (D.size() != 0) {
                int baseCol = D.get(0);
                dimbase[dId] = baseCol;
                gen = D.size() - 1;
                A = attr.get(dId);
                for (int j = 0; A.size() > j && A.get(j) != 0; j++) {
                    int dscId = A.get(j);
                    for (int k = gen; k >= 0; k--) {
                        if (isO2M(dscId, D.get(k))
                                || isO2O(dscId, D.get(k))) {
                            // Attribute found, save parent generation
                            attribute[dscId] = D.get(k);
                            baseRef[dscId] = baseCol;
                            break;
                        }
                    }
                }

                //Verify that all attributes are assigned
                for (int j = 0; A.size() > j && A.get(j) != 0; j++) {
                    if (attribute[A.get(j)] == 0) {
                        assigned[A.get(j)] = false;
                        attr.get(dId).remove(j);
                        j--;
                    }
                }

                for (gen = 0; gen < D.size() && D.get(gen) != 0; gen++) {
                    baseRef[D.get(gen)] = baseCol;
                }
            }
        }
    }
    private void verifyAndSwitchLargestColumnToGeneration() {
        for (int dId = 1; dId <= dimcnt; dId++) {
            ArrayList<Integer> dim = dimGenColumns.get(dId);
            Iterator<Integer> i = dim.iterator();
            while (i.hasNext()) {
                int cId = i.next();
                verifyAndSwitchLargestColumnToGeneration(cId);
            }
        }
    }
    private void verifyAndSwitchLargestColumnToGeneration(int columnId) {
        int dimId = getDimensionId(columnId);
        if (dimId != 0) {
            if (attribute[columnId] == 0 || PKColumnId.length !=1 || columnId == PKColumnId[0]) {
                int baseColumnId = baseRef[columnId];
                if (tableFormatScanner.hint[0].isHardBase(baseColumnId)) {
                } else {
                    // Find the attribute of this column with the most unique values
                    int maxColId = columnId;
                    for (int colId = 1; colId <= nf; colId++) {
                        if ((attribute[colId] == columnId) && (uniqCount[colId] > uniqCount[maxColId])) {
                            maxColId = colId;
                        }
                    }
                    if (maxColId != columnId) {
                        attribute[columnId] = maxColId;
                        Iterator<Integer> i = attr.get(dimId).iterator();
                        int index = 0;
                        while (i.hasNext()) {
                            int cId = i.next();
                            if (cId == maxColId) {
                                attr.get(dimId).set(index,  columnId);
                                if (base[columnId] != 0) {
                                    // Replace base reference in baseRef
                                    for (int colId = 1; colId <= nf; colId++) {
                                        if (baseRef[colId] == columnId) {
                                            baseRef[colId] = maxColId;
                                        }
                                    }
                                    base[columnId] = 0;
                                    base[maxColId] = dimId;
                                    dimbase[dimId] = maxColId;
                                }
                                attribute[maxColId] = 0;
                            } else {
                                index++;
                            }
                        }
                        i = dimGenColumns.get(dimId).iterator();
                        index = 0;
                        while (i.hasNext()) {
                            int cId = i.next();
                            if (cId == columnId) {                             
                                dimGenColumns.get(dimId).set(index, maxColId);
                                break;
                            }
                            else {
                                index++;
                            }
                        }
                    }
                }
            }
        }
    }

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

			if (dimGenColumns.get(origDimId).size() == 0) {
				//Dimension is totally empty. Should delete:
				if (dimNames.size() > origDimId) {
					deletedDimNames.set(origDimId , dimNames.get(origDimId));
					dimNames.set(origDimId, "");
				}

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
				if(((columnTypes[cId] == ColumnType.DATE) && tableFormatScanner.isDBColTimeDate(cId)) || acceptTextDate) return true;
			}
		}
		return false;
	}

	private boolean isOAVDim(int colId) {
		return (PKColumnId.length == 1) && (PKColumnId[0] == colId);
	}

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

		public void moveColumnToDimension( int colId, int newDimId, int origDimId ) { // when origDimId is 0, it called at the first time
			if( 0 == origDimId )
				origDimId = getDimensionId( colId );

			int newDimBaseColumnId  = dimbase[newDimId];

				// try to detect the OAV's OBJECT column
			  if( 0 == newDimBaseColumnId && this.isOAVDim() && 1 == PKColumnId.length ) {
				  newDimBaseColumnId = dimbase[newDimId] = PKColumnId[0];
				  // the OBJECT column, that we've just recognized here is always the Level 1, so...
				  if( 0 == dimcnt)
					  dimcnt++;
			  }
			clearColumnAssignment( colId );

			if( ( this.isHardExtremeMultiValue( colId ) && !isHardExtremeMultiValue( newDimBaseColumnId ) )
					|| ( isExtremeMultiValue( colId ) && !isExtremeMultiValue( newDimBaseColumnId ) )
					|| ( isExtremeMultiValue( newDimBaseColumnId ) && PKColumnId[0] == colId && 1 == PKColumnId.length ) ) 
			  // well, if the colId is an extreme multi-value column, it deserves being base of newDimId
			{ 
				if( isExtremeMultiValue( colId )) {//either Hard or Soft Extreme Multi-Value
					// swap the base newDimBaseColumnId is not valid colId
					for( int i = 1; i <= nf; i++ )
						if( baseRef[i] == newDimBaseColumnId ) // detected all columns that reference to that old base
							baseRef[i] = colId; // swap with new base(overwrite reference)
					base[newDimBaseColumnId] = 0;
					base[colId] = newDimId;
					baseRef[colId] = colId;
					dimbase[newDimId] = colId;
					dimGenColumns.get(newDimId).add(0, colId); // now colId is the base of newDimId
				}else { // just the reference will suffice
	// the colId will be treated as Attribute
					baseRef[colId] = dimbase[newDimId];
					attribute[colId] = dimbase[newDimId];
					attr.get(newDimId).add( colId );
					attNames.set(colId, getDimensionColName( colId));
				}
				assigned[colId] = true;
				// Adjust dimension node's name by newDimId columns that gave rise to appearance of that Extreme Column	
				// if possible, strip the column's name of this part and assign what is left to the dimension
				// where the Extreme-Value column is base
				String newDimName = getDimensionName(newDimId);	
				String commonName = AutoCubeBuild.greatestCommonPrefix( newDimName, getDimensionName(origDimId) );
				if (!commonName.equals("")) {
					char c = commonName.charAt(commonName.length() - 1);
					if (c == '.' || c == '_' || c == ' ')
						commonName = commonName.substring(0, commonName.length() - 1);
					if (commonName.length() > 3 && !commonName.equals(newDimName))
						dimNames.set(newDimId, commonName);
				}
				
				if( origDimId != 0 && origDimId != newDimId && dimGenColumns.get(origDimId).contains(colId) ) {
					// origDimId and newDimId cannot be the same, except the first call from outside when origDimId is set to 0
					// extrime value appeared in the origDimId should be the base of this dimension and removed.
					dimGenColumns.get(origDimId).remove( 0 ); 
					deletedDimNames.set(origDimId,dimNames.get(origDimId));
					dimNames.set(origDimId,  "");
					assigned[colId] = true;// to avoid to the attribute of new generation
				}

			} else {
				clearColumnAssignment( colId, origDimId );

				if( tableFormatScanner.hint[0].isHeaderHintSkip(colId ) ) // the user wants it be dropped out
					; // do nothing
				else if( dimGenColumns.get(newDimId).contains(colId))
					; // do nothing
				else if( newDimId == 0  ) { // that is measure data column
					measure[colId] = true;
					attribute[colId] = 0;
					assigned[colId] = true;
				} else { // proceed as a generation column in newDimId
					
					// the new Generation Dimension.
					if( tableFormatScanner.hint[0].isHeaderHintGeneration( colId) ) {
						int gen = tableFormatScanner.hint[0].getGenerationNumber(colId );
						if(gen >= dimGenColumns.get(newDimId).size() ) 
							dimGenColumns.get(newDimId).add( colId );
						else { 
							int currentGenColId = dimGenColumns.get(newDimId).get(gen );
							int currentGenHint = tableFormatScanner.hint[0].getGenerationNumber(currentGenColId );
							if (currentGenHint < gen) 
								dimGenColumns.get(newDimId).add( gen, colId );
							else if( currentGenHint == gen && uniqCount[currentGenColId] < uniqCount[colId] ) 
								dimGenColumns.get(newDimId).add( gen, colId );
							else if( currentGenHint > gen && gen < dimGenColumns.get(newDimId).size() ) 
								dimGenColumns.get(newDimId).add( gen, colId ); // insert before the current GEN were encountered.
							else
								dimGenColumns.get(newDimId).add(  colId ); // add to the end of 'dim.GenCols[d]'
						}
						baseRef[colId] = dimGenColumns.get(newDimId).get(0);
						if( 0 == gen ) { // if it is the base
							base[colId] = newDimId;
							dimbase[newDimId] = colId;
							baseRef[colId] = colId; // main reference is on itself
						}
					} else {
						ArrayList<Integer> newDim = dimGenColumns.get(newDimId);
						boolean isAttr = tableFormatScanner.hint[0].isHeaderHintAttribute(colId);
						int cBaseId = newDim.size() == 1 ? newDim.get(0) : -1;
						if( newDim.size() < 1 && !isAttr )
							newDim.add(colId);
						else if( newDim.size() == 1 && !isAttr &&( this.extreme[cBaseId] || this.extreme[colId] ) ) { //insert to the head of the list(as it becomes the base of the dimension)
							if( uniqCount[cBaseId] < uniqCount[colId] )
								newDim.add( 0, colId );
							else
								newDim.add( colId );
						} else if( newDim.size() < 1 )
							newDim.add( colId );
						else if( uniqCount[ newDim.get(newDim.size() - 1) ] > uniqCount[colId] && areColumnsRelated( newDim.get(newDim.size() - 1), colId ) )
							newDim.add( colId );
						else {// Add as attribute. 
							attribute[colId] = dimbase[newDimId];
							attr.get(newDimId).add(colId);
							if (colNames != null && colNames.size() > colId)
								attNames.set(colId,  getDimensionColName( colId) );
						}
						baseRef[colId] = dimbase[newDimId]; // is it proper or maybe the source refer to the flat column ?
					} 
					assigned[colId] = true;
				}
			}
		}

		private boolean isExtremeMultiValue(int colId) {
			return( this.isHardExtremeMultiValue( colId ) || isSoftExtremeMultiValue( colId ) );
		}

		public boolean isHardExtremeSingleValue(int colId) {
			return extreme[colId]&& uniqCount[colId] == 1;
		}

		public boolean isSoftExtremeSingleValue(int colId) {
			return extreme[colId]&& uniqCount[colId] == 2;
		}

		public boolean isHardExtremeMultiValue(int colId) { // always consider PK column as such (one column)
			return ( extreme[colId] && (o2mCnt[colId] + o2oCnt[colId] == nf ) )
					|| uniqCount[colId] >= nr || columnsValues[colId].size() >= nr || 
					( 1 == PKColumnId.length &&  PKColumnId[0] == colId ) ;
		}
		
		public boolean isSoftExtremeMultiValue(int colId) {
			return  extreme[colId]
					&& (	m2oCnt[colId] + o2oCnt[colId] + extremeCount >= nf 
							|| columnsValues[colId].size() > nr * .999	);
    	}

	public void mergeExtremeColumnsToExistingDimensions() { // search for a name that can be partialy matched and can be a part DIM hierarchy
		if( !( dimDesignationMode  == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM || dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM )) {
			for( int d0 = 1; d0 <= dimcnt; d0++ ) {
				if( d0 <= 0 || isDimWithTextColumn( d0 ) || isDimWithDimHint( d0 ) )
					continue;
				if( isDimWithExtremeMultiValueWithDuplicates( d0 ) )
					convertDimColumnsToMeasures( d0 );
			}
		}
		for ( int i = 1, origDimId, newDimId, inermediateDimId; i <= nf; i++) {
			if(measure[i]  || !extreme[i] || remove[i] )
				continue;
			if(tableFormatScanner.hint[0].isHardHint(i))
				continue;// keep as is;
			origDimId = getDimensionId(i);
			for( newDimId = 1; newDimId <= dimcnt; newDimId++) {
				if( assigned[i] || newDimId == origDimId ) // cid is atached (thru several stages) to another dimension(columnNames like dim child.dim parent) or is a candidate dim in the same diml.
					continue;
				String newDimName = getDimensionName( newDimId );//the dimension name yet can shift
				String commonName = AutoCubeBuild.greatestCommonPrefix( newDimName, origDimId > 0? getDimensionName( origDimId ): getDimensionColName( i) );
				if( commonName.length() >= 3 ) { // a common word
					// First, the very column
					moveColumnToDimension( i, newDimId, origDimId );

					// Second, the origin dimension merge or(and) might be left completely empty - move attributes until the current Dimension is not empty
					for (int deadLock = 0; dimGenColumns.get(origDimId).size() == 0 && attr.get(origDimId).size() > 0 && deadLock++ < 10000;) {
							moveColumnToDimension(attr.get(origDimId).get(0), newDimId, origDimId);
					}
				
					// Third, the origin dimension was empty and the search space is looking for reasonable column names to merge all of them(where before) into the new dimension
					for( int j = 1; j <= nf; j++) {
						if( measure[j]  || (extreme[j] && !remove[j]) )
							continue;
						inermediateDimId = getDimensionId(j);
						if( inermediateDimId == newDimId ) // cid is atached (thru several stages) to another dimension(columnNames like dim child.dim parent) or is a candidate dim in the same diml.
							continue;
						if( i == j )
							continue;

						commonName = AutoCubeBuild.greatestCommonPrefix( newDimName, getDimensionColName( j ) );
						if( commonName.length() >= 3  && uniqCount[j] <= uniqCount[i] 
							&& dimGenColumns.get(getDimensionId(j)).size() == 1
							&& ( attr.get(getDimensionId(j)) == null || attr.get(getDimensionId(j)).size() == 0)
						) { // a common word

							LOG.debug( "merge column " + j + " with column " + i + " into dim " + newDimId );

							clearColumnAssignment(j, inermediateDimId );
							moveColumnToDimension( j, newDimId, inermediateDimId );
						}
					}
					 // 4. merge those dims that columnNames's can match common word with this extreme multi-value column's columnNames 
					for( int dimId = 1; dimId <= dimcnt; dimId++ ) {
						if( dimGenColumns.get(dimId).size() <= 1 ||  dimId == newDimId )// when the new hierarchy exist
							continue;				
						commonName = AutoCubeBuild.greatestCommonPrefix( newDimName, getDimensionName( dimId ) );
						if( commonName.length() >= 3 ) { // a common word
							mergeDimensionIntoDimension( dimId, newDimId );
						} 
					}
					break;// the process for a cat column is complete
				}
			}
		}
	}

	private void mergeAttributeHintedFlatDimensionsToExistingExtremeDimensions() {
		int dimId = 0;

		// first, identify extreme dim
		for( int dId = 1; dId <= dimcnt; dId++ ) {
			if( !dimGenColumns.get(dId).isEmpty() ) {
				int baseId = dimbase[dId];
				if( baseId != 0 ) {
					if( isHardExtremeMultiValue( baseId  )) {
						dimId = dId;
					} else if( isSoftExtremeMultiValue( baseId  ) && dimId == 0 )
						dimId = dId;
				}
			}
		}

		if( dimId > 0 ) { // an extreme dimension is already in place.
			for( int d0 = 1; d0 <= dimcnt; d0++ ) {
				if( !dimGenColumns.get(d0).isEmpty() ) {
					int cId = dimbase[d0];
					if( dimGenColumns.get(d0).size() != 1 || !attr.get(d0).isEmpty() || !tableFormatScanner.hint[0].isHeaderHintAttribute(cId) || d0 == dimId )
						continue;
					mergeDimensionIntoDimension( d0, dimId );
				}
			}
		}
	}

	private void mergeNotAssignedColumnsAndCommonPerfixNameFlatDimensionsToExistingExtremeDimensions() {
		ArrayList<Integer>  extremeHardDims = new ArrayList<Integer>(), extremeSoftDims = new ArrayList<Integer>();
		int xDimId = 0;
		for( int dId = 1; dId <= dimcnt; dId++ ) {
			if( !dimGenColumns.get(dId).isEmpty() ) {
				int baseId = dimbase[dId];
				if( baseId != 0 ) {
					if( isHardExtremeMultiValue( baseId  ))
						extremeHardDims.add( dId );
					
					else if( isSoftExtremeMultiValue( baseId  ) ) 
						extremeSoftDims.add( dId );
				}
			}
		}
		if( extremeHardDims.size() > 0 || extremeSoftDims.size() > 0 ) {
			xDimId = extremeHardDims.size() > 0? extremeHardDims.get( extremeHardDims.size()-1 ) : extremeSoftDims.get(0);// quasi-Date or the last Extreme - Assume the last extreme dimension
			// Check if the date dimensions, if the last is not thecolumn is the Date, take the second when exists
			if( xDimId > 0 && !dimGenColumns.get(xDimId).isEmpty() && dimGenColumns.get(xDimId).contains(this.dateColumnId )) 
				if( extremeHardDims.size() > 1 ) 
					xDimId = extremeHardDims.get(1);
				else return;
			extremeHardDims.addAll( extremeSoftDims);

			for(int d0 = 1, d1; d0 <= dimcnt; d0++ ) {
				for ( int dimId : extremeHardDims ) {
					if ( dimGenColumns.get(d0).size() == 0 || dimGenColumns.get(d1 = dimId).size() == 0 || d0 == d1)
						continue;
					String newDimName = getDimensionName(dimId), commonName =AutoCubeBuild.greatestCommonPrefix(newDimName, getDimensionName(d0));
					if ( dimGenColumns.get(d0).size() == 1 && attr.get(d0).size() == 0 // there is a single column in the possible dim
							&& commonName.length() >= 3 ) {
						
							// does not check if the dim base == the last dim column levelwize.
							if( this.dateColumnId != dimGenColumns.get(d0).get(0) )
								mergeDimensionIntoDimension( d0, dimId );
						break;
					}//skip committed Datetime column
				}
			}
			
			for( int colId = 1; colId <= nf; colId++ ) {
				if ( assigned[colId] || remove[colId] && colId != this.dateColumnId )
					continue;
				for ( int dimId : extremeHardDims ) {
					if ( dimGenColumns.get(dimId).size() == 0)
						continue;
					String newDimName = getDimensionName(dimId);
					String commonName =AutoCubeBuild.greatestCommonPrefix(newDimName, getDimensionColName( colId));
					if (commonName.length() >= 3) {
						moveColumnToDimension( colId, dimId, 0 );
						break;
					}
				}
			}
			
			// if the common name prefixes can be detected between a single Level dimension .1 its base is not the date(?) column
			// for other scenario see: mergeExtremeColumnsToExistingDimensions
			for( int d0 = 1, d1; d0 <= dimcnt; d0++ ) {
				if( !dimGenColumns.get(d0).isEmpty()
						&& !dimGenColumns.get(xDimId).isEmpty() && d0 != (d1= xDimId) && dimGenColumns.get(d0).size() == 1
						&& attr.get(d0).size() == 0 && this.dateColumnId != dimGenColumns.get(d0).get(0) // there is a single column in the possible dim
						&& HeaderHint.nameRelates(getDimensionNameStrip_Dim(d1), getDimensionNameStrip_Dim(d0)) ) { // default rule on symmetric dimension name match
					mergeDimensionIntoDimension( d0, d1 );
				}
			}
			
			for( int i = 1; i <= nf; i++ ) {
				if ( assigned[i] || remove[i]
						|| tableFormatScanner.hint[0].getTypeVocabularyHint( i )== HintType.MEASURE )
					continue;
				moveColumnToDimension( i, xDimId, 0 );
			}
		}
	}

	private void mergeDimensionIntoDimension(int d0, int d1) {
		int colId = 0, baseColumnId;
		boolean oavFact = dimDesignationMode.equals(DimDesignationMode.DIM_DESIGNATION_MODE_OAV);
		if (d0 == d1 || oavFact && (dimGenColumns.get(d1) == null | dimGenColumns.get(d1).isEmpty()))
			return;
		if (oavFact) {
			colId = dimGenColumns.get(d0).get(0);
			baseColumnId = dimGenColumns.get(d1).get(0);
			if ((wasAlias[baseColumnId] == colId || wasAlias[colId] == baseColumnId)
					&& tableFormatScanner.hint[0].isVocabularyHeaderHintBase(colId)) { // then we want the one with ID to be
																				// the base !

				int d = d1;
				d1 = d0;
				d0 = d;
			}
		}
		// d1 is to be hosting d0
		for(;attr.get(d0).size() > 0;) {
			colId = attr.get(d0).get(0);
			moveColumnToDimension( colId, d1, d0 );
		}
		baseColumnId = dimGenColumns.get(d1).get(0);// append them to the same dimention
		for(;dimGenColumns.get(d0).size() > 0;) {
			colId = dimGenColumns.get(d0).get(0);
			if (oavFact) {
				if (wasAlias[baseColumnId] == colId || wasAlias[colId] == baseColumnId) {
					dimGenColumns.get(d0).remove(0);// drop out
					continue;
				} else
					moveColumnToDimension(colId, d1, d0);
			} else
				moveColumnToDimension(colId, d1, d0);
		}
	}
	
	
	private boolean isDimWithTextColumn(int d1) {
		ArrayList<Integer>hier = dimGenColumns.get(d1), attribs;
		boolean hasText = false;
		for( int colId : hier ) {
			hasText = aliasChainHasText(colId );
			if( hasText )
				break;
		}

		if( !hasText ) {
			attribs = attr.get(d1);
			for( int colId : attribs ) {
				hasText = aliasChainHasText(colId );
				if( hasText )
					break;
			}
		}
		return hasText;
	}

	private boolean isDimWithDimHint(int d1) {
		ArrayList<Integer>hier = dimGenColumns.get(d1), attribs;
		boolean hasHint = false;
		for( int i : hier ) {
			hasHint = tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i );
			if( hasHint )
				break;
		}

		if( !hasHint ) {
			attribs = attr.get(d1);
			for( int i : attribs ) {
				hasHint = tableFormatScanner.hint[0].isHeaderHintPartOfDimension(i );
				if( hasHint )
					break;
			}
		}
		if( !hasHint )
			hasHint = hier.size() == 1 && getWidthMergeCount( hier.get(0)) > 0; // check for word width
		return hasHint;
	}
	private boolean isColumnWithExtremeMultiValueNoDuplicates(int colId ) {
		return m2oCnt[colId] + o2oCnt[colId] >= nf;
	}
	private boolean isDimWithExtremeMultiValueWithDuplicates(int d1) { //Extreme or hard extreme
		ArrayList<Integer>hier = dimGenColumns.get(d1), attribs;
		boolean hasHint = false;
		for( int i : hier ) {
			hasHint = extreme[i] && uniqCount[i] > 1 // exclude single value column
			&& !isColumnWithExtremeMultiValueNoDuplicates( i );
			if( hasHint )
				break;
		}

		if( !hasHint ) {
			attribs = attr.get(d1);
			for( int i : attribs ) {
				hasHint = extreme[i] && uniqCount[i] > 1 && !isColumnWithExtremeMultiValueNoDuplicates( i );
				if( hasHint )
					break;
			}
		}
		return hasHint;
	}
	private void convertDimColumnsToMeasures(int d1) {
		ArrayList<Integer>hier = dimGenColumns.get(d1), attribs;
		for(int cid, hId = hier.size() - 1; hId >= 0; hId--) {
			cid = hier.get( hId );
			clearColumnAssignment( cid, d1 );
			if( remove[cid] || !isDBColumnIsOfNumericType( cid ) )
				continue;
			measure[cid] = true;
			// special: if cid was alias to somebody as a source amend that body as a measure too
			moveAliasesToMeasures( cid );
			assigned[cid] = true;
			used[cid] = true;
			attribute[cid] = 0;
			if( dimGenColumns.get(0).size() > 0 && !dimGenColumns.get(0).contains( cid ) )
				dimGenColumns.get(0).add( cid );
		}
		attribs = attr.get(d1);
		for(int cid, hId = attribs.size() - 1; hId >= 0; hId--) {
			cid = attribs.get( hId );
			clearColumnAssignment( cid, d1 );
			if( remove[cid] || !isDBColumnIsOfNumericType( cid ) )
				continue;
			measure[cid] = true;
			// special: if cid was alias to somebody as a source amend that body as a measure too
			moveAliasesToMeasures( cid );
			assigned[cid] = true;
			used[cid] = true;
			attribute[cid] = 0;
			if( dimGenColumns.get(0).size() > 0 && !dimGenColumns.get(0).contains( cid ) )
				dimGenColumns.get(0).add( cid );
		}
	}

	public void convertAllNumericWithOutDimensionHintsToMeasures( boolean forece ) {
		for ( int d1 = 1; d1 <= dimcnt; d1++ ) {
			if ( isDimWithTextColumn( d1 ) || isDimWithDimHint( d1 ) )
				continue;// do not deal with dims with text values and dims with hints
			convertDimColumnsToMeasures( d1 );
		}
		if( forece && !doesMeasureExist() ) {
			for ( int d1 = 1; d1 <= dimcnt; d1++ ) {
				if ( isDimWithTextColumn( d1 )
						|| !( dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV
								|| dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM
								|| dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM ) )
					continue;// only OAV modes, and no dims with text values
				convertDimColumnsToMeasures( d1 );
			}
		}
	}

	private boolean doesMeasureExist()
	{
		for (int cId = 1; cId <= nf; cId++) {
			if (measure[cId]) 
				return true;
		}
		return false;
	}
	
	public void setColumnsCounts(HashMap<String,Integer> [] columnsValues)
	{
		this.uniqCount = new int [this.nf + 1];
		this.columnsValues = columnsValues;
		for (int i = 1; i<= this.nf; i++)
			this.uniqCount[i] = columnsValues[i].size();
	}
	
	public String getDimensionName(int dimId) {
		return dimNames.size() > dimId  ? dimNames.get(dimId) : "";
	}
	private String getDimensionNameStrip_Dim(int dimId) {
		String name = getDimensionName(dimId);
		if (name.endsWith("_Dim")) 
			name = name.substring(0, name.length() -4);
		return name;
	}
	public int getDimensionId(int colId) {
		int baseColId = baseRef[colId];

		if (attribute[colId] != 0) {
			baseColId = attribute[colId];
			if (base[baseColId] == 0)
				baseColId = baseRef[baseColId];
		}
		return base[baseColId];
		
	}
	
	public ArrayList<String> getAttDimensionNames() {
		return attNames;
	}
	
	public String getDimensionColName(int colId) {
		return colNames.size() > colId  ? colNames.get(colId) : "";
	}
	
	public String getDimensionGenName(int colId) {
		return genNames.size() > colId  ? genNames.get(colId) : "";
	}

	
	public int  getColumnOffset() {
		/* use it to start from 1 instead of 0 , starts from 0 line for Excel */
		return this.columnOffset;
	}
	/**
	 * use the setter to start counting columns from 1 not 0.
	 * @param columnOffset
	 */
	public void setColumnOffset(int columnOffset) {
		this.columnOffset=columnOffset;
	}

	private void seto2mCnt(int o2mCnt[]) {
		this.o2mCnt = o2mCnt;
	}

	private void  setm2oCnt(int m2oCnt[]) {
		this.m2oCnt = m2oCnt;
	}

	private void  seto2oCnt(int o2oCnt[]) {
		this.o2oCnt = o2oCnt;
	}
	
	public int getMatchingDimId(int columnId) {
		String commonName;
		String columnName;
		int baseColumnId;
		int dimId=0;
		// try name match
		for (dimId = 1; dimId <= this.dimcnt; dimId++) {
			columnName = this.getDimensionColName(columnId);
			commonName = 	AutoCubeBuild.greatestCommonPrefix(columnName,getDimensionName(dimId));
			if (commonName.length() >= 3) {
				baseColumnId = dimbase[dimId];
				if ((columnId != 0 && isO2M(baseColumnId,columnId))){	
					break;
				}
			}
		}	
		// otherwise the first non extreme dim with a one to many relation
		if (dimId > this.dimcnt)
			for (dimId = 1; dimId <= this.dimcnt; dimId++) {
				baseColumnId = dimbase[dimId];
				if ((!extreme[baseColumnId] ) && ( columnId != 0 && isO2M(baseColumnId,columnId))){	
					break;
				}
			}
		
        return dimId > this.dimcnt ? 0 : dimId;
	}
	
	public int addNewFlatDimension(int colId, boolean relocateDim) {
		
		clearColumnAssignment(colId);
			
		int dId = 0;
		if (relocateDim)
			dId = findEmptyDimId();
		if (dId <= 0) 
			dId = ++dimcnt;
		this.dimGenColumns.get(dId).add(colId);
		this.dimbase[dId] = colId;
		this.base[colId] = dId;
		this.baseRef[colId] = colId;
		this.assigned[colId] = true;
		this.used[colId] = true;
		
		return dId;
	}

	private void cleanLeftOvers() {
		for (int dimId = 1; dimId <= this.dimcnt; dimId++) {
			if (this.dimGenColumns.get(dimId).size() == 0) {
				while (this.attr.get(dimId).size() > 0) {
					int cId = this.attr.get(dimId).get(0);
					int dId = getDimensionId(cId);
					if ((dId != dimId && !this.attr.get(dId).contains(cId)) || this.dimGenColumns.get(dId).contains(cId))  {
						this.attr.get(dId).add(cId);
					}
					this.attr.get(dimId).remove(0);
				}
			}
		}
		for (int i = 1; i <= this.nf; i++) 
			if (!this.tableFormatScanner.hint[0].isHardAliasHint(i)) {
					this.alias[i] = 0;
			}
	}
	
	private void setEmptyCells(boolean emptyCells[]) {
		this.emptyCells = emptyCells;
	}
	

	private String PF(int colId) {
		return AutoCubeBuild.PF(colId, false,this);
	}
	
	private int  dimWithMaxRelationsTo(int columnId) {
		int dimId = -2;
		int maxRelationsInDim = 0;
		int relationSCount[] = new int[this.dimcnt + 1]; // # of relations to each dim
		if (!this.extreme[columnId] ) {
			for (int cId = 1; cId <= this.nf; cId++)
				if (cId != columnId && !this.extreme[cId] &&  !this.remove[cId] && (this.isO2M(columnId,cId) || this.isM2O(columnId,cId))) {
					int dId = getDimensionId(cId);
					relationSCount[dId] = relationSCount[dId] + 1;
				}
			for (int dId = 1; dId <= this.dimcnt; dId++) 
				if (relationSCount[dId] > maxRelationsInDim) {
					maxRelationsInDim = relationSCount[dId];
					dimId = dId;
				}
		
		}	
		return dimId;
	}
	
	private int bestMatchedDimensionName(int columnId) {
		int dimId = -2;
		int commonLen = 0;
		int baseId;
		String common;
		if (this.tableFormatScanner.isColEmpty(columnId) || this.tableFormatScanner.isColUnknown(columnId) || this.tableFormatScanner.hint[0].isHeaderHintSkip(columnId))
			dimId = -1;

		String columnName = headerText.get(columnId).toLowerCase();

		if (dimId == -2) {
			if (this.tableFormatScanner.isColNumeric(columnId)) {
				if ((this.extreme[columnId]) && (this.tableFormatScanner.hint[0].isHeaderHintMeasure(columnId)))
					dimId = 0;
			}
			else
				if (this.tableFormatScanner.hint[0].isHeaderHintMeasure(columnId) && HeaderHint.multipleCountHint(columnName)) dimId = 0;
		}
		// try relation match
		int dId = this.dimWithMaxRelationsTo(columnId);
		if (dimId == -2 && dId > 0)
				dimId = dId;
		// try name match
		if (dimId == -2) {
			for (int i = 1; i <= this.dimcnt; i++) {
                baseId = dimbase[i];
				if (isO2M(columnId,baseId) || isM2O(columnId,baseId) || (this.extreme[baseId] && this.uniqCount[baseId] > 1)) {		
				   common = AutoCubeBuild.greatestCommonPrefix(this.dimNames.get(i).toLowerCase(),columnName);
					if (common.length() > 2 && (common.length() > commonLen || (common.length() == commonLen && (i == getDimensionId(columnId) ))))
					    {
						commonLen = common.length();
						dimId = i;
					   }
				}
			}
		}

		
		if (dimId==-2 &&this.tableFormatScanner.isColNumeric(columnId) && !this.tableFormatScanner.hint[0].isHeaderHintPartOfDimension(columnId) && (HeaderHint.multipleCountHint(columnName)  || (this.tableFormatScanner.hint[0].isHeaderHintMeasure(columnId))) )
			dimId = 0;
		if (dimId==-2 &&this.tableFormatScanner.isColNumeric(columnId) && !this.tableFormatScanner.hint[0].isHeaderHintPartOfDimension(columnId)  )	
			for (int cId = 1; cId <= this.nf; cId++) 
				if (this.measure[cId] || this.remove[cId]) {
					common = AutoCubeBuild.greatestCommonPrefix(headerText.get(cId).toLowerCase(),columnName);
					if (common.length() > 2)  {
						dimId = 0;
						return dimId;
					}
				}
			
			return dimId;
	}
	
	
	

	private void convertAliasToAttributeAndDims() {
		this.wasAlias = this.alias.clone();
		for (int i = 1; i <= this.nf; i++) {
			if (this.alias[i] != 0 &&  !this.used[i] && !this.assigned[i] && !this.tableFormatScanner.hint[0].isHardAliasHint(i)) {
			  	int baseAlias = this.alias[i];
		        int baseColumnId = this.baseRef[baseAlias];
		        int dimId = getDimensionId(baseColumnId);
		        if (dimId == 0 && !this.tableFormatScanner.hint[0].isHardMeasureHint(baseAlias)) {
		            this.dimcnt = this.dimcnt + 1;
		            dimId = this.dimcnt;
		            this.dimGenColumns.get(dimId).add(baseColumnId);
		            this.base[baseColumnId] = dimId;
		            this.used[baseColumnId] = true;
		            this.assigned[baseColumnId] = true;
		        }
		        this.baseRef[i] = baseColumnId;
		        this.used[i] = true;
		        this.assigned[i] = true;
		        this.alias[i] = 0;
		   	 	 if (this.baseRef[this.alias[i]] != i) {
		   	 		if (this.dimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_MULTILEVEL_DIMS) {
		   	 		   int index = this.dimGenColumns.get(dimId).indexOf(baseAlias);
		   	 		   if (index >= 0 && baseAlias != i)
		   	 			   this.dimGenColumns.get(dimId).add(index, i);
		   	 		}
		   	 		else {
		   	 			if (this.dimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM 
		   	 				|| this.dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM
		   	 				|| this.dimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_ATTRIBS)
		   	 				this.attribute[i] = wasAlias[i];
		   	 			else
		   	 				this.attribute[i] = baseColumnId;
		           	    this.attr.get(dimId).add(i);
		   	 		}
		         }
			}
		}
	}
	
	private boolean columnNameUnRelates(int cId1, int cId2){
		String name1 = this.tableFormatScanner.getHeaderText(cId1);
		String name2 = this.tableFormatScanner.getHeaderText(cId2);
		if (!(name1.contains(".")) && !(name2.contains(".")))
			return false;
		else
			return !this.tableFormatScanner.hint[0].isIntrinsicHints(cId1, cId2);	
	}
	
	public void setExtremeCount(int extremeCount) {
		this.extremeCount = extremeCount;
	}
	
	public AutoCubeBuild generateCubeData(Analyze analyzeExcel,TableFormatScanner tableFormatScanner_,boolean createResultFile) throws Exception {
	
		if (tableFormatScanner_!= null ) { // if null then we assume we are doing re Analysis
			this.tableFormatScanner = tableFormatScanner_;
			this.tableFormatScanner.setExcelRowount();
			this.nulCount = this.tableFormatScanner.saxExcelAnalysis.nulCount;
		}
		if (analyzeExcel != null) { // if null then we assume we are doing re Analysis 
			 setExtremeCount(analyzeExcel.getExtremeCount());
			 seto2mCnt(analyzeExcel.geto2mCnt());
			 setm2oCnt(analyzeExcel.getm2oCnt());
			 seto2oCnt(analyzeExcel.geto2oCnt());
			 
		}

		if (tableFormatScanner_ != null) 
			setEmptyCells(this.tableFormatScanner.emptyCells);
         else initAutoCubeData();
        
		this.sortConstrains();

	    boolean OAVDim = this.dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM || this.dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;
		this.isEssbaseExport = this.tableName!=null && OAVDim ? this.tableName.startsWith("AV_ESSBASE_"): false;
		this.generateHardHintedColumnsDesignation(false);
		if (!this.tableFormatScanner.areAllHardHints())
			this.generateCubeData(null);
		if (this.origDimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV)
			ignoreLargeCDcolumns();
		
		//generate generation names
		this.autoCubeBuild.generateColumnNames();
		this.addPostfixToGenerationsAndDimensionNames();
		this.convertFlatMeasureToHierarchyMeasure();
		String errors = this.checkAliases();
		if (!errors.isEmpty()) 
			AnalysisLogger.log(errors);
	
		return autoCubeBuild;

	}
	
    public void generateCubeData(ArrayList<String> fKColumns) throws Exception {
		this.clearDesignationsAndRemoveFKColumns(fKColumns);
        
        this.generateBasicDimensions();

        boolean OAVDim = this.dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_DIM || this.dimDesignationMode == DimDesignationMode.DIM_DESIGNATION_MODE_OAV_SNOWFLAKE_DIM;
		//make sure all measures are flat measures first
        if (!OAVDim && fKColumns == null)
            this.addMeasures();

        // copy over all Aliases that are not measures
        convertAliasToAttributeAndDims();

        
        if (!OAVDim)
            addFlatDimensions();
         else // if OAVdim then convert extreme aliases to attributes
        	convertExtremeBaseAliasToAttribute();
        
        
        autoCubeBuild = new AutoCubeBuild(this);
        autoCubeBuild.generateColumnNames();
                
        mergeIntrinsicDotHints();
                           
        autoCubeBuild.generateColumnNames();
         
		   if (!OAVDim) {
		    //convert what is left
		    convertAllNumericWithOutDimensionHintsToMeasures(false);
		
		   //empty columns back as measures
		    addEmptyColumnsToMeasureByName();
		   }

		 mergeExtremeColumnsToExistingDimensions();
		  //align dim attributes
		  mergeAttributeHintedFlatDimensionsToExistingExtremeDimensions();
		  //Attach non c/g to c/g by common name in non c/g 
		  mergeNotAssignedColumnsAndCommonPerfixNameFlatDimensionsToExistingExtremeDimensions();
		  
		  assignLeftOvers(autoCubeBuild);
		  autoCubeBuild.generateColumnNames();
		  
		  mergeIntrinsicDotHints();  
		  
		  verifyAndSwitchLargestColumnToGeneration();
		 //Verify closeness of levels as Lineage
		  verifyAndMoveToAttributeSmallDiffLevels();
		  if (OAVDim && this.PKColumnId.length == 1) // don't do this on cluster keys
			setPKBaseOfHierarchy();
		  
		  //left over columns to dims / attribute-dims
		  cleanLeftOvers();

          if (!this.doesMeasureExist() && !OAVDim)
              convertAllNumericWithOutDimensionHintsToMeasures(true);
		  this.tableFormatScanner.setMeasureSumDuplicate(this.measureSumDuplicate);
		  
		//verify attribute relations and change by generation
		  if (this.dimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_ATTRIBS_AS_FLAT_DIMS)
			  convertAllAttributesToFlatDimensions();
		  else if (this.dimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_ALL_FLAT ||
			  this.dimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_OAV) {
			  convertAllToFlatDimensions(); 
		  }
	      verifyAttributeGeneration();
	      
		  if (!OAVDim)
	          convertFlatDimensionsWithCommonMeasurePrefix();
		  
		  if (this.origDimDesignationMode ==  DimDesignationMode.DIM_DESIGNATION_MODE_OAV) 
			  removeEmptyColumns();
			 
		  if (this.isEssbaseExport)
			  this.resetHierarchyForEssbaseExport();
		  else
		      if (OAVDim)
		          this.mergeAllDimsAsAttributesToOneDim(); // if OAV then move all dims as attributes to the one and only dim
		  
		  if (this.isOAVDateDim()) { // if its a date oriented Dim
		    autoCubeDateDim = new AutoCubeDateDim(this);
		    autoCubeDateDim.reAnalyzeForDateDim();
		    if (this.wasAnalyzedForDateDimAndFailed) 
		    	autoCubeDateDim = null;
		    AnalysisLogger.log(tableName + " is Date base Dimension: " + headerText);

		  }
	
		  addFKColumnnsDims(fKColumns);	 
		  
	      this.autoCubeBuild.generateColumnNames();

		  this.tableFormatScanner.hint[0].analyzeHeaderHintsRelations(this.tableFormatScanner.getHeaderText());
		  if (!this.isOAVDateDim())
			  setBestGenerationFromAllColumns();
		  forceHardHints(autoCubeBuild);
		  
	      cleanUp();
	      if (!OAVDim && fKColumns != null) // FK columns are measures now, convert them to hierarchy measures
	    	convertFlatMeasureToHierarchyMeasure();  
	      this.cda = this.tableFormatScanner.getColumnDataAttributes();
   	      Analyze.setHEMVwasAliases(this);

   }
	 
	
	public AutoCubeDateDim getAutoCubeDateDim() {
		return this.autoCubeDateDim;
	}

	private void verifyAndMoveToAttributeSmallDiffLevels() {
		for (int dId = 1; dId <= this.dimcnt; dId++) {
			ArrayList<Integer> dim = this.dimGenColumns.get(dId);
			boolean redo = false;
			do {
				redo = false;
				int prevCId = -1;
			    for (int cId : dim) 
				     if (prevCId == -1)
				    	prevCId = cId;
				     else {
				    	if (((double)this.uniqCount[cId] / (double)this.uniqCount[prevCId]) > accuracy) { // detail differs little between 2 levels in hierarchy
				    		redo = changeColumnToAttribute(cId);
				    		if (redo)
				    			break;
				    	}
				   		prevCId = cId;
			    }
			 }
			while(redo);	
		}
	}

	private boolean changeColumnToAttribute(int cId) {
		int dId = this.getDimensionId(cId);
		if (dId <= 0) 
			return false;
		ArrayList<Integer> dim = this.dimGenColumns.get(dId);
		int index = dim.indexOf(cId);			
		dim.remove(index); // remove by index, not by value
		if (index > 0)
			--index;
	    int baseColumnId = dim.get(index);
	    this.attribute[cId] = baseColumnId;
	    this.attr.get(dId).add(cId);
	    return true;

	}
	
	private void addFKColumnnsDims(ArrayList<String> fKColumns) {
		if (fKColumns != null)
		 for (int index = 1; index <= this.nf; index++ ) {
			String colName = this.headerText.get(index);
			if (fKColumns.contains(colName)) {
				this.clearColumnAssignment(index);
				assigned[index] = used[index] = true;
				this.dimcnt = this.dimcnt+1;
				this.dimGenColumns.get(this.dimcnt).add(index);
				this.dimbase[this.dimcnt] = index;
				this.base[index] = this.dimcnt;
				this.baseRef[index] = index;
				this.attribute[index] = 0;
			}
		 }
	}
	private void clearDesignationsAndRemoveFKColumns(ArrayList<String> fKColumns) {
		//clears non measure designations and marks FK columns as removed
		if (fKColumns != null) {
		 for (int index = 1; index <= this.nf; index++ ) {
			String colName = this.headerText.get(index);
			if (!measure[index])
			 this.clearColumnAssignment(index);
			if (fKColumns.contains(colName)) {
				this.assigned[index] = this.used[index] = true;
				this.ignore[index] = this.remove[index] = true;
			}
		 }
		 this.dimcnt = 1;
		}

	}
	
	private void setBestGenerationFromAllColumns() {
		ArrayList<Integer> dim;
		for (int dId  = 1; dId <= this.dimcnt; dId++) { 
			dim = this.dimGenColumns.get(dId);
			if (dim != null && dim.size() > 0)
				setBestGenerationFromAllColumns(dim);
		
		}
		
	}
	
	private void setBestGenerationFromAllColumns(ArrayList<Integer> dim) {
        double grade, bestGrade;
        int bestGenColID;
        long uc;
		for (int genCId : dim) {
			bestGenColID = genCId;
			uc = this.uniqCount[bestGenColID];
			bestGrade = this.gradeColumnIdForGeneration(bestGenColID);
			for (int cId = 1; cId <= this.nf; cId++) {
			 if (getfirstColumnInChain(cId) == getfirstColumnInChain(genCId)) {
				grade = this.gradeColumnIdForGeneration(cId);
				if (bestGrade < grade && uc <= this.uniqCount[cId]) {
					bestGrade = grade;
					bestGenColID = cId;
				}
			 }
			}
			if (genCId != bestGenColID)
				moveColIdToBaseGeneration(bestGenColID, dim);
		}
	}
	
	private int getfirstColumnInChain(int colId) {
		int first = AutoCubeBuild.getfirstColumnInChain(this.attribute, colId);
		return first <= 0 ? colId : first;
	}

	private boolean isColInAttributeHeirarchy( int colId, int searchColId) {
		AutoCubeBuild.getfirstColumnInChain(this.attribute,searchColId);
		int breakout = this.nf;
		while (colId > 0) {
			if (this.attribute[colId] == searchColId)
				break;
			AutoCubeBuild.getfirstColumnInChain(this.attribute,colId);
		    if (this.attribute[colId] > 0 )
			   colId = this.attribute[colId];
		    if (breakout-- < 0) {
		    	System.out.println("Warning: breakout loop in table:" + this.tableName + " columnId:" + searchColId);
		    	break;
			}
		  }
		return colId > 0 && this.attribute[colId] == searchColId;

	}

	private void moveColIdToBaseGeneration(int bestGenColID, ArrayList<Integer> dim) {
		int origGen = getfirstColumnInChain(bestGenColID);
		int ind = dim.indexOf(origGen);

		for (int i = 1; i <= nf; i++) {
			if (attribute[i] == origGen)
				attribute[i] = bestGenColID;
		}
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

		double grade4Name = preferName ? +3d : 0d;
		double grade4Id = preferName ? -1d : +2d;

		HintType type = tableFormatScanner.hint[colId].getTypeVocabularyHint(colId);
		if (type == HintType.BASE) {
			grade = Math.abs(grade4Id * 3d / 2d);
		}
		if (type == HintType.GENERATION) {
			grade = Math.abs(grade4Id);
		}

		if (columnTypes[colId] == ColumnType.TEXT) {
			grade += grade4Name * 0.3d;
		}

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
		double sample2RealRowCountFactor = (double) realRowCount / (double) sampleRowCount;

		return (long) (count * sample2RealRowCountFactor);
	}

	private void verifyAttributeGeneration() {
		for (int cId = 1; cId <= nf; cId++) {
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
		if (common == null || common.length() <= 3) {
			return;
		}

		for (int cId = 1; cId <= nf; cId++) {
			if (!measure[cId] && !tableFormatScanner.hint[0].isHardMeasureHint(cId)) {
				int dimId = getDimensionId(cId);
				if ((dimId <= 0 || (dimGenColumns.get(dimId).size() == 1 && attr.get(dimId).size() == 0))
						&& common.equals(AutoCubeBuild.greatestCommonPrefix(common,
								tableFormatScanner.hint[cId].getObjectName()))
						&& (tableFormatScanner.isColInteger(cId) || tableFormatScanner.isColFloat(cId))) {
					clearColumnAssignment(cId);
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

				if (refObjName.isEmpty() || !(tableFormatScanner.hint[0].isHardMeasureHint(cId)
						|| tableFormatScanner.hint[0].isHardFormulaHint(cId))) {
					refObjName = measureDimName;
				}
				measureRoot.add(objName, refObjName);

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
				for (int i = 0; i < aName.length; i++) {
					dateDimension.add(aName[i], parent);
					parent = aName[i];
				}
			}

			timeHierrarchy = TimeExpandOperations.dateHierarchyTree(
					tableFormatScanner.hint[dateColumnId].getName(), dateColumnId);
		}
	}                   //number of fields
    
    /**
     * expend list of original names to a hierarchy tree based on the date hint
     * @param originalNames
     * @return 
     */
    private ArrayList<String[]> expamdAndFillDateList(ArrayList<String> originalNames) {
         ArrayList<String[]> names = new ArrayList<>();
         String hint = tableFormatScanner.hint[this.dateColumnId].getName().toLowerCase();
         if (hint!=null && hint.equalsIgnoreCase("[time]") && (dateDimensionLeaves==null || dateDimensionLeaves.isEmpty())
             && originalNames!=null && !originalNames.isEmpty()) {
            dateDimensionLeaves = originalNames; // in case the hint is [time]: send to dateHierarchyTree() the array of the dates that exist in the data in order to expand them 
         }
         if ((minDate==null || maxDate ==null) && tableFormatScanner.saxExcelAnalysis!=null){
            minDate = tableFormatScanner.saxExcelAnalysis.getMinDate();
            maxDate = tableFormatScanner.saxExcelAnalysis.getMaxDate();
            if (minDate==null || maxDate ==null){
                tableFormatScanner.saxExcelAnalysis.findDateRangeIfNeeded(this.dateColumnId,dateFormatString);
            }
         }
         if (minDate==null && tableFormatScanner.saxExcelAnalysis!=null){
            minDate = tableFormatScanner.saxExcelAnalysis.getMinDate();
        }
        if (maxDate==null && tableFormatScanner.saxExcelAnalysis!=null){
            maxDate = tableFormatScanner.saxExcelAnalysis.getMaxDate();
        }
        Calendar d = Calendar.getInstance();
        d.setTime(minDate.getTime());
        DateFormat df = new SimpleDateFormat(dateFormatString);
        int stepType = TimeExpandOperations.getMinimalDateStepType(hint);
        int stepAmount = TimeExpandOperations.getMinimalDateStepAmount(hint);
        stepType = Calendar.DAY_OF_MONTH ;// step by day
        stepAmount = 1;// advance one day from min date to max date
        if (dateDimensionLeaves!=null && !dateDimensionLeaves.isEmpty() && hint!=null 
                && hint.equalsIgnoreCase("[time]")){
            for (String baseDate : dateDimensionLeaves) {
                try {
                    d.setTime(df.parse(baseDate));
                } catch (ParseException ex) {
                    continue;
                }
                String[] hier = TimeExpandOperations.dateHierarchyTree(d,hint,baseDate);
                names.add(hier);
            }
        } else {
            do {
                String baseDate = df.format(d.getTime());
                String[] hier = TimeExpandOperations.dateHierarchyTree(d,hint,baseDate);
                names.add(hier);
                d.add(stepType,stepAmount);
            } while (!d.after(maxDate));
        }
        return names;
    }
        
    /**
     * Clear attribute, alias and uda assignments of columns used in dimension hierarchies
     */
    private void cleanUp() {
        boolean[] used = new boolean[nf+1];
        
        for (ArrayList<Integer> dimens : dimGenColumns) {
            for (Integer cId : dimens) {
                attribute[cId] = 0;
                alias[cId] = 0;
                uda[cId] = 0;
                if (used[cId])
                    AnalysisLogger.log("double assignment " +  cId);
                used[cId] = true;
            }
        }
    }
    
    /**
     * In case there are duplicates between the dimensions names and the generations names, 
     * we must add postfix to each name. 
     */
    private void addPostfixToGenerationsAndDimensionNames() {
        ArrayList<String> upperGenNames = new ArrayList<>();
        if (namingPriority==NamingPriority.GENERATIONS){
            addPostfixToGenerationsNames(upperGenNames);
            addPostfixToDimensionNames(upperGenNames);
        } else {
            addPostfixToDimensionNames(upperGenNames);
            addPostfixToGenerationsNames(upperGenNames);            
        }
        
    }
    private void addPostfixToGenerationsNames(ArrayList<String> upperGenNames) {
        HashMap<String,Integer> HashGenNames = new HashMap<>();
        genNames.clear();
        for (int cId=0;cId<=nf;cId++)
                genNames.add("");
        
        for (int cId=1;cId<=nf;cId++) {
            if (attribute[cId]==0 && alias[cId]==0 && uda[cId]==0) {

                String genName = tableFormatScanner.hint[cId].getObjectName();
                genName = AutoCubeBuild.removeRegularOtlRestrictedChars(genName).trim();
                String origGenName = genName;
                int level = 0;
                while(HashGenNames.containsKey(genName) || upperGenNames.contains(genName.toUpperCase())) {
                    if (level==0)  
                        genName = origGenName + "_Gen";
                    else
                        genName = origGenName + "_Gen"+ level;
                    level++;
                }
                HashGenNames.put(genName, 0);
                genNames.set(cId,genName);
            }    
        }
        for (String genName : genNames) {
            upperGenNames.add(genName.toUpperCase());
        }        
    }
    private void addPostfixToDimensionNames(ArrayList<String> upperGenNames) {
        for (int dId=1;dId<=dimcnt;dId++) {
            String dimName = dimNames.get(dId);
            if (dimName!=null && !dimName.equals("") && upperGenNames.contains(dimName.toUpperCase())) {
                if (dimName.length()>25) dimName = dimName.substring(0, 25);
                dimName = dimName + "_Dim";
                int changedDim = dId; // the dimension that will get a new name
                int dupDId = dimNames.indexOf(dimName);
                if (dupDId>0)
                    changedDim = solveDisputeOverDimName( dId,  dupDId, dimName);
                if (changedDim==dupDId && isFlatDim(dupDId)) {
                    dimName = colNames.get(dimGenColumns.get(dupDId).get(0));
                    dimName = AutoCubeBuild.removeRegularOtlRestrictedChars(dimName);
                    if (dimName.length()>25) dimName = dimName.substring(0, 25);
                    dimName = dimName + "_Dim";
                }
                int cnt = 0;
                String newDimName = dimName;
                while (dimNames.contains(newDimName) || upperGenNames.contains(newDimName.toUpperCase())) {
                    newDimName = dimName + cnt++;
                }
                dimNames.set(changedDim, newDimName);  
            }
        }
        for (String dimName : dimNames) {
            upperGenNames.add(dimName.toUpperCase());
        }          
    }

    private int solveDisputeOverDimName (int dId, int dupDId, String dimName) {
        boolean matchDId = false;
        boolean matchDupDId = false;
        if (dimGenColumns!=null) {
            if(isFlatDim(dupDId))
                matchDupDId = dimName.startsWith(colNames.get(dimGenColumns.get(dupDId).get(0)));
            if(isFlatDim(dId))
                matchDId = dimName.startsWith(colNames.get(dimGenColumns.get(dId).get(0)));
            if (matchDupDId) {
                return dId;
            }
            else if (matchDId) {
                dimNames.set(dId, dimName);
                return dupDId;
            }
        }
        return dId;
        
    }
    
    /**
     * check if the column can be converted to measure
     * @param colId
     * @return TRUE if the column can be converted to measure
     */
    private boolean canBeConvertedToMeasure(int colId){
        String refName = tableFormatScanner.hint[0].getReferenceObjectName(colId);
        return (refName==null 
                || refName.equals(dimNames.get(0)) // if this is flat dimension
                || !headerText.get(colId).contains("."));
    }
    /**
     * Convert columns identified as attributes to flat dimensions if the column is 
     * not a valid measure
     */
    private void convertAllAttributesToFlatDimensions() {
        for (int cId=1;cId<=nf;cId++) {
            if ((attribute[cId]!=0)  && !measure[cId] // Attribute not definitely set as measure
                && !tableFormatScanner.hint[0].isHardAttributeHint(cId)) { 
                if (tableFormatScanner.hint[0].getTypeVocabularyHint(cId)==HintType.MEASURE
                        && canBeConvertedToMeasure(cId)
                        && (tableFormatScanner.getColType(cId)==ColumnType.FLOAT
                            || tableFormatScanner.getColType(cId)==ColumnType.INTEGER))
                    addMeasure(cId);
                else 
                    addNewFlatDimension(cId,true);
            }
        }
    }
    
    private void addMeasure(int cId) {
        clearColumnAssignment(cId);
        measure[cId] = true;
        assigned[cId] = true;
        used[cId]     = true;
        attribute[cId] = 0;
    }
    
    /**
     * if there are intrinsic hints that are inside a dimension with name that is not in the list of the dimensions,
     * create a dimension with this name for this column. 
     */
    private void createMissingIntrinsicDimensions() {
        if (!tableFormatScanner.hint[0].isIntrinsicHints())
           return;
        for(int cId=1; cId<=nf; cId++){
            if( !measure[cId] && alias[cId] <=0){
                String intrinsicDimeNmae = tableFormatScanner.hint[0].getIntrisicDimensionNmae(cId); 
                if(intrinsicDimeNmae!=null && intrinsicDimeNmae!="") {
                    int dIdNew=0;
                    if(dimNames.size()>0) {
                        for(dIdNew=0;dIdNew<=dimcnt;dIdNew++) {
                            if(intrinsicDimeNmae.equalsIgnoreCase(getDimensionName(dIdNew))) {
                                break;
                            }     
                        }                         
                    }
                    if (dIdNew>dimcnt) {
                        int dId = addNewFlatDimension(cId, true); 
                        if(dIdNew<=dimNames.size()+1) {
                            if (dId==dimcnt)// new flat dimension
                                dimNames.add(dId,intrinsicDimeNmae);
                            else
                                dimNames.set(dId,intrinsicDimeNmae); 
                        } 
                    }
                }
            }
        }
    }

    /**
     * move all columns that has intrinsic non forced hints to the dimensions of forced columns in the dimension
     */
    private void mergeIntrinsicMixedWithForcedHints() {
        if (dimNames.size()==0)
           return;
        for (int cId=1; cId<=nf; cId++) {
            if (attribute[cId]!=0) // skip attribute columns
                continue;
            int dimId = getDimensionId(cId); // the dimension the column belongs to
            getDimensionName(dimId);
            for(int dId=1; dId<=dimcnt; dId++) { 
                int baseColId = dimbase[dId];

                if (   dId!=dimId                      // if the column is in the same dimension - does nothing
                    && tableFormatScanner.hint[0].isIntrinsicHints(cId,baseColId,false)  // is on in risinsic hint with the dimension
                    && !tableFormatScanner.hint[0].isHardHint(cId))                      // is not forced column
                    moveColumnToDimension(cId, dId, dimId);
            }
        }        
    }
    
    private void mergeIntrinsicDotHints() {
        boolean redo = true;
        mergeIntrinsicMixedWithForcedHints();
        if (!tableFormatScanner.hint[0].isIntrinsicHints())
           return;
        StringBuilder sbLog = new StringBuilder(" ---> Intrinsic Header");
        for (int colId = 1; colId<=nf; colId++) {
            if (measure[colId]) {
               String intrinsicName = tableFormatScanner.hint[0].getIntrisicDimensionNmae(colId);
               if (intrinsicName != null && !intrinsicName.equals("")){
                   boolean hasText = tableFormatScanner.isColText(colId);
                   // if a measure has intrinsic hints with other and all are number, moved the column to be a regular column
                   for (int cId = 1; cId<=nf; cId++) { 
                        if (tableFormatScanner.hint[0].isIntrinsicHints(cId,colId)) {
                            if (hasText) //if one of the columns is text, 
                                break;  // this column change to be regular column
                            hasText = tableFormatScanner.isColText(cId);
                        }
                   }
                   if (hasText) {
                       measure[colId] = false;
                       assigned[colId] = false;
                   }
               }
            }
        }
       
        createMissingIntrinsicDimensions(); // create dimensions when they are missing but appear in intrinsic hint

        int redoCount = 0;
        while (redo) {
            sbLog.append(" ---> Intrinsic redo");
            redo = false;
            for (int colId = 1; colId <= nf; colId++) {
                if (remove[colId])
                   continue;
                int dimId = getDimensionId(colId);
                int baseId = dimbase[dimId];
                for (int cId = 1; cId <= nf; cId++) {
                    int dId = getDimensionId(cId);
                    if (dId==dimId || cId==colId)
                        continue; // both columns appear to be in the same dimension

                    if (tableFormatScanner.hint[0].isIntrinsicHints(cId,colId) 
                        && (dimId!=0 || measure[colId]) // if the column is colId is not a regular column 
                        && (  
                            enforeceIntrinsicHints  // all intrinsic relations rely on the intrinsic hints definition
                            || (
                                    measure[colId] && dId!=0  // is measure and other column but not a regular column
                               )
                            // all intrinsic relations are not enforced
                            //   but still changed if the column is one-to-many or many-to-one of the basic hierarchy
                            || isO2M(cId,baseId)
                            || isM2O(cId,baseId)
                            ))
                        {
                        String intrinsicName = tableFormatScanner.hint[0].getIntrisicDimensionNmae(cId); // get the name based on the latest execution. the name ccould be changed
                        if (!intrinsicName.equals("") && dimNames.size()>0) {
                           if(intrinsicName.equalsIgnoreCase(getDimensionName(dimId))) {
                               if (dimId==0 && tableFormatScanner.isColText(cId)){
                                   moveColumnToDimension(colId, dId, dimId);
                                   dimId = dId;
                                   baseId = dimbase[dimId];
                                   dimNames.set(dimId,"Dim"+cId);    
                                   redo = true;
                                   redoCount++;
                                   break;
                               }
                               moveColumnToDimension(cId, dimId, dId); // move colid to Dimid
                           } else if (intrinsicName.equalsIgnoreCase(getDimensionName(dId))) {
                               if (dId==0 && tableFormatScanner.isColText(cId)){ 
                                   // dimId is exist dim, dId - not
                                   moveColumnToDimension(cId, dimId, dId);
                               } else {
                                   moveColumnToDimension(colId, dId, dimId); // move colid to Dimid
                                   dimId = dId;
                                   baseId = dimbase[dimId];
                               }
                            } else {
                                int dIdNew;
                                // check if there is a dimension with this name
                                for(dIdNew=1; dIdNew<=dimcnt; dIdNew++) {
                                    if(intrinsicName.equalsIgnoreCase(getDimensionName(dIdNew))) {
                                        break;
                                    }
                                }                                
                                if (dIdNew<=dimcnt){
                                    moveColumnToDimension(cId, dIdNew, dId); // move colid to new Dimid
                                    moveColumnToDimension(colId, dIdNew, dimId); 
                                 }
                            }
                        }
                    }
                }
                if (redoCount>nf*nf) {
                    sbLog.append("\n Intrinsic redo internal issue - breaking loop");
                    break;
                }
                if (redo)
                    break;
            }
        }
        AnalysisLogger.log(sbLog.toString());

        //reorder dimensions according to levels names that would point on generations
        //and convert members from attributes to generations
        for (int dimId=1; dimId<=dimcnt; dimId++) {
           ArrayList<Integer> genList = checkSequenceInLevelNames(dimId);
            if (genList != null && genList.size()>0 && dimNames.size()>1) {
                dimGenColumns.set(dimId,genList); // all related colIds to check
                for (int cId : attr.get(dimId)) {
                    attribute[cId]=0; // assign the column is not an attribute      
                }
                attr.set(dimId, new ArrayList<Integer>()); // all cIds are moved to regular
            } else
               reorderHierarchyAndAttributes(dimGenColumns.get(dimId), attr.get(dimId)); 
        }
        
    }
    
    /**
     * check if the level names in the columns of the dimension has incremental name that indicates incremental generation
     * @param dimId
     * @return 
     */
    private ArrayList<Integer> checkSequenceInLevelNames(int dimId) {
        Map<String, Integer> levelColumnNames = new TreeMap<>();
        ArrayList<Integer> dim = new ArrayList<>();
        ArrayList<String> sList = new ArrayList<>();
        String common = null;
        for (int cId : Stream.concat(dimGenColumns.get(dimId).stream(), attr.get(dimId).stream()).collect(Collectors.toList())) {
            if (tableFormatScanner.hint[0].isHardHint(cId))
                return null; // level names are not included for hard hints
            String name = getDimensionColName(cId); // recover the column name
            levelColumnNames.put(name, cId); // records the column name with the cId
            if (common==null)
                common = name;
            else {
                common = AutoCubeBuild.greatestCommonPrefix(common, name);
            }
            if (common.length()==0)
                return null; // does nothing when there is no common prefix
        }      
        if(levelColumnNames.size()==0)
            return null; // does nothing there are no columns
        for (String name : levelColumnNames.keySet()) {
           sList.add(name);
        }
        Collections.sort(sList);
        int cId = 0;
        boolean reverse = false;
        boolean found = true;
        do {
            for (String colName : sList) {
                int lastCId = cId;
                cId = levelColumnNames.get(colName);
                dim.add(cId);
                if (lastCId==0 || canBeParent(lastCId,cId)) // consecutive columns form a parent-child chain
                    continue;
                dim.clear(); // try to reverse the order on the column names
                Collections.reverse(sList);
                reverse = true;
                found   = false;
                break;
            } 
        } while (!found && !reverse);
        if (dim.size()>0) {
            Collections.reverse(dim);
            return dim;
        }
        else
            return null;
    }
    /**
     * checks if the members of the dimension are in one hierarchy with the change of level 
     * this check is relevant to dimension that are suggested from level names. In other cases
     * the hierarchies are already set according to the FK constraints.
     * @param lastCId
     * @param cId
     * @return 
     */
    private boolean canBeParent(int lastCId, int cId) {
        return (isO2M(lastCId,cId) || isO2O(cId,lastCId));
    }
    
    /**
     * check if the columns in the dimension that are checked based on intrinsic
     * hints are relative to each other on hierarchical way
     * @param dimId 
     */
    private boolean areIntrinsicHintsInDimension(int dimId) {
        ArrayList<Integer> dim = new ArrayList<>();
        dim.addAll(dimGenColumns.get(dimId));
        dim.addAll(attr.get(dimId));
        for (int colId1 : dim) {
            for (int colId2 : dim) {
                if ( tableFormatScanner.hint[0].isIntrinsicHints(colId1, colId2)
                    && colId1!=colId2)
                    return true;
            }
        }
        return false;
    }
    
    
    //create dimension and fact data. Used when input is defined by hints exclusively
    public void generateHardHintedColumnsDesignation(boolean fromDesignations) throws  Exception{
        setWidthMergeCount(tableFormatScanner.getWidthMergeCount());
        if (tableFormatScanner.hint==null)
            tableFormatScanner.setHeaderHints();
        tableFormatScanner.hint[0].analyzeHeaderHints(tableFormatScanner.getHeaderText(),tableFormatScanner);
        tableFormatScanner.hint[0].validateHeaderHints(this);
        tableFormatScanner.hint[0].executeHeaderHints(this);
        if (tableFormatScanner.areAllHardHints())
            Arrays.fill(alias, 0);
        
        if (dateColumnId <=0) { //Internal hint list might have time columns
            for (int column_id = 1; column_id<=nf; column_id++) {
                if (tableFormatScanner.hint[0].isHardTimeHint(column_id) && !assigned[column_id]) {
                    dateColumnId = column_id;
                    break;
                }
            }
        }
        if (dateColumnId > 0) { //Time hint detected in header
             if (dateDimString == null || dateDimString.isEmpty()) // use the name of the hard hint date dimension
                 dateDimString = tableFormatScanner.hint[0].getName(dateColumnId);
             if (dateFormatString==null || dateFormatString.isEmpty())
                setDateFormatString(tableFormatScanner.getDateFormatString());
            if (dateDimString == null || dateDimString.isEmpty() || dateDimString == null || dateDimString.equalsIgnoreCase("[time]")) {
                if (dateDimString == null || !dateDimString.equalsIgnoreCase("[time]")) {
                    dateColumnId = 0;
                } else {
                    dateFormatString = "";
                }
            } else {
               AnalysisLogger.log("Create Time Dim based on " + dateDimString);
               createDateDimension();
            }
        }
        
        //Define FACT MEASURES (MO)
        // Measures from numeric data
        for (int columnId = 1; columnId<=nf; columnId++) {
            if ( (tableFormatScanner.hint[0].isHardMeasureHint(columnId) || tableFormatScanner.hint[0].isHardFormulaHint(columnId))
                && isDBColumnIsOfNumericType(columnId)) {
                assigned[columnId] = true;
                measure[columnId]  = true;
                attribute[columnId]= 0; // a measure is not an attribute
            }
        }

        if (isOAVDim()){
            return;
        }

        for (int baseCId = 1; baseCId<=nf; baseCId++) {
            
           int baseColumnId = tableFormatScanner.hint[baseCId].getBaseLevelColumnId();  
           if (baseColumnId<1)
               continue;
           if (base[baseColumnId]>0)// already part of any dimension. check if the column is already  in basic dimension
               continue; 
           if (           !tableFormatScanner.hint[0].isHardDimensionHint(baseColumnId) 
                       && (tableFormatScanner.hint[0].getObjectName(baseColumnId)==null ||
                           tableFormatScanner.hint[0].getObjectName(baseColumnId).equals(""))
             )
                continue; // skip columns that are neither dimension hinted nor named
           if (tableFormatScanner.hint[0].getGenerationNumber(baseColumnId)!=0)
               continue; // does nothing if the column is not the base level of dimension
           if (  assigned[baseColumnId]  // column is assigned to dimension already
             || tableFormatScanner.hint[0].isHardAliasHint(baseColumnId)
             || tableFormatScanner.hint[0].isHardAttributeHint(baseColumnId)) {
               continue; //skip assigned columns, aliases and attributes
           }
           
           dimcnt++;
           base[baseColumnId]  = dimcnt;  // each column in the hierarchy points to the dimension 
           baseRef[baseColumnId]=baseColumnId; // each column in the hierarchy points to the base column of the dimension that contains this column
           dimbase[dimcnt]     = baseColumnId; // the dimension points to its base column
           
           int cId = baseColumnId; // start with base column id
           ArrayList<Integer> hierColumns = new ArrayList<>(); // collect all column ids in the dimension
           ArrayList<Integer> attrColumns = new ArrayList<>(); // collect all columns that depends on baseColumnId column
           
           do {
              baseRef[cId] = baseColumnId; //dim id that cId is the base column. dimension base that is different from a regular dimension (first level)
              assigned[cId] = true;
              if (hierColumns.contains(cId))  { 
                  AnalysisLogger.log("Recursive definition for column "+cId);
                  break;
              }
              hierColumns.add(cId);
              for (int colId = 1; colId<=nf; colId++) {
                 if (tableFormatScanner.hint[0].getReferenceObjectId(colId)==cId) {
                     if (tableFormatScanner.hint[0].isHardAliasHint(colId))
                         alias[colId] = cId;
                     else if (tableFormatScanner.hint[0].isHardAttributeHint(colId)) {
                         attrColumns .add(colId);
                         attribute[colId] = cId;
                     } else if (tableFormatScanner.hint[0].isHardUDAHint(colId)) {
                         uda[colId]= tableFormatScanner.hint[0].getReferenceObjectId(colId);
                     } else {
                         if (tableFormatScanner.hint[0].isHardDimensionHint(colId)) {
                         }
                         continue;
                     }
                     baseRef[colId] = baseColumnId;
                     assigned[colId] = true;
                 }
              }
           } while ((cId=tableFormatScanner.hint[0].getReferenceObjectId(cId))>0);

           dimGenColumns.set(dimcnt, hierColumns); // add all columns that belong to the dimension
           cId = baseColumnId; 
           int round = 0; 
           do {
               for (int colId = 1; colId<=nf; colId++) {
                  // Columns that refer to a column of the hierarchy are added as attributes
               if (tableFormatScanner.hint[0].getReferenceObjectId(colId)==cId
                       && !assigned[colId]
                       && tableFormatScanner.hint[0].isHardDimensionHint(colId)) {
                   if (attrColumns.contains(colId))  {
                       AnalysisLogger.log("Recursive definition for column "+colId);
                       break;
                   }
                   attrColumns.add(colId);
                   attribute[colId] = cId;
                   baseRef[colId] = baseColumnId;
                   assigned[colId] = true;
                  }
               }
           } while (round++<=10000 && (cId=tableFormatScanner.hint[0].getReferenceObjectId(cId))>0); // follow down the hierarchy from base level
           attr.set(dimcnt, attrColumns);
           
        }
        addDefinitMeasures();
        if (tableFormatScanner.areAllHardHints() || fromDesignations) {
            autoCubeBuild = new AutoCubeBuild(this);
            autoCubeBuild.generateColumnNames();
            tableFormatScanner.hint[0].analyzeHeaderHintsRelations(tableFormatScanner.getHeaderText());
            forceHardHints(autoCubeBuild);
            addPostfixToGenerationsAndDimensionNames();
        }
     }

	public String getDateFormatString() {
		return dateFormatString;
	}

	public void setDateFormatString(String dateFormatString) {
		this.dateFormatString = dateFormatString;
	}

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
		int level = hier.size() - gen;
		if (level < 0 || level >=hier.size()) return;
		int origColumn = hier.get(level);

		if(attribute[columnId] != 0){
			attribute[origColumn] = attribute[columnId];
			if(attribute[origColumn] == origColumn)attribute[origColumn] = columnId;
			attribute[columnId] = 0;
			int ind = attr.get(dimId).indexOf(columnId);
			if (ind>=0) attr.get(dimId).set(ind, origColumn);
		} else {
			int ind = hier.indexOf(columnId);
			hier.set(ind, origColumn);
		}
		hier.set(level, columnId);
	}

	private void forceHardHints(AutoCubeBuild autoCubeBuild){
		int refObjId = 0;
		for (int cId = 1; cId <= nf; cId ++){
			if(!tableFormatScanner.hint[0].isHardHint(cId)) continue;
			refObjId = tableFormatScanner.hint[0].getReferenceObjectId(cId);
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
		if(widthMergeCount == null) this.widthMergeCount = new int[nf + 1];
		else this.widthMergeCount = widthMergeCount;
	}

	private static double BSOMaxBlockCount = Math.pow(2, 52);

	public double cubeSize(){
		double virtualCubeSize = 1;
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

	public String generateQuery() {
		if(dimGenColumns == null|| headerText ==null || tableName ==null) return null;
		ArrayList<String> header = headerText;
		if (originalHeaderText != null
				&& originalHeaderText.size() >= nf)
			header = originalHeaderText;

		query = "select ";
		String comma = "";
		ArrayList<String> sorttedDimNames = (ArrayList<String>)dimNames.clone();
		if(sorttedDimNames.size()>0) sorttedDimNames.remove(0);
		Collections.sort(sorttedDimNames);
		for (String dimName : sorttedDimNames){
			int dimId = dimNames.indexOf(dimName);
			for (int cId :  dimGenColumns.get(dimId)){
				query += comma + header.get(cId);
				comma = ",";
			}
		}
		for (int cId : dimGenColumns.get(0)){
			query += comma + "trunc(" + header.get(cId)+ ")";
			comma = ",";
		}
		query += " from " + tableName;
		return query;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}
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

	public void setConstraint(ArrayList<Integer> constraintColumnsId) {

		this.constraintColumnsId = constraintColumnsId;
	}

	// collects the non-measure columns that are not entirely null and not external dimensions,
	// merges them by hinted names and drops fact base leaf columns that have nulls
	public void resturcturEFKCWithNonFKC() {
		ArrayList<Integer> nonFKList = new ArrayList<Integer>();
		for (int cId = 1; cId <= nf; cId ++){
			if(measure[cId]) continue;
			if(nulCount[cId] >= nr) continue;
			if (findExternalDim(cId)!=null) continue;
			nonFKList.add(cId);
		}
		mergeHintedColumnsByName(nonFKList);
		removeFactBaseLeafColumnsWithNull(nonFKList);
		if(autoCubeBuild != null){
			autoCubeBuild.generateColumnNames();
		} else {
			AnalysisLogger.logWarn("autoCubeBuild is null at resturcturEFKCWithNonFKC");
		}
	}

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
			for (int j = 1; j <= nf; j ++){
				if(wasAlias[j] != cId && j != cId) continue;
				wasAlias[j] = j == bId ? 0 : bId;
			}
		}
	}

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

	public boolean isAlias(int colId) {
		if(wasAlias == null || colId<1 || colId>= wasAlias.length) return false;
		if(wasAlias[colId]!=0) return true;
		for (int i = 1; i < wasAlias.length; i++) {
			if(wasAlias[i] == colId) return true;
		}
		return false;
	}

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
