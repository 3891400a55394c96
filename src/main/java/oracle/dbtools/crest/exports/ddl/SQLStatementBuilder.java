package oracle.dbtools.crest.exports.ddl;

import oracle.dbtools.crest.model.ModelIDObject;
import oracle.dbtools.crest.model.design.ContainerObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;
import oracle.dbtools.crest.util.string.StringUtilities;

/**
 * One link of a DDL generator's chain: it says which objects it can handle and writes their DDL.
 * The static helpers lay out the text: words followed by a space, new lines with an indentation
 * when the DDL is pretty printed, the statement finisher.
 */
public abstract class SQLStatementBuilder {

    public static final String NEWLINE = "\n"; //NOT !10n

    /**
     * Spaces per indentation level of pretty printed DDL.
     */
    private static final String INDENT = "    "; //NOT !10n

    private DDLGenerator ddlGenerator;

    public abstract boolean canHandle(Object object);

    /**
     * Writes the DDL of the object into the buffer.
     */
    protected abstract void doAppend(StringBuffer buffer, Object object, boolean prettyPrint);

    /**
     * Writes the DDL of the object, if this builder can handle it.
     */
    public void append(StringBuffer buffer, Object object) {
        if (canHandle(object)) {
            // Without a generator the DDL is pretty printed; otherwise the generator's setting
            // decides.
            doAppend(buffer, object, ddlGenerator == null || ddlGenerator.isPrettyPrint());
        }
    }

    public DDLGenerator getDDLGenerator() {
        return ddlGenerator;
    }

    public void setDDLGenerator(DDLGenerator ddlGenerator) {
        this.ddlGenerator = ddlGenerator;
    }

    public DDLGenerationStatus getStatus() {
        // Null when no generator is set. The counters below then do nothing.
        return ddlGenerator == null ? null : ddlGenerator.getStatus();
    }

    /**
     * The advanced generator of the run, when the run writes an advanced script.
     */
    public DDLAdvancedGenerator getddlAdvancedGenenerator() {
        DDLGenerationStatus status = getStatus();
        // Null when there is no generator or no advanced script in the run.
        return status == null ? null : status.getddlAdvancedGenenerator();
    }

    /**
     * The storage design the object's DDL is made for: a storage object's own design, or the
     * storage design of the selected site of a relational object's model.
     */
    public StorageDesign getStorageDesign(Object object) {
        if (object instanceof StorageObject) {
            return ((StorageObject) object).getStorageDesign();
        }
        if (object instanceof DesignObject) {
            DesignObject dobj = (DesignObject) object;
            // The relational design the object belongs to takes precedence over the design's own
            // relational design.
            if (dobj.getDesignPart() instanceof RelationalDesign) {
                return ((RelationalDesign) dobj.getDesignPart()).getStorageDesign();
            }
            Design design = dobj.getDesign();
            if (design != null && design.getRelationalDesign() != null) {
                return design.getRelationalDesign().getStorageDesign();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    // layout

    public static void appendNewLine(StringBuffer buffer, boolean prettyPrint, int indent) {
        if (prettyPrint) {
            // no trailing blanks before the line break
            int len = buffer.length();
            // Trailing blanks are dropped first, so a word written with appendStringWithSpace does
            // not leave a blank at the line end. For example, "CREATE " becomes "CREATE" + NEWLINE
            // + two INDENTs at indent 2.
            while (len > 0 && buffer.charAt(len - 1) == ' ') {
                len--;
            }
            buffer.setLength(len);
            buffer.append(NEWLINE);
            for (int i = 0; i < indent; i++) {
                buffer.append(INDENT);
            }
        } else if (buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != ' ') {
            buffer.append(' ');
        }
    }

    public static void appendString(StringBuffer buffer, String value) {
        buffer.append(value);
    }

    public static void appendString(StringBuffer buffer, char value) {
        buffer.append(value);
    }

    public static void appendString(StringBuffer buffer, int value) {
        buffer.append(value);
    }

    public static void appendString(StringBuffer buffer, long value) {
        buffer.append(value);
    }

    public static void appendString(StringBuffer buffer, Object value) {
        buffer.append(value);
    }

    public static void appendStringWithSpace(StringBuffer buffer, String value) {
        buffer.append(value).append(' ');
    }

    public static void appendStringWithSpace(StringBuffer buffer, char value) {
        buffer.append(value).append(' ');
    }

    public static void appendStringWithSpace(StringBuffer buffer, int value) {
        buffer.append(value).append(' ');
    }

    public static void appendStringWithSpace(StringBuffer buffer, long value) {
        buffer.append(value).append(' ');
    }

    public static void appendStringWithSpace(StringBuffer buffer, Object value) {
        buffer.append(value).append(' ');
    }

    public static void appendSpace(StringBuffer buffer) {
        buffer.append(' ');
    }

    /**
     * Ends the statement: the terminator right after its last word, then a new line.
     */
    public static void appendLineFinisher(StringBuffer buffer, boolean prettyPrint) {
        int len = buffer.length();
        // All trailing whitespace, including earlier line breaks, is removed, so "...)\n    " ends
        // as "...);\n".
        while (len > 0 && Character.isWhitespace(buffer.charAt(len - 1))) {
            len--;
        }
        buffer.setLength(len);
        buffer.append(';').append(NEWLINE);
    }

    public static void appendCreate(StringBuffer buffer) {
        appendStringWithSpace(buffer, "CREATE"); //NOT !10n
    }

    /**
     * Moves the text of the statement buffer to the script: as it is, or as a step of the
     * advanced script when the run writes one. The statement buffer is empty afterwards.
     */
    public void appendToBuffer(StringBuffer oldbuffer, StringBuffer buffer, String advancedComment) {
        DDLAdvancedGenerator advanced = getddlAdvancedGenenerator();
        // The advanced script is used only when one exists and the DDL type is positive. Otherwise
        // the text is copied unchanged.
        if (advanced != null && DDLGenerationOptions.getDDLType() > 0) {
            // Statements that are blank or only a terminator do not become advanced steps and are
            // not counted.
            if (buffer.toString().trim().length() > 0 && !";".equals(buffer.toString().trim())) { //NOT !10n
                advanced.appendStatement(oldbuffer, buffer.toString(), advancedComment);
                incrementAdvancedStep();
            }
        } else {
            oldbuffer.append(buffer);
        }
        // The buffer is cleared on both paths, so callers can reuse it for the next statement.
        buffer.setLength(0);
    }

    /**
     * A PROMPT line naming the object, when the design's settings ask for prompts.
     */
    public void appendPrompt(StringBuffer buffer, ModelIDObject object, String type) {
        Design design = object.getDesign();
        if (design != null && design.getSettings().isIncludePromptInDDL()) {
            buffer.append("PROMPT Creating ").append(type).append(" '").append(object.getName()).append("'"); //NOT !10n
            buffer.append(NEWLINE);
        }
    }

    /**
     * The object's comment as comment lines of the script.
     */
    public void appendComment(StringBuffer buffer, ModelIDObject object) {
        String comment = object.getComment();
        if (comment != null && !comment.trim().isEmpty()) {
            // Both \n and \r\n line ends are split. Trimming first drops leading and trailing
            // blank lines, so no empty "-- " lines appear at the edges.
            for (String line : comment.trim().split("\r?\n")) { //NOT !10n
                buffer.append("-- ").append(line).append(NEWLINE); //NOT !10n
            }
        }
    }

    /**
     * The script the user attached to the table, to run before it is altered.
     */
    public void appendBeforeAlterScript(StringBuffer buffer, boolean prettyPrint, ContainerObject container) {
        appendUserScript(buffer, prettyPrint, container, "Before Alter"); //NOT !10n
    }

    /**
     * The script the user attached to the table, to run after it is altered.
     */
    public void appendAfterAlterScript(StringBuffer buffer, boolean prettyPrint, ContainerObject container) {
        appendUserScript(buffer, prettyPrint, container, "After Alter"); //NOT !10n
    }

    private static void appendUserScript(StringBuffer buffer, boolean prettyPrint, ContainerObject container, String label) {
        if (container == null) {
            return;
        }
        // the scripts are kept as labeled blocks of the table's comment
        String comment = container.getComment();
        if (comment == null) {
            return;
        }
        // Only the first block with this label is used.
        int start = comment.indexOf(StringUtilities.labeledStart(label));
        if (start < 0) {
            return;
        }
        // The script starts right after the start label.
        start += StringUtilities.labeledStart(label).length();
        int end = comment.indexOf(StringUtilities.labeledEnd(), start);
        // Without an end label the script runs to the end of the comment.
        String script = end < 0 ? comment.substring(start) : comment.substring(start, end);
        if (script != null && !script.trim().isEmpty()) {
            // The script is set on its own lines, at indentation 0 when pretty printed.
            appendNewLine(buffer, prettyPrint, 0);
            buffer.append(script.trim());
            appendNewLine(buffer, prettyPrint, 0);
        }
    }

    /**
     * Doubles the single quotes of the text, for use inside a SQL string literal.
     */
    public static String replaceSingleQuote(String text) {
        // Null passes through as null.
        return text == null ? null : text.replace("'", "''"); //NOT !10n
    }

    /**
     * A default value of a character or date-like data type in quotes, unless it is quoted
     * already or is an expression (a function call or a NULL).
     */
    public static String addQuotesToDefault(String datatype, String def) {
        if (def == null || datatype == null) {
            return def;
        }
        // The trimmed value is used for the checks and for quoting. The untrimmed value is
        // returned when nothing is quoted.
        String d = def.trim();
        String dt = datatype.trim().toUpperCase();
        // The prefix match covers sized types too: "varchar2(20)" is upper-cased and matches
        // VARCHAR.
        boolean character = dt.startsWith("VARCHAR") || dt.startsWith("CHAR") || dt.startsWith("NVARCHAR") //NOT !10n
                || dt.startsWith("NCHAR") || dt.startsWith("CLOB") || dt.startsWith("NCLOB"); //NOT !10n
        // A leading quote means the value is already a literal. A closing parenthesis is taken as
        // a function call, and NULL in any case is kept as a keyword.
        if (!character || d.isEmpty() || d.startsWith("'") || d.endsWith(")") || "NULL".equalsIgnoreCase(d)) { //NOT !10n
            return def;
        }
        // With type VARCHAR2 and default O'Brien, the result is 'O''Brien'.
        return "'" + replaceSingleQuote(d) + "'"; //NOT !10n
    }

    // ------------------------------------------------------------------
    // counters of the run

    public void incrementCreateTable() {
        if (getStatus() != null) {
            getStatus().incrementCreateTable();
        }
    }

    public void incrementCreateIndex() {
        if (getStatus() != null) {
            getStatus().incrementCreateIndex();
        }
    }

    public void incrementCreateView() {
        if (getStatus() != null) {
            getStatus().incrementCreateView();
        }
    }

    public void incrementAlterTable() {
        if (getStatus() != null) {
            getStatus().incrementAlterTable();
        }
    }

    public void incrementCreateTrigger() {
        if (getStatus() != null) {
            getStatus().incrementCreateTrigger();
        }
    }

    public void incrementDropTrigger() {
        if (getStatus() != null) {
            // This counter is raised through the field itself rather than through an increment
            // method.
            getStatus().dropTrigger++;
        }
    }

    public void incrementCreateSequence() {
        if (getStatus() != null) {
            getStatus().incrementCreateSequence();
        }
    }

    public void incrementCreateMViewLog() {
        if (getStatus() != null) {
            getStatus().incrementCreateMViewLog();
        }
    }

    public void incrementErrors() {
        if (getStatus() != null) {
            getStatus().incrementErrors();
        }
    }

    public void incrementWarnings() {
        if (getStatus() != null) {
            getStatus().incrementWarnings();
        }
    }

    public void incrementAdvancedStep() {
        if (getStatus() != null) {
            getStatus().incrementAdvancedStep();
        }
    }
}
