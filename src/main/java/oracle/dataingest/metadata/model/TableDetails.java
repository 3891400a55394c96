package oracle.dataingest.metadata.model;

import java.util.List;

/**
 * What a copy needs to know of a table: the DDL that creates its target, its columns, their names
 * and the constraints to add after the copy.
 */
public class TableDetails {

    /** The name prefix of the table a preview creates in place of the target. */
    private static final String PREVIEW_PREFIX = "ADP$LOG$";

    private final String createTableDDL;
    private final List<Column> columns;
    private final List<String> columnNames;
    private final List<TableConstraint> tableConstraints;

    public TableDetails(String createTableDDL, List<Column> columns, List<String> columnNames,
                        List<TableConstraint> tableConstraints) {
        this.createTableDDL = createTableDDL;
        // The lists are kept as given, not copied.
        this.columns = columns;
        this.columnNames = columnNames;
        this.tableConstraints = tableConstraints;
    }

    public String getCreateTableDDL() {
        return createTableDDL;
    }

    /**
     * The DDL as it creates the real target: a preview builds it for the prefixed table it creates
     * instead, and shows it without the prefix.
     */
    public String getCreateTableDDLForSQLPreview() {
        if (createTableDDL == null) {
            return null;
        }
        // Only a prefix right after "CREATE TABLE ", quoted or not, is removed: CREATE TABLE
        // "ADP$LOG$EMP" becomes CREATE TABLE "EMP". The prefix is quoted because $ is a regex
        // anchor, and $1 puts back the opening quote.
        return createTableDDL.replaceFirst("^CREATE TABLE (\"?)" + java.util.regex.Pattern.quote(PREVIEW_PREFIX),
                                           "CREATE TABLE $1");
    }

    public List<Column> getColumns() {
        return columns;
    }

    public List<String> getColumnNames() {
        return columnNames;
    }

    public List<TableConstraint> getTableConstraints() {
        return tableConstraints;
    }
}
