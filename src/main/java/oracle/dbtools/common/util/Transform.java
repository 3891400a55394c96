package oracle.dbtools.common.util;

/**
 * Transforms a value of one type into a value of another type.
 *
 * @param <F> the type transformed from
 * @param <T> the type transformed to
 */
public interface Transform<F, T> {
    /**
     * Transforms the value.
     *
     * @param x the value to transform
     * @return the transformed value
     */
    T apply(F x);
}
