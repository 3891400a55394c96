package oracle.dbtools.common.util;

/**
 * Something that has a size.
 */
public interface HasSize {
    /**
     * @return the number of elements held.
     */
    int size();
}
