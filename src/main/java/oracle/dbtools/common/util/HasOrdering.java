package oracle.dbtools.common.util;

import java.util.Comparator;

/**
 * Something whose elements are presented in a known {@link Ordering}.
 */
public interface HasOrdering {
    /**
     * @return the comparator that orders the elements when {@link #ordering()} is
     *         {@link Ordering#SORTED}, or {@code null} for the natural order.
     */
    Comparator<?> comparator();

    /**
     * @return the ordering of the elements.
     */
    Ordering ordering();
}
