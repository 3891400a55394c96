package oracle.dbtools.common.stmt;

/**
 * Makes insert statements.
 */
public interface InsertStatements {

    /**
     * @param table the table to insert into.
     * @return a builder of an insert into the table.
     */
    Builder builder(String table);

    /**
     * @return the instance for callers that do not use injection.
     */
    static InsertStatements getInstance() {
        // Delegates to the provider; code with injection should receive InsertStatements rather
        // than call this.
        return InsertStatementsProvider.getInstance();
    }

    /**
     * Builder of an insert: each column is bound under its own name.
     */
    interface Builder {

        Statement build();

        Builder column(String name, Class<?> type);

        Builder defaultColumns();

        Builder generatedColumns(String... columns);
    }
}
