/*
 * Holds one trigger's Oracle definition as bean fields and recognises, in checkAutoIncTrigger, a
 * trigger that fills a column from a sequence. That check reads the timing, scope and body fields
 * and the actions text from the base Trigger class. It then matches the body against two
 * precompiled case-insensitive patterns, trying the assignment form before the SELECT form. The
 * string fields start empty, so a new trigger reaches the check with non-null timing and scope.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.Trigger;

/**
 * A trigger on a table: owner, timing, events, referencing names, condition and body.
 */
public class TriggerOracle extends Trigger {

    /**
     * Choices for the scope field; checkAutoIncTrigger treats an empty or null scope like FOR EACH
     * ROW.
     */
    public static final String[] SCOPE_TYPES = { "FOR EACH ROW", "STATEMENT" };
    private UserOracle owner;
    private TableProxyOracle table;
    private String tempTableOwner = "";
    private String triggerTime = "";
    private String scope = "";
    private String columns = "";
    private String ref_NEW_AS = "";
    private String ref_OLD_AS = "";
    private String ref_PARENT_AS = "";
    private String crossEdition = "";
    private String condition = "";
    private String body = "";
    private boolean CWDGenerated = false;

    public TriggerOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    public UserOracle getOwner() {
        return owner;
    }

    public void setOwner(UserOracle owner) {
        this.owner = owner;
    }

    public TableProxyOracle getTable() {
        return table;
    }

    public void setTable(TableProxyOracle table) {
        this.table = table;
    }

    public String getTempTableOwner() {
        return tempTableOwner;
    }

    public void setTempTableOwner(String tempTableOwner) {
        this.tempTableOwner = tempTableOwner;
    }

    public void setTriggerTime(String triggerTime) {
        this.triggerTime = triggerTime;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getColumns() {
        return columns;
    }

    public void setColumns(String columns) {
        this.columns = columns;
    }

    public void setRef_NEW_AS(String ref_NEW_AS) {
        this.ref_NEW_AS = ref_NEW_AS;
    }

    public void setRef_OLD_AS(String ref_OLD_AS) {
        this.ref_OLD_AS = ref_OLD_AS;
    }

    public void setRef_PARENT_AS(String ref_PARENT_AS) {
        this.ref_PARENT_AS = ref_PARENT_AS;
    }

    public void setCrossEdition(String crossEdition) {
        this.crossEdition = crossEdition;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setCWDGenerated(boolean CWDGenerated) {
        this.CWDGenerated = CWDGenerated;
    }

    @Override
    public String getObjectTypeName() {
        return "TriggerOracle"; //NOT !10n
    }

    @Override
    public String getIDPrefix() {
        return "TRG"; //NOT !10n
    }

    /**
     * Matches :NEW.col := seq.NEXTVAL, where group 1 is the column and group 2 the sequence,
     * optionally schema-qualified. Each name is either quoted or made of word characters, $ and #,
     * and spaces may surround the dots and the :=, as in :new . ID := app.id_seq . nextval.
     */
    private static final java.util.regex.Pattern AUTO_INC_ASSIGN = java.util.regex.Pattern.compile(
            ":\\s*NEW\\s*\\.\\s*(\"[^\"]+\"|[\\w$#]+)\\s*:=\\s*((?:\"[^\"]+\"|[\\w$#]+)(?:\\s*\\.\\s*(?:\"[^\"]+\"|[\\w$#]+))?)\\s*\\.\\s*NEXTVAL", //NOT !10n
            java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Matches SELECT seq.NEXTVAL INTO :NEW.col with the groups in the opposite order: group 1 is
     * the sequence and group 2 the column.
     */
    private static final java.util.regex.Pattern AUTO_INC_SELECT = java.util.regex.Pattern.compile(
            "SELECT\\s+((?:\"[^\"]+\"|[\\w$#]+)(?:\\s*\\.\\s*(?:\"[^\"]+\"|[\\w$#]+))?)\\s*\\.\\s*NEXTVAL\\s+INTO\\s+:\\s*NEW\\s*\\.\\s*(\"[^\"]+\"|[\\w$#]+)", //NOT !10n
            java.util.regex.Pattern.CASE_INSENSITIVE);

    /**
     * The column and sequence of an auto-increment trigger.
     */
    public static class AutoIncDetails {
        private final String columnName;
        private final String sequenceName;

        public AutoIncDetails(String columnName, String sequenceName) {
            this.columnName = columnName;
            this.sequenceName = sequenceName;
        }

        public String getColumnName() {
            return columnName;
        }

        /**
         * The sequence as written in the trigger, possibly qualified and quoted.
         */
        public String getSequenceName() {
            return sequenceName;
        }
    }

    /**
     * Recognises the trigger that fills a column from a sequence: a row-level BEFORE INSERT
     * trigger whose body assigns seq.NEXTVAL to :NEW.column (directly or with SELECT ... INTO).
     * Returns the column (unquoted) and the sequence, or null for any other trigger.
     */
    public AutoIncDetails checkAutoIncTrigger() {
        // The trigger must have a body, a timing of BEFORE after trimming and in any case, INSERT
        // among its actions, and a scope that is empty, null or FOR EACH ROW. The INSERT test is a
        // substring test, so BEFORE INSERT OR UPDATE passes.
        if (body == null || !"BEFORE".equalsIgnoreCase(triggerTime.trim()) //NOT !10n
                || !getActions().toUpperCase().contains("INSERT") //NOT !10n
                || scope != null && !scope.isEmpty() && !"FOR EACH ROW".equalsIgnoreCase(scope.trim())) { //NOT !10n
            return null;
        }
        String column = null;
        String sequence = null;
        // find rather than matches, so the pattern may sit anywhere in the body and the first
        // occurrence wins.
        java.util.regex.Matcher m = AUTO_INC_ASSIGN.matcher(body);
        if (m.find()) {
            column = m.group(1);
            sequence = m.group(2);
        } else {
            m = AUTO_INC_SELECT.matcher(body);
            if (m.find()) {
                sequence = m.group(1);
                column = m.group(2);
            }
        }
        // Each form captures the column and the sequence together, so a null column means neither
        // form matched, and the sequence is null as well.
        if (column == null) {
            return null;
        }
        // Only the column loses its enclosing quotes, so "ID" becomes ID, while a quoted sequence
        // keeps its quotes.
        if (column.startsWith("\"") && column.endsWith("\"") && column.length() > 1) {
            column = column.substring(1, column.length() - 1);
        }
        // Whitespace is removed from the sequence, so app . id_seq becomes app.id_seq.
        return new AutoIncDetails(column, sequence.replaceAll("\\s+", "")); //NOT !10n
    }
}
