package oracle.schema.analysis.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import oracle.schema.analysis.log.AnalysisLogger;

/**
 * Hints that the header of a table gives about its columns.
 * <p>
 * A header cell may carry a hard hint: {@code reference.object[type]}, for example
 * "Product.Color[attribute]", "Sales[measure]", "Region.City[dimension]" or "Order Date[time]".
 * The reference names the object the column belongs to: its parent level, the member of an
 * attribute or alias, or the dimension. The type in brackets is a comma list of: measure,
 * attribute, alias, uda, skip (or ignore), dimension, base, parent, genN (a generation number),
 * time, date levels (year, half, quarter, month, week, day, which expand the dates into a
 * hierarchy), =formula, the consolidations +, - and ~, recurring and "sum duplicates".
 * <p>
 * Without brackets, a header "Product.Name" gives the column an intrinsic dimension, Product,
 * shared with the other columns named Product.something, and the words of a name give a
 * vocabulary hint: "amount" implies a measure, "id" a base level, "name" a generation.
 * <p>
 * The scanner keeps one HeaderHint per column (hint[1..nf]) and one for the whole table (hint[0]),
 * which answers for any column id.
 */
public class HeaderHint {

    /**
     * Entries are lower case because nameWords lowers every word before lookup. A word in two
     * sets, as "count" or "total", takes the type that wordType checks first, here measure.
     */
    private static final Set<String> MEASURE_WORDS = words("amount", "amt", "price", "cost", "costs", "qty",
        "quantity", "sales", "revenue", "revenues", "total", "sum", "count", "cnt", "profit", "value", "balance",
        "units", "margin", "discount", "tax", "avg", "average", "rate", "percent", "pct", "budget", "expense",
        "expenses", "income", "spend", "fee", "fees", "volume", "score");
    private static final Set<String> COUNT_WORDS = words("count", "cnt", "number", "num", "qty", "quantity",
        "units", "total", "sum", "nb");
    private static final Set<String> BASE_WORDS = words("id", "key", "code", "no", "nbr", "sku", "wid", "pk");
    private static final Set<String> GENERATION_WORDS = words("name", "desc", "description", "title", "label",
        "caption");
    private static final Set<String> TIME_WORDS = words("date", "time", "year", "month", "quarter", "qtr", "week",
        "day", "period", "hour", "timestamp", "yr", "fiscal");
    private static final Set<String> DIMENSION_WORDS = words("type", "category", "class", "group", "region",
        "country", "city", "state", "segment", "department", "dept", "division", "brand", "channel", "status",
        "level", "area", "zone", "territory", "family", "line", "store", "branch", "company", "market");
    private static final Set<String> PARENT_WORDS = words("parent", "manager", "mgr", "supervisor", "boss");
    private static final Set<String> ATTRIBUTE_WORDS = words("color", "colour", "size", "weight", "phone", "email",
        "address", "street", "zip", "postal", "comment", "comments", "note", "notes", "url", "fax", "gender");
    /**
     * Used only inside brackets. The vocabulary uses TIME_WORDS, so a plain header "Year" hints
     * TIME, not an expansion.
     */
    private static final Set<String> DATE_LEVELS = words("year", "half", "half_year", "quarter", "month", "week",
        "day");
    /**
     * Matched against the whole trimmed, lower-cased text, so "Grand Total" matches but "Grand
     * Total USD" does not.
     */
    private static final Set<String> GRAND_TOTALS = words("grand total", "total", "totals", "grand totals");

    private final TableFormatScanner scanner;
    /**
     * Above 1 only for the table hint; isHardHint checks it to tell the table hint from a column
     * hint.
     */
    private final int size;

    // the hint of one column
    private String header = "";
    private String name = "";
    private String objectName = "";
    private String referenceObjectName = "";
    private String intrinsicName = "";
    private HintType type = HintType.NONE;
    private HintType vocabularyType = HintType.NONE;
    private boolean hard = false;
    private boolean recurring = false;
    private boolean sumDuplicates = false;
    private int generationNumber = 0;
    private int referenceObjectId = 0;
    /**
     * parse resets neither formula, dimensionAlias nor solveOrder, so values set on a column
     * outlive a new parse of its header.
     */
    private String formula = "";
    private String dimensionAlias = "";
    private int solveOrder = -1;

    // the hint of the table
    private ArrayList<String> colNames;
    private boolean intrinsicHints = false;

    /**
     * The hint of the whole table.
     * @param size the number of hints, columns and the table
     */
    public HeaderHint(TableFormatScanner scanner, int size) {
        this.scanner = scanner;
        this.size = size;
    }

    /**
     * The hint of one column.
     */
    public HeaderHint(TableFormatScanner scanner) {
        this(scanner, 1);
    }

    /**
     * Clears what an earlier analysis of the table left.
     */
    public void staticInit() {
        colNames = null;
        intrinsicHints = false;
    }

    private static Set<String> words(String... words) {
        return new HashSet<String>(Arrays.asList(words));
    }

    /**
     * Every missing or out-of-range column shares the one EMPTY hint, so getters answer "", NONE,
     * 0 or false instead of throwing. Slot 0, the table, is never returned.
     */
    private HeaderHint column(int cId) {
        if (scanner == null || scanner.hint == null || cId <= 0 || cId >= scanner.hint.length || scanner.hint[cId] == null) {
            return EMPTY;
        }
        return scanner.hint[cId];
    }

    private int columnCount() {
        // Slot 0 is the table: an array of 6 hints holds columns 1 to 5.
        return scanner == null || scanner.hint == null ? 0 : scanner.hint.length - 1;
    }

    /**
     * EMPTY has no scanner, so its own column count is 0.
     */
    private static final HeaderHint EMPTY = new HeaderHint(null);

    /* ------------------------------------------------------------------ parsing */

    /**
     * Reads the hints of every header cell (index 1 on) into the hints of the columns, then finds
     * the columns the references point at and the intrinsic dimensions.
     */
    public void analyzeHeaderHints(ArrayList<String> headerText, TableFormatScanner tableFormatScanner) {
        if (headerText == null || tableFormatScanner == null || tableFormatScanner.hint == null) {
            return;
        }
        int dotted = 0;
        // Header cell 0 is skipped, matching slot 0 of the hints; cells beyond the last slot are
        // ignored.
        for (int cId = 1; cId < headerText.size() && cId < tableFormatScanner.hint.length; cId++) {
            HeaderHint hint = tableFormatScanner.hint[cId];
            if (hint == null) {
                hint = tableFormatScanner.hint[cId] = new HeaderHint(tableFormatScanner);
            }
            hint.parse(headerText.get(cId));
            if (!hint.intrinsicName.isEmpty()) {
                dotted++;
            }
        }
        // Relations run only after every column is parsed, since a reference may name a later
        // column.
        analyzeHeaderHintsRelations(headerText);
        // Intrinsic dimensions count once two columns share one.
        intrinsicHints = false;
        for (int i = 1; i <= columnCount() && !intrinsicHints; i++) {
            for (int j = i + 1; j <= columnCount(); j++) {
                if (isIntrinsicHints(i, j)) {
                    intrinsicHints = true;
                    break;
                }
            }
        }
        // Counts headers with one dot, whether or not another column shares their name.
        if (dotted > 0) {
            AnalysisLogger.logDebug("HeaderHint: " + dotted + " headers with intrinsic dimension names");
        }
    }

    private void parse(String text) {
        header = text == null ? "" : text.trim();
        name = "";
        objectName = "";
        referenceObjectName = "";
        intrinsicName = "";
        type = HintType.NONE;
        hard = false;
        recurring = false;
        sumDuplicates = false;
        generationNumber = 0;
        referenceObjectId = 0;

        String names = header;
        // Only a bracket group that ends the header is a hard hint: "Sales [measure]" gives name
        // "[measure]" and object "Sales", while "Sales[x] total" has no hint.
        int open = hintStart(header);
        if (open >= 0 && header.endsWith("]")) {
            name = header.substring(open);
            names = header.substring(0, open).trim();
            hard = true;
            parseType(name.substring(1, name.length() - 1));
        }
        int dot = names.indexOf('.');
        // The split is at the first dot: "A.B.C" gives reference "A" and object "B.C". Having two
        // dots, it gets no intrinsic name.
        if (splitMakesSense(names, dot)) {
            referenceObjectName = names.substring(0, dot).trim();
            objectName = names.substring(dot + 1).trim();
            // A hard hint never sets an intrinsic name, though its reference still names a
            // dimension through dimensionName.
            if (!hard && names.indexOf('.', dot + 1) < 0) {
                intrinsicName = referenceObjectName;
            }
        } else {
            objectName = names;
        }
        // Only the part after the dot is read for words, so "Product.Amount" hints a measure.
        vocabularyType = vocabularyHint(objectName);
    }

    /**
     * Scans back from the end, matching brackets, so a formula with its own brackets stays whole:
     * in "X[=[P]*[Q]]" it returns the first '['. Unbalanced text falls back to the last '[', or -1
     * when there is none.
     */
    private static int hintStart(String text) {
        int depth = 0;
        for (int i = text.length() - 1; i >= 0; i--) {
            char c = text.charAt(i);
            if (c == ']') {
                depth++;
            } else if (c == '[' && --depth == 0) {
                return i;
            }
        }
        return text.lastIndexOf('[');
    }

    private void parseType(String types) {
        boolean timeLevels = false;
        // Every comma starts a new token, so a formula holding a comma is cut there. Unknown
        // tokens are dropped, leaving type NONE for validateHeaderHints to report.
        for (String token : types.split(",")) {
            String t = token.trim();
            String l = t.toLowerCase(Locale.ROOT);
            if (l.isEmpty()) {
                continue;
            }
            // A formula sets the type directly, so it wins over any other type in the list, before
            // or after it. The "=" is tested on the text as typed.
            if (t.startsWith("=") || l.startsWith("formula")) {
                type = HintType.FORMULA;
                formula = t.startsWith("=") ? t.substring(1).trim() : t.substring("formula".length()).trim();
            } else if (l.equals("+") || l.equals("-") || l.equals("~") || l.equals("measure")) {
                setHardType(HintType.MEASURE);
            } else if (l.equals("attribute") || l.equals("attr")) {
                setHardType(HintType.ATTRIBUTE);
            } else if (l.equals("alias")) {
                setHardType(HintType.ALIAS);
            } else if (l.equals("uda")) {
                setHardType(HintType.UDA);
            } else if (l.equals("skip") || l.equals("ignore")) {
                setHardType(HintType.IGNORE);
            } else if (l.equals("dimension") || l.equals("dim")) {
                setHardType(HintType.DIMENSION);
            } else if (l.equals("base")) {
                setHardType(HintType.BASE);
            } else if (l.equals("parent")) {
                setHardType(HintType.PARENT);
            } else if (l.matches("gen(eration)?\\s*\\d+")) {
                setHardType(HintType.GENERATION);
                generationNumber = Integer.parseInt(l.replaceAll("\\D", ""));
            } else if (l.equals("time") || l.equals("date")) {
                setHardType(HintType.TIME);
            } else if (DATE_LEVELS.contains(l)) {
                timeLevels = true;
            } else if (l.equals("recurring")) {
                recurring = true;
            } else if (l.replace(" ", "").equals("sumduplicates")) {
                sumDuplicates = true;
            }
        }
        if (timeLevels) {
            type = HintType.TIME_EXPAND;
        }
    }

    private void setHardType(HintType hintType) {
        // The first type in the list wins: "[attribute,measure]" stays an attribute.
        if (type == HintType.NONE) {
            type = hintType;
        }
    }

    /**
     * Finds for each column the column whose object name its reference names.
     */
    public void analyzeHeaderHintsRelations(ArrayList<String> headerText) {
        int count = columnCount();
        for (int cId = 1; cId <= count; cId++) {
            HeaderHint hint = column(cId);
            // Cleared first, so a reference that no longer matches after a reparse leaves 0.
            // Column ids start at 1, so 0 means no column.
            hint.referenceObjectId = 0;
            if (hint.referenceObjectName.isEmpty()) {
                continue;
            }
            // The first column with the object name, case ignored, wins; a column never refers to
            // itself.
            for (int rId = 1; rId <= count; rId++) {
                if (rId != cId && hint.referenceObjectName.equalsIgnoreCase(column(rId).objectName)) {
                    hint.referenceObjectId = rId;
                    break;
                }
            }
        }
    }

    /**
     * Takes the formulas of formula hints from the columns names the build gave.
     */
    public void analyzeHeaderHintsFormulas(AutoCubeData autoCubeData) {
        for (int cId = 1; cId <= columnCount(); cId++) {
            HeaderHint hint = column(cId);
            if (hint.type != HintType.FORMULA || hint.formula.isEmpty()) {
                continue;
            }
            String formula = hint.formula;
            // column references by header name become references by the built column name
            for (int rId = 1; rId <= columnCount(); rId++) {
                String objName = column(rId).objectName;
                if (rId != cId && !objName.isEmpty() && autoCubeData.colNames != null && rId < autoCubeData.colNames.size()
                    && formula.contains("[" + objName + "]")) {
                    formula = formula.replace("[" + objName + "]", "[" + autoCubeData.colNames.get(rId) + "]");
                }
            }
            hint.formula = formula;
        }
    }

    /**
     * Logs the hard hints that point at nothing: a reference that is neither a column nor a
     * dimension of the table.
     */
    public void validateHeaderHints(AutoCubeData autoCubeData) {
        for (int cId = 1; cId <= columnCount(); cId++) {
            HeaderHint hint = column(cId);
            // Only bracketed hints are checked; word hints are never reported.
            if (!hint.hard) {
                continue;
            }
            if ((hint.type == HintType.ALIAS || hint.type == HintType.ATTRIBUTE || hint.type == HintType.UDA)
                && hint.referenceObjectId == 0 && !autoCubeData.dimNames.contains(hint.referenceObjectName)) {
                AnalysisLogger.logWarn("Column " + cId + " (" + hint.header + ") refers to " + hint.referenceObjectName
                    + ", which is not a column of the table");
            }
            if (hint.type == HintType.NONE && !hint.recurring && !hint.sumDuplicates) {
                AnalysisLogger.logWarn("Column " + cId + " has an unknown hint " + hint.name);
            }
        }
    }

    /**
     * Applies the hints that need no analysis: skipped columns are removed, recurring columns
     * marked.
     */
    public void executeHeaderHints(AutoCubeData autoCubeData) {
        for (int cId = 1; cId <= columnCount() && cId <= autoCubeData.nf; cId++) {
            HeaderHint hint = column(cId);
            // Because of the hard test, a type set through setType alone never removes the column,
            // though isHeaderHintSkip still reports it.
            if (hint.type == HintType.IGNORE && hint.hard) {
                autoCubeData.remove[cId] = true;
                autoCubeData.assigned[cId] = true;
                autoCubeData.measure[cId] = false;
            }
            if (hint.recurring && scanner != null) {
                scanner.setRecurring(cId, true);
            }
        }
    }

    /* ------------------------------------------------------------------ table level */

    /**
     * True when every column has a hard hint.
     */
    public boolean isHardHint() {
        int count = columnCount();
        // On a column hint, or on a table with no columns, the answer is the hint's own bracket
        // flag.
        if (scanner == null || count <= 0 || size <= 1) {
            return hard;
        }
        for (int cId = 1; cId <= count; cId++) {
            if (!column(cId).hard) {
                return false;
            }
        }
        return true;
    }

    public boolean isHardHint(int cId) {
        return column(cId).hard;
    }

    public boolean isHardAliasHint() {
        return hard && type == HintType.ALIAS;
    }

    public boolean isHardAliasHint(int cId) {
        return column(cId).isHardAliasHint();
    }

    public boolean isHardAttributeHint(int cId) {
        return column(cId).hard && column(cId).type == HintType.ATTRIBUTE;
    }

    public boolean isHardUDAHint(int cId) {
        return column(cId).hard && column(cId).type == HintType.UDA;
    }

    public boolean isHardMeasureHint(int cId) {
        return column(cId).hard && column(cId).type == HintType.MEASURE;
    }

    public boolean isHardFormulaHint(int cId) {
        return column(cId).hard && column(cId).type == HintType.FORMULA;
    }

    public boolean isHardTimeHint(int cId) {
        HintType t = column(cId).type;
        return column(cId).hard && (t == HintType.TIME || t == HintType.TIME_EXPAND);
    }

    public boolean isHardDimensionHint(int cId) {
        HintType t = column(cId).type;
        return column(cId).hard && (t == HintType.DIMENSION || t == HintType.BASE || t == HintType.GENERATION);
    }

    public boolean isHardBase(int cId) {
        return column(cId).hard && column(cId).type == HintType.BASE;
    }

    /**
     * A hint in brackets that names no known type.
     */
    public boolean isHardUnKnownHint(int cId) {
        return column(cId).hard && column(cId).type == HintType.NONE && !column(cId).recurring
            && !column(cId).sumDuplicates;
    }

    public boolean isHeaderHintSkip(int cId) {
        return column(cId).type == HintType.IGNORE;
    }

    public boolean isHeaderHintMeasure(int cId) {
        HeaderHint hint = column(cId);
        // Words count only without brackets, so "Amount[attribute]" and even "Amount[recurring]"
        // are not measures by their name.
        return hint.type == HintType.MEASURE || hint.type == HintType.FORMULA
            || (!hint.hard && hint.vocabularyType == HintType.MEASURE);
    }

    public boolean isHeaderHintAttribute(int cId) {
        return column(cId).type == HintType.ATTRIBUTE;
    }

    public boolean isHeaderHintGeneration(int cId) {
        return column(cId).type == HintType.GENERATION;
    }

    /**
     * True when the hint puts the column in a dimension, by its brackets or by its words.
     */
    public boolean isHeaderHintPartOfDimension(int cId) {
        HeaderHint hint = column(cId);
        // Brackets replace the words entirely, even when they name no type.
        HintType t = hint.hard ? hint.type : hint.vocabularyType;
        return t == HintType.DIMENSION || t == HintType.BASE || t == HintType.GENERATION || t == HintType.PARENT
            || t == HintType.TIME || t == HintType.TIME_EXPAND;
    }

    public boolean isVocabularyHeaderHintAttribute(int cId) {
        return column(cId).vocabularyType == HintType.ATTRIBUTE;
    }

    public boolean isVocabularyHeaderHintBase(int cId) {
        return column(cId).vocabularyType == HintType.BASE;
    }

    public boolean isVocabularyHeaderHintGeneration(int cId) {
        return column(cId).vocabularyType == HintType.GENERATION;
    }

    /**
     * The type of the hard hint of a column, NONE without one.
     */
    public HintType getTypeHint(int cId) {
        return column(cId).type;
    }

    /**
     * The type the words of the column name imply.
     */
    public HintType getTypeVocabularyHint(int cId) {
        return column(cId).vocabularyType;
    }

    public int getGenerationNumber(int cId) {
        return column(cId).generationNumber;
    }

    public boolean getMeasureSumDuplicates(int cId) {
        return column(cId).sumDuplicates;
    }

    public boolean isRecurring(int cId) {
        return column(cId).recurring;
    }

    public String getName(int cId) {
        return column(cId).name;
    }

    public String getObjectName(int cId) {
        return column(cId).objectName;
    }

    public String getReferenceObjectName(int cId) {
        return column(cId).referenceObjectName;
    }

    public int getReferenceObjectId(int cId) {
        return column(cId).referenceObjectId;
    }

    /**
     * The id of the first column with the object name, 0 when there is none.
     */
    public int findObjectCIdByName(String objName) {
        if (objName == null || objName.isEmpty()) {
            return 0;
        }
        for (int cId = 1; cId <= columnCount(); cId++) {
            if (objName.equalsIgnoreCase(column(cId).objectName)) {
                return cId;
            }
        }
        return 0;
    }

    /**
     * Empty object names equal each other, so two blank headers are not unique.
     */
    public boolean isUniqueObjectName(int cId) {
        String objName = column(cId).objectName;
        for (int i = 1; i <= columnCount(); i++) {
            if (i != cId && objName.equalsIgnoreCase(column(i).objectName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The object name, prefixed by its reference when another column has the same object name.
     */
    public String getUniqueObjectName(int cId) {
        HeaderHint hint = column(cId);
        if (isUniqueObjectName(cId)) {
            return hint.objectName;
        }
        // "Product.Name" and "Customer.Name" give "Product Name" and "Customer Name". A repeated
        // "Name" without a reference gives "Name 3" for column 3.
        if (!hint.referenceObjectName.isEmpty()) {
            return hint.referenceObjectName + " " + hint.objectName;
        }
        return hint.objectName + " " + cId;
    }

    /**
     * Like getUniqueObjectName, but takes the column name the build gave when there is one.
     */
    public String getUniqueObjectName(int cId, AutoCubeData autoCubeData) {
        if (isUniqueObjectName(cId)) {
            return column(cId).objectName;
        }
        if (autoCubeData != null && autoCubeData.colNames != null && cId < autoCubeData.colNames.size()
            && autoCubeData.colNames.get(cId) != null && !autoCubeData.colNames.get(cId).isEmpty()) {
            return autoCubeData.colNames.get(cId);
        }
        return getUniqueObjectName(cId);
    }

    /**
     * True when some columns share an intrinsic dimension name.
     */
    public boolean isIntrinsicHints() {
        return intrinsicHints;
    }

    /**
     * True when both columns have the same intrinsic dimension name.
     */
    public boolean isIntrinsicHints(int cId1, int cId2) {
        return isIntrinsicHints(cId1, cId2, true);
    }

    /**
     * @param intrinsicOnly false to take the reference of a hard hint as the dimension name too
     */
    public boolean isIntrinsicHints(int cId1, int cId2, boolean intrinsicOnly) {
        if (cId1 == cId2) {
            return false;
        }
        // With intrinsicOnly false, "Product.Color[attribute]" and "Product.Size" share the
        // dimension name "Product".
        String name1 = intrinsicOnly ? column(cId1).intrinsicName : dimensionName(cId1);
        String name2 = intrinsicOnly ? column(cId2).intrinsicName : dimensionName(cId2);
        // An empty name never matches, so columns without a dot never pair.
        return !name1.isEmpty() && name1.equalsIgnoreCase(name2);
    }

    private String dimensionName(int cId) {
        HeaderHint hint = column(cId);
        return hint.intrinsicName.isEmpty() ? hint.referenceObjectName : hint.intrinsicName;
    }

    public String getIntrisicDimensionNmae(int cId) {
        return column(cId).intrinsicName;
    }

    /**
     * True when more than half of the headers are of the form name.name.
     */
    public boolean areMostHeadersWithOneDot() {
        int count = columnCount();
        int dotted = 0;
        for (int cId = 1; cId <= count; cId++) {
            String text = column(cId).header;
            int dot = text.indexOf('.');
            // Reads the raw header, brackets included; a leading dot does not count. With 5
            // columns, 3 dotted gives 6 > 5, true; 2 of 4 gives false.
            if (dot > 0 && text.indexOf('.', dot + 1) < 0) {
                dotted++;
            }
        }
        return count > 0 && dotted * 2 > count;
    }

    /**
     * True when more than one column is named as a key.
     */
    public boolean areMultiBaseNames() {
        int bases = 0;
        for (int cId = 1; cId <= columnCount(); cId++) {
            // Counts words only, so bracketed columns count too.
            if (column(cId).vocabularyType == HintType.BASE) {
                bases++;
            }
        }
        return bases > 1;
    }

    public boolean isColNames() {
        return colNames != null;
    }

    public void setColNames(ArrayList<String> colNames) {
        this.colNames = colNames;
    }

    /* ------------------------------------------------------------------ column level */

    public String getName() {
        return name;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getReferenceObjectName() {
        return referenceObjectName;
    }

    public void setType(HintType type) {
        this.type = type;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula == null ? "" : formula;
    }

    public String getDimensionAlias() {
        return dimensionAlias;
    }

    public void setDimensionAlias(String dimensionAlias) {
        this.dimensionAlias = dimensionAlias == null ? "" : dimensionAlias;
    }

    public int getSolveOrder() {
        return solveOrder;
    }

    public void setSolveOrder(int solveOrder) {
        this.solveOrder = solveOrder;
    }

    /**
     * True when a column with a hard alias hint refers to the column.
     */
    public boolean isAliasLeader(int cId) {
        for (int i = 1; i <= columnCount(); i++) {
            if (i != cId && column(i).isHardAliasHint() && column(i).referenceObjectId == cId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The lowest level of the hierarchy this column belongs to: from a dimension column, down the
     * columns that refer to it; from an alias, attribute or UDA column, its member's level. 0
     * when the column is in no hard-hinted hierarchy.
     */
    public int getBaseLevelColumnId() {
        // Slot 0 is not searched, so the table hint answers 0.
        int cId = ownId();
        if (cId <= 0) {
            return 0;
        }
        HeaderHint hint = column(cId);
        if (hint.type == HintType.ALIAS || hint.type == HintType.ATTRIBUTE || hint.type == HintType.UDA) {
            cId = hint.referenceObjectId;
        }
        if (cId <= 0 || !isHardDimensionHint(cId)) {
            return 0;
        }
        // visited stops a loop of references. Where a level has several children, only the
        // lowest-numbered one is followed.
        boolean[] visited = new boolean[columnCount() + 1];
        boolean down = true;
        // With "Country[dimension]", "Country.City[gen2]" and "City.Store[base]", the walk from
        // Country or City ends at Store.
        while (down) {
            down = false;
            visited[cId] = true;
            for (int child = 1; child <= columnCount(); child++) {
                if (!visited[child] && isHardDimensionHint(child) && column(child).referenceObjectId == cId) {
                    cId = child;
                    down = true;
                    break;
                }
            }
        }
        return cId;
    }

    private int ownId() {
        if (scanner == null || scanner.hint == null) {
            return 0;
        }
        for (int cId = 1; cId < scanner.hint.length; cId++) {
            if (scanner.hint[cId] == this) {
                return cId;
            }
        }
        return 0;
    }

    /* ------------------------------------------------------------------ words */

    private static String[] nameWords(String columnName) {
        if (columnName == null) {
            return new String[0];
        }
        // Splits only a lower-case letter followed by a capital: "CustomerID" gives "customer id",
        // but "SKUCode" stays "skucode". Quotes are dropped, and any character outside a-z0-9,
        // underscores and accented letters included, separates words.
        String spaced = columnName.replace("\"", "").replaceAll("([a-z])([A-Z])", "$1 $2");
        return spaced.toLowerCase(Locale.ROOT).split("[^a-z0-9]+");
    }

    private static HintType wordType(String word) {
        // The order decides for words in two sets; measure is checked first.
        if (MEASURE_WORDS.contains(word)) {
            return HintType.MEASURE;
        }
        if (BASE_WORDS.contains(word)) {
            return HintType.BASE;
        }
        if (TIME_WORDS.contains(word)) {
            return HintType.TIME;
        }
        if (GENERATION_WORDS.contains(word)) {
            return HintType.GENERATION;
        }
        if (PARENT_WORDS.contains(word)) {
            return HintType.PARENT;
        }
        if (DIMENSION_WORDS.contains(word)) {
            return HintType.DIMENSION;
        }
        if (ATTRIBUTE_WORDS.contains(word)) {
            return HintType.ATTRIBUTE;
        }
        return HintType.NONE;
    }

    /**
     * The type the last word of a column name implies, as "id" in "CUSTOMER_ID" or "amount" in
     * "SalesAmount".
     */
    public static HintType vocabularyHint(String columnName) {
        String[] words = nameWords(columnName);
        // Only the last non-empty word counts: "AmountId" hints BASE, and "Amount USD" hints NONE
        // though "amount" is a measure word.
        for (int i = words.length - 1; i >= 0; i--) {
            if (!words[i].isEmpty()) {
                return wordType(words[i]);
            }
        }
        return HintType.NONE;
    }

    /**
     * The type the first word of the name that implies one implies.
     */
    public static HintType vocabularyHintAll(String columnName) {
        // Unlike vocabularyHint, reads from the first word, so "Amount USD" hints MEASURE.
        for (String word : nameWords(columnName)) {
            HintType hintType = wordType(word);
            if (hintType != HintType.NONE) {
                return hintType;
            }
        }
        return HintType.NONE;
    }

    /**
     * True when the name says the column counts things, as "ORDER_COUNT" or "Qty".
     */
    public static boolean multipleCountHint(String columnName) {
        for (String word : nameWords(columnName)) {
            if (COUNT_WORDS.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when one name holds the other, ignoring case and separators, as "Product" and
     * "Product_Dim".
     */
    public static boolean nameRelates(String name1, String name2) {
        if (name1 == null || name2 == null) {
            return false;
        }
        String n1 = name1.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        String n2 = name2.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // Short names must match exactly, so "id" never relates to "CustomerID". Two names made
        // only of separators never relate.
        if (n1.length() < 3 || n2.length() < 3) {
            return n1.equals(n2) && !n1.isEmpty();
        }
        return n1.contains(n2) || n2.contains(n1);
    }

    /**
     * True when cutting the name at the position leaves a name on both sides, as at the dot of
     * "Product.Color".
     */
    public static boolean splitMakesSense(String name, int split) {
        // The character after the dot must be a letter or digit, so "Total. Net" is not split. A
        // leading or trailing dot never splits.
        return name != null && split > 0 && split < name.length() - 1
            && !name.substring(0, split).trim().isEmpty() && !name.substring(split + 1).trim().isEmpty()
            && Character.isLetterOrDigit(name.charAt(split + 1));
    }

    /**
     * True for the text of a grand total line of a report.
     */
    public static boolean isBIGrandTotal(String text) {
        return text != null && GRAND_TOTALS.contains(text.trim().toLowerCase(Locale.ROOT));
    }
}
