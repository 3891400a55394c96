package oracle.dataingest.model;

/**
 * The filter of a copy: whether its where clause is present, and the values bound to the clause's
 * placeholders, in order.
 */
public class SourceFilter {

    private final boolean filterPresent;
    private final Object[] argumentValues;

    public SourceFilter(boolean filterPresent, Object[] argumentValues) {
        this.filterPresent = filterPresent;
        // A null array becomes empty, so getArgumentCount returns 0 instead of throwing.
        this.argumentValues = argumentValues == null ? new Object[0] : argumentValues;
    }

    public boolean isFilterPresent() {
        return filterPresent;
    }

    public int getArgumentCount() {
        return argumentValues.length;
    }

    public Object[] getArgumentValues() {
        // The array itself is returned, so changes made by a caller show through.
        return argumentValues;
    }
}
