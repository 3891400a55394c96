package oracle.dbtools.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link Transform} that remembers the result for each value it was given, so the wrapped
 * transform runs once per distinct value until {@link #clear()} is called. Safe for use by
 * several threads.
 *
 * @param <F> the type transformed from
 * @param <T> the type transformed to
 */
public class TransformCache<F, T> implements Transform<F, T> {
    /**
     * @param transform the transform whose results are cached
     * @param cacheNulls whether a {@code null} result is remembered too, or computed again on
     *                   each request
     */
    public TransformCache(final Transform<F, T> transform, final boolean cacheNulls) {
        this.transform = transform;
        this.cacheNulls = cacheNulls;
    }

    @Override
    public T apply(final F x) {
        // ConcurrentHashMap allows neither null keys nor null values, so a null x throws here and
        // a null result is stored as NULL.
        final Object cached = cache.get(x);
        if (cached != null) {
            return cached == NULL ? null : unmask(cached);
        }
        final T result = transform.apply(x);
        if (result != null) {
            cache.put(x, result);
        } else if (cacheNulls) {
            // Without cacheNulls, a null result is not stored, so the transform runs again on the
            // next request.
            cache.put(x, NULL);
        }
        return result;
    }

    /**
     * Forgets every remembered result.
     */
    public void clear() {
        cache.clear();
    }

    @SuppressWarnings("unchecked")
    private T unmask(final Object cached) {
        // Only results of type T, or NULL, are ever stored, and NULL is handled before this cast.
        return (T) cached;
    }

    private static final Object NULL = new Object();

    private final Map<Object, Object> cache = new ConcurrentHashMap<>();
    private final boolean cacheNulls;
    private final Transform<F, T> transform;
}
