package oracle.dbtools.common.util;

/**
 * Something that may hold nothing.
 */
public interface MaybeEmpty {
    /**
     * @return {@code true} when this holds nothing.
     */
    boolean isEmpty();
}
