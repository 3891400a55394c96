package oracle.dbtools.common.stmt;

/**
 * Makes builders of {@link Statement}s.
 */
public interface Statements {

    /**
     * @param existing a statement.
     * @return a builder seeded with the statement.
     */
    Statement.Builder builder(Statement existing);

    /**
     * @return a builder of a PL/SQL call or DML statement.
     */
    Statement.Builder call();

    /**
     * @return a builder of a statement whose binds are only those declared.
     */
    Statement.Builder jdbc();

    /**
     * @return a builder of a query.
     */
    Statement.Builder query();

    /**
     * @return the instance for callers that do not use injection.
     */
    static Statements getInstance() {
        // Delegates to StatementsProvider; code using injection should receive Statements rather
        // than call this.
        return StatementsProvider.getInstance();
    }
}
