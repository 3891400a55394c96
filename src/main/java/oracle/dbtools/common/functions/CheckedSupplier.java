package oracle.dbtools.common.functions;

/**
 * Supplies a value, possibly failing with a checked exception.
 *
 * @param <T> the type of the value
 */
@FunctionalInterface
public interface CheckedSupplier<T> {
    /**
     * @return the value supplied.
     */
    T get() throws Exception;
}
