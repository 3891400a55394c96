package oracle.dataingest.metadata.model;

import java.util.ArrayList;
import java.util.List;

import oracle.dataingest.databaseutil.DataCopyDBUtils;
import oracle.jdbc.OracleConnection;

/**
 * A constraint copied from the source table to the target: its primary key (on its key columns)
 * or the NOT NULL constraint of a column, in the same validated and rely states.
 */
public class TableConstraint {

    public static final int PRIMARY_KEY = 1;
    public static final int NOT_NULL = 2;

    private final int constraintType;
    private final List<Column> columns;
    private final boolean validated;
    private final boolean rely;
    private final OracleConnection connection;

    /**
     * @param constraintType PRIMARY_KEY or NOT_NULL
     * @param columns the columns by their (enquoted) target names
     */
    public TableConstraint(int constraintType, List<Column> columns, boolean validated, boolean rely,
                           OracleConnection connection) {
        this.constraintType = constraintType;
        // Copied, so later changes to the caller's list do not change the DDL.
        this.columns = new ArrayList<Column>(columns);
        this.validated = validated;
        this.rely = rely;
        this.connection = connection;
    }

    public List<Column> getColumns() {
        return columns;
    }

    /**
     * The DDL that adds the constraint to a target table, as "ALTER TABLE T ADD PRIMARY KEY (ID)
     * NORELY ENABLE VALIDATE" or "ALTER TABLE T MODIFY (NAME NOT NULL RELY ENABLE NOVALIDATE)". The
     * table name is enquoted as the database quotes it.
     */
    public String getAlterTableAddConstraintDDL(String targetTableName) {
        // The RELY and VALIDATE states follow the source; ENABLE is always written.
        String state = (rely ? " RELY" : " NORELY") + " ENABLE" + (validated ? " VALIDATE" : " NOVALIDATE");
        StringBuilder ddl = new StringBuilder("ALTER TABLE ").append(DataCopyDBUtils.enquoteName(connection, targetTableName));
        if (constraintType == PRIMARY_KEY) {
            ddl.append(" ADD PRIMARY KEY (");
            for (int i = 0; i < columns.size(); i++) {
                // Names are appended as they are given, so they must already be the enquoted
                // target names.
                ddl.append(i == 0 ? "" : ", ").append(columns.get(i).getName());
            }
            ddl.append(")").append(state);
        } else {
            // Any type other than PRIMARY_KEY is written as NOT NULL on the first column only; an
            // empty column list throws IndexOutOfBoundsException.
            ddl.append(" MODIFY (").append(columns.get(0).getName()).append(" NOT NULL").append(state).append(")");
        }
        return ddl.toString();
    }
}
