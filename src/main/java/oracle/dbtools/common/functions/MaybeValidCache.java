/*
 * Caches results of caller-supplied loaders as MaybeValid values in a Guava Cache, set up through
 * Builder with a clock, optional idle expiry, a retry interval and the error types that mean a
 * value is not present. get loads through MaybeValidCacheLoader, which runs MaybeValidImpl's
 * loader with this cache's clock, error types and retry interval. A NOT_PRESENT result is thrown
 * inside NotPresentException so Guava stores nothing, and get unwraps it into the returned value.
 * Retryable INVALID entries are invalidated and reloaded up to MAX_RETRIES times. Expiry uses the
 * same Clock through TimingClockTicker, and removals reach the optional RemovalListener as
 * RemovalEvents.
 */
package oracle.dbtools.common.functions;

import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import java.time.Clock;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.common.timing.TimingClock;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * Cache calculated values where value can become invalid, will be removed and re-calculated.
 * This is essentially a {@link Cache} wrapper which caches values which may become invalid
 * ({@link MaybeValidImpl}).
 */
public class MaybeValidCache<K, V> implements AutoCloseable {
    /**
     * Stored values are always MaybeValidImpl instances built by MaybeValidCacheLoader, and never
     * NOT_PRESENT, because that loader throws instead of returning them.
     */
    private final Cache<K,MaybeValid<V>> cache;
    /**
     * Shared by the cache ticker and every MaybeValidImpl load, so idle expiry and retry timing
     * read one time source.
     */
    private final transient Clock clock;
    /**
     * Copied from the Builder in the constructor, so later Builder calls do not change an already
     * built cache.
     */
    private final Set<Class<?>> notPresentErrorTypes;
    private final TimeDuration retryInterval;

    /**
     * Extra reloads allowed per get call; a value that stays INVALID and retryable is loaded at
     * most four times (counter 0 to 3) before being returned as is.
     */
    private static final int MAX_RETRIES = 3;

    public static interface RemovalListener<K,V> {
        void  onRemoval(RemovalEvent<K,V> value);
    }

    /**
     * Pairs the removed key with its MaybeValid; error, get and validity all forward to that
     * value.
     */
    public static class RemovalEvent<K,V> implements HasValidity<V> {
        private final K key;
        private final MaybeValid<V> value;

        public RemovalEvent(K key, MaybeValid<V> value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public Throwable error() {
            return value.error();
        }

        @Override
        public V get() throws Exception {
            return value.get();
        }

        /**
         * Any exception from the wrapped value, checked or not, is rethrown as an
         * IllegalStateException with it as the cause.
         */
        public V getUnchecked() {
            try {
                return get();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public K key() {
            return key;
        }

        @Override
        public String toString() {
            return "RemovalEvent [key=" + key + ", value=" + value + "]";
        }

        @Override
        public Validity validity() {
            return value.validity();
        }

        public MaybeValid<V> value() {
            return value;
        }
    }

    /**
     * Only the clock is required; retryInterval and expireAfterAccess stay null unless set, and a
     * null expireAfterAccess builds a cache without idle expiry.
     */
    public static class Builder {
        private Clock clock;
        private final Set<Class<?>> notPresentErrorTypes = new LinkedHashSet<>();
        private RemovalListener<?, ?> onRemoval;
        private TimeDuration retryInterval;
        private TimeDuration expireAfterAccess;

        Builder(Clock clock) {
            Objects.requireNonNull(clock);
            this.clock = clock;
        }

        /**
         * K and V are chosen at build time, so the wildcard listener is only cast to them when a
         * removal is delivered.
         */
        public <K, V> MaybeValidCache<K, V> build() {
            return new MaybeValidCache<K,V>(clock, retryInterval, notPresentErrorTypes, onRemoval, expireAfterAccess);
        }

        /**
         * Unlike the constructor, this setter does not reject null.
         */
        public Builder clock(Clock clock) {
            this.clock = clock;
            return this;
        }

        /**
         * Error types accumulate across calls in a LinkedHashSet, so repeats collapse and
         * insertion order is kept.
         */
        public Builder notPresentIndicatedBy(Class<?>...errorTypes) {
            return notPresentIndicatedBy(Iterables.iterable(errorTypes));
        }

        public Builder notPresentIndicatedBy(Iterable<Class<?>> errorTypes) {
            Iterables.add(notPresentErrorTypes, errorTypes);
            return this;
        }

        public Builder onRemoval(RemovalListener<?,?> onRemoval) {
            this.onRemoval = onRemoval;
            return this;
        }

        public Builder expireAfterAccess(TimeDuration idleTimeout) {
            this.expireAfterAccess = idleTimeout;
            return this;
        }

        public Builder retryAfter(TimeDuration retryInterval) {
            this.retryInterval = retryInterval;
            return this;
        }
    }

    private MaybeValidCache(Clock clock, TimeDuration retryInterval, Set<Class<?>> notPresentErrorTypes, RemovalListener<?,?> onRemoval, TimeDuration expireAfterAccess) {
        this.clock = clock;
        this.retryInterval = retryInterval;
        this.notPresentErrorTypes = new LinkedHashSet<>(notPresentErrorTypes);
        // Giving Guava this ticker makes expireAfterAccess measure idle time with the supplied
        // Clock instead of the system nanosecond timer.
        final CacheBuilder<K, MaybeValid<V>> cacheBuilder = CacheBuilder.newBuilder()
                .ticker(new TimingClockTicker(clock))
                .removalListener(new RemovalListenerAdaptor<>(onRemoval));
        cache = expireAfterAccess != null
                ? cacheBuilder
                    .expireAfterAccess(expireAfterAccess.duration(), expireAfterAccess.unit())
                    .build()
                : cacheBuilder
                    .build();
    }

    public Map<K,MaybeValid<V>> asMap() {
        return Collections.unmodifiableMap(cache.asMap());
    }

    /** Obtain a copy of all cached values as a thread-safe snapshot. */
    public Set<Map.Entry<K, MaybeValid<V>>> cached() {
        // Copying the entries lets callers iterate while other threads load or remove; the
        // MaybeValid values themselves are shared with the cache.
        final Set<Map.Entry<K, MaybeValid<V>>> snapshot = new LinkedHashSet<>(cache.asMap().entrySet());
        return snapshot;
    }

    /** Mark all values as removed and discard everything. */
    @Override
    public void close() {
        // invalidateAll hands each entry to the removal listener; cleanUp then runs Guava's
        // pending maintenance so removal work is not left for a later access.
        cache.invalidateAll();
        cache.cleanUp();
    }

    public MaybeValid<V> get(K key, Callable<V> loader) {
        return get(key, loader, 0);
    }

    /** Get, invalidate/remove, and try to revalidate. */
    private MaybeValid<V> get(K key, Callable<V> loader, int retryCounter) {
        Objects.requireNonNull(key);
        try {
            // Guava runs the loader only when the key is absent, so a cached value is returned
            // without checking it beyond the validity switch below.
            final MaybeValidImpl<V> value = (MaybeValidImpl<V>)cache.get(key, new MaybeValidCacheLoader<>(loader));
            switch(value.validity()) {
                case INVALID:
                    if (value.shouldRetry() && retryCounter < MAX_RETRIES) {
                        cache.invalidate(key);
                        return get(key, loader, retryCounter + 1);
                    } else {
                        return value;
                    }
                // Not expected to occur, since NOT_PRESENT loads are never stored; reaching it
                // signals an inconsistent state.
                case NOT_PRESENT:
                    throw new IllegalStateException();
                default:
                    return value;
            }
        } catch (ExecutionException e) {
            // Guava reports the loader's checked exceptions through ExecutionException; a
            // NotPresentException carries the not-present value out, so it is returned uncached
            // and the next get loads again.
            final Throwable cause = e.getCause();
            if (cause instanceof NotPresentException) {
                final NotPresentException npe = (NotPresentException)cause;
                final MaybeValid<V> value = npe.value();
                return value;
            } else if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            } else {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public MaybeValid<V> getIfPresent(Object key) {
        return cache.getIfPresent(key);
    }

    /** @return previous value, if any */
    @SuppressWarnings("unchecked")
    public MaybeValid<V> invalidate(K key) {
        Objects.requireNonNull(key);
        // Read before invalidating so the previous value can be returned; the removal listener
        // still fires for it.
        final MaybeValidImpl<V> existing = (MaybeValidImpl<V>)cache.getIfPresent(key);
        cache.invalidate(key);
        return existing;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder();
        b.append("MaybeValidCache [notPresentErrorTypes=");
        b.append(notPresentErrorTypes);
        b.append(", retryInterval=");
        b.append(retryInterval);
        b.append(", cache=");
        // Prints the live entries, which may trigger each MaybeValid's own toString.
        b.append(cache.asMap());
        b.append("]");
        return b.toString();
    }

    public static Builder builder(Clock clock) {
        return new Builder(clock);
    }

    /**
     * Adapts a TimingClock to a java.time Clock so both factories end in the same Builder.
     */
    public static Builder builder(TimingClock clock) {
        return builder(Clocks.asClock(clock));
    }

    /**
     * Value loader which:
     * <ul>
     * <li>loads the value through {@link MaybeValidImpl#loader} (i.e. it calls {@link MaybeValidImpl.Loader#load()}).
     * <li>throws {@link NotPresentException} to avoid storing not present values in the cache
     * </ul>
     */
    private final class MaybeValidCacheLoader<T> implements Callable<MaybeValidImpl<T>> {
        private final Callable<T> loader;

        private MaybeValidCacheLoader(Callable<T> loader) {
            this.loader = loader;
        }

        @Override
        public MaybeValidImpl<T> call() throws Exception {
            // Functions.checked adapts the caller's Callable to MaybeValidImpl's loader type, and
            // the loader is configured freshly for each load from this cache's settings.
            final MaybeValidImpl<T> loaded = MaybeValidImpl.loader(clock, Functions.checked(loader))
                    .notPresentIndicatedBy(notPresentErrorTypes)
                    .retryAfter(retryInterval)
                    .load();
            // Throwing here is what keeps not-present results out of the cache; get turns the
            // exception back into a value.
            if (Validity.NOT_PRESENT == loaded.validity()) {
                throw new NotPresentException(loaded);
            } else {
                return loaded;
            }
        }
    }

    /**
     * Bridges Guava's removal notifications to this class's listener; with no listener configured
     * every notification is ignored.
     */
    private static final class RemovalListenerAdaptor<K, V> implements com.google.common.cache.RemovalListener<K,MaybeValid<V>> {
        private final RemovalListener<?,?> onRemoval;

        private RemovalListenerAdaptor(RemovalListener<?,?> onRemoval) {
            this.onRemoval = onRemoval;
        }

        @Override
        public void onRemoval(RemovalNotification<K,MaybeValid<V>> notification) {
            if (onRemoval != null) {
                final K key = notification.getKey();
                @SuppressWarnings("unchecked")
                final MaybeValid<V> value = notification.getValue();// @suppress("Unchecked cast")
                final RemovalEvent<K,V> removalEvent = new RemovalEvent<K, V>(key, value);
                @SuppressWarnings("unchecked")
                final RemovalListener<K,V> typed = (RemovalListener<K,V>)onRemoval;// @suppress("Unchecked cast")
                typed.onRemoval(removalEvent);
            }
        }
    }

    /**
     * Converts the Clock's milliseconds to nanoseconds, so expiry has millisecond resolution: 1500
     * ms reads as 1500000000 ns.
     */
    private static final class TimingClockTicker extends Ticker {

        private final Clock clock;

        private TimingClockTicker(Clock clock) {
            this.clock = clock;
        }

        @Override
        public long read() {
            final long millis = clock.millis();
            return TimeUnit.MILLISECONDS.toNanos(millis);
        }
    }
}
