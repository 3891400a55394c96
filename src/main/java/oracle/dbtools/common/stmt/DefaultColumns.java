package oracle.dbtools.common.stmt;

import java.util.Collections;
import java.util.List;

/**
 * The columns that {@link InsertStatements.Builder#defaultColumns()} adds to every insert: bound
 * columns, and columns whose generated values the insert returns. Tables fill their own defaults,
 * so none are added.
 */
final class DefaultColumns {

    /**
     * Holds constants only. Both lists come from Collections.emptyList and are immutable, so
     * callers copy before adding.
     */
    private DefaultColumns() {
    }

    /** Bound columns of every insert. */
    static final List<Statement.Parameter> INSERT_COLUMNS = Collections.emptyList();

    /** Generated columns every insert returns. */
    static final List<String> INSERT_GENERATED = Collections.emptyList();
}
