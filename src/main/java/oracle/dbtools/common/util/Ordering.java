package oracle.dbtools.common.util;

/**
 * The order in which a collection presents its elements (or a map its keys).
 */
public enum Ordering {
    /**
     * No particular order, elements are kept in whatever order is cheapest.
     */
    NONE,
    /**
     * Elements are presented in the order they were first added.
     */
    INSERTION,
    /**
     * Elements are presented in their natural order, or the order of the comparator given.
     */
    SORTED
}
