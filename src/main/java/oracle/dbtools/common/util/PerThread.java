package oracle.dbtools.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one value for each thread that has set one up. Unlike a {@link ThreadLocal}, all the
 * values can be discarded at once with {@link #teardown()}.
 *
 * @param <T> the type of the values
 */
public class PerThread<T> {
    public PerThread() {
    }

    /**
     * @return the value of the current thread, or {@code null} when it has none
     */
    public T get() {
        return values.get(Thread.currentThread());
    }

    /**
     * @return {@code true} when the current thread has a value
     */
    public boolean isSet() {
        return values.containsKey(Thread.currentThread());
    }

    /**
     * Starts afresh, with no thread holding a value.
     */
    public void setup() {
        values.clear();
    }

    /**
     * Sets the value of the current thread.
     */
    public void setupThread(final T value) {
        // ConcurrentHashMap rejects null values, so setting null removes the thread's value
        // instead, and get returning null always means none is set.
        if (value == null) {
            teardownThread();
        } else {
            values.put(Thread.currentThread(), value);
        }
    }

    /**
     * Discards the values of all threads.
     */
    public void teardown() {
        values.clear();
    }

    /**
     * Discards the value of the current thread.
     */
    public void teardownThread() {
        values.remove(Thread.currentThread());
    }

    /**
     * Keyed by the Thread object itself: a value keeps its thread reachable until teardownThread
     * or teardown, even after the thread ends.
     */
    private final Map<Thread, T> values = new ConcurrentHashMap<>();
}
