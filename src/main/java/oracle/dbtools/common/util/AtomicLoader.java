package oracle.dbtools.common.util;

import java.util.concurrent.Callable;

/**
 * Loads a value once, the first time it is asked for, and then keeps it. Concurrent first
 * requests wait for the one load. A load that fails, or gives {@code null}, is tried again on the
 * next request.
 *
 * @param <T> the type of the value
 */
public class AtomicLoader<T> {
    public AtomicLoader(final Callable<T> loader) {
        this.loader = loader;
    }

    /**
     * @return the value, loading it when not yet loaded
     * @throws IllegalStateException when the load fails with a checked exception (unchecked ones
     *                               pass through as they are)
     */
    public T get() {
        // One volatile read on the fast path once loaded.
        T result = value;
        if (result == null) {
            synchronized (this) {
                // Read again under the lock, as another thread may have loaded while this one
                // waited.
                result = value;
                if (result == null) {
                    try {
                        result = loader.call();
                    } catch (RuntimeException e) {
                        // Unchecked exceptions are rethrown so the next catch does not wrap them.
                        throw e;
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    // Not reached when the load throws; a null result leaves value null, so the
                    // next get loads again.
                    value = result;
                }
            }
        }
        return result;
    }

    private final Callable<T> loader;
    /**
     * volatile so readers outside the lock see the fully loaded value.
     */
    private volatile T value;
}
