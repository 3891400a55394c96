package oracle.dbtools.common.builder;

/**
 * A builder of a value.
 *
 * @param <T> the type of the value built
 */
public interface CanBuild<T> {
    /**
     * @return the value built.
     */
    T build();
}
