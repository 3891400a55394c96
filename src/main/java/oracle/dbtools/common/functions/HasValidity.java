package oracle.dbtools.common.functions;

/**
 * A value that may have failed to be computed.
 *
 * @param <V> the type of the value
 */
public interface HasValidity<V> {
    /**
     * @return the error that computing the value failed with, {@code null} when it is valid.
     */
    Throwable error();

    /**
     * @return the value.
     * @throws Exception when the value is not valid
     */
    V get() throws Exception;

    /**
     * @return the outcome of computing the value.
     */
    Validity validity();

    /**
     * @return {@code true} when the value is valid.
     */
    default boolean isValid() {
        // validity() must not return null, or this throws NullPointerException.
        return validity().isValid();
    }
}
