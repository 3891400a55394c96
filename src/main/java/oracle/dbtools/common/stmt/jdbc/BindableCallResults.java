package oracle.dbtools.common.stmt.jdbc;

/**
 * What running a {@link BindableCall} gave: the rows affected, and the values of its outbound
 * parameters and generated columns by name.
 */
public interface BindableCallResults {

    /**
     * @return the call that gave these results.
     */
    BindableCall call();

    /**
     * @param name a parameter or generated column (matched ignoring case unless quoted).
     * @return its value, null if it has none.
     */
    Object get(String name);

    /**
     * @param name a parameter or generated column.
     * @param type the type to give the value as.
     * @return its value as the type, null if it has none.
     */
    <T> T get(String name, Class<T> type);

    /**
     * @return the rows affected: one count, or one for each entry of a batch.
     */
    int[] rowsAffected();
}
