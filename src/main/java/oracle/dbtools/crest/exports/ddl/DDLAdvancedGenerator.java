package oracle.dbtools.crest.exports.ddl;

import oracle.dbtools.crest.model.design.storage.StorageDesign;

/**
 * Writes the advanced form of a DDL script: each statement is run by EXECUTE IMMEDIATE inside a
 * PL/SQL block that counts and reports the statements that fail, instead of being a plain
 * statement of the script.
 */
public class DDLAdvancedGenerator {

    private final StorageDesign storageDesign;
    /**
     * Counts the statements appended since the last header; the number appears in the error line
     * of a failed step.
     */
    private int step = 0;

    public DDLAdvancedGenerator(StorageDesign storageDesign) {
        this.storageDesign = storageDesign;
    }

    public StorageDesign getStorageDesign() {
        return storageDesign;
    }

    /**
     * Opens the block: the error counter and the procedure that runs one statement.
     */
    public void addAdvanceHeader(StringBuffer buffer) {
        // Reset so that each block numbers its steps from 1.
        step = 0;
        // Needed so the DBMS_OUTPUT lines of failed steps and the error count are shown.
        buffer.append("SET SERVEROUTPUT ON").append(SQLStatementBuilder.NEWLINE); //NOT !10n
        buffer.append("DECLARE").append(SQLStatementBuilder.NEWLINE); //NOT !10n
        buffer.append("    errors NUMBER := 0;").append(SQLStatementBuilder.NEWLINE); //NOT !10n
        buffer.append("    PROCEDURE run_step(step NUMBER, stmt VARCHAR2) IS").append(SQLStatementBuilder.NEWLINE); //NOT !10n
        buffer.append("    BEGIN").append(SQLStatementBuilder.NEWLINE); //NOT !10n
        buffer.append("        EXECUTE IMMEDIATE stmt;").append(SQLStatementBuilder.NEWLINE); //NOT !10n
        buffer.append("    EXCEPTION").append(SQLStatementBuilder.NEWLINE); //NOT !10n
        // WHEN OTHERS catches every error, so one failing statement does not stop the following
        // steps.
        buffer.append("        WHEN OTHERS THEN").append(SQLStatementBuilder.NEWLINE); //NOT !10n
        buffer.append("            errors := errors + 1;").append(SQLStatementBuilder.NEWLINE); //NOT !10n
        buffer.append("            DBMS_OUTPUT.PUT_LINE('Step ' || step || ': ' || SQLERRM);").append(SQLStatementBuilder.NEWLINE); //NOT !10n
        buffer.append("    END;").append(SQLStatementBuilder.NEWLINE); //NOT !10n
        buffer.append("BEGIN").append(SQLStatementBuilder.NEWLINE); //NOT !10n
    }

    /**
     * Adds one statement of the script as a step of the block; the trailing statement finisher
     * is dropped, quotes are doubled.
     */
    public void appendStatement(StringBuffer buffer, String statement, String comment) {
        String stmt = statement.trim();
        if (stmt.isEmpty()) {
            return;
        }
        // EXECUTE IMMEDIATE rejects a SQL statement ending in ';'. Loops to drop several
        // finishers, e.g. "DROP TABLE t;\n/" becomes "DROP TABLE t"; a statement of only finishers
        // is skipped.
        while (stmt.endsWith(";") || stmt.endsWith("/")) { //NOT !10n
            stmt = stmt.substring(0, stmt.length() - 1).trim();
        }
        if (stmt.isEmpty()) {
            return;
        }
        // Incremented only for statements that are written, so step numbers have no gaps.
        step++;
        if (comment != null && !comment.trim().isEmpty()) {
            // Newlines are flattened because a "--" comment ends at the line end.
            buffer.append("    -- ").append(comment.trim().replace('\n', ' ')).append(SQLStatementBuilder.NEWLINE); //NOT !10n
        }
        // Doubling quotes keeps the statement inside the string literal, e.g. it's becomes
        // 'it''s'.
        buffer.append("    run_step(").append(step).append(", '").append(stmt.replace("'", "''")).append("');") //NOT !10n
                .append(SQLStatementBuilder.NEWLINE);
    }

    public int getStep() {
        return step;
    }

    /**
     * Closes the block with the report of the failed steps.
     */
    public void addStatementFinisher(StringBuffer buffer) {
        buffer.append("    DBMS_OUTPUT.PUT_LINE('Errors: ' || errors);").append(SQLStatementBuilder.NEWLINE); //NOT !10n
        buffer.append("END;").append(SQLStatementBuilder.NEWLINE); //NOT !10n
        // The slash makes the client run the block.
        buffer.append("/").append(SQLStatementBuilder.NEWLINE); //NOT !10n
    }
}
