package oracle.dbtools.common.util;

/**
 * Decides whether a value is selected: {@link #apply(Object)} answers {@link Boolean#TRUE} for
 * the values to keep.
 *
 * @param <T> the type of the values tested
 */
public interface Selector<T> extends Transform<T, Boolean> {
}
