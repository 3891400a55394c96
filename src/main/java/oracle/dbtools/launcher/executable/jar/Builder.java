package oracle.dbtools.launcher.executable.jar;

/**
 * Generic builder interface.
 */
interface Builder<T> {
    /**
     * Returns a builder so calls can be chained.
     */
    Builder<T> reset();

    T build();
}
