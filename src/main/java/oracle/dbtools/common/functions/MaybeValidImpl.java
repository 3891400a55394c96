package oracle.dbtools.common.functions;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import oracle.dbtools.plugin.api.conf.TimeDuration;

/**
 * A value that may have failed to be computed, as computed by a {@link Loader}. An invalid value
 * remembers when it was computed, so that computing it again can wait for the retry interval.
 *
 * @param <V> the type of the value
 */
public final class MaybeValidImpl<V> implements MaybeValid<V> {
    /**
     * Only the loader creates instances; the clock is kept so that shouldRetry can measure time
     * since created.
     */
    private MaybeValidImpl(final Clock clock, final Validity validity, final V value, final Throwable error,
            final Instant created, final TimeDuration retryInterval) {
        this.clock = clock;
        this.validity = validity;
        this.value = value;
        this.error = error;
        this.created = created;
        this.retryInterval = retryInterval;
    }

    /**
     * Computes a value. Unless set, no error means {@link Validity#NOT_PRESENT} and an invalid
     * value may be computed again at once.
     *
     * @param <T> the type of the value
     */
    public static final class Loader<T> {
        private Loader(final Clock clock, final CheckedSupplier<T> supplier) {
            this.clock = Objects.requireNonNull(clock);
            this.supplier = Objects.requireNonNull(supplier);
        }

        /**
         * Computes the value: valid when the supplier returns it, not present when it fails with
         * an error of (or caused by an error of) one of the types indicating so, invalid when it
         * fails otherwise.
         */
        public MaybeValidImpl<T> load() {
            // The time is taken before the supplier runs, so the retry interval counts from when
            // computing began, not from when a slow supplier ended.
            final Instant now = clock.instant();
            try {
                final T value = supplier.get();
                return new MaybeValidImpl<>(clock, Validity.VALID, value, null, now, retryInterval);
            } catch (Exception e) {
                final Validity validity = isNotPresent(e) ? Validity.NOT_PRESENT : Validity.INVALID;
                return new MaybeValidImpl<>(clock, validity, null, e, now, retryInterval);
            }
        }

        /**
         * Adds the types of error that mean the value is not present.
         *
         * @return this loader
         */
        public Loader<T> notPresentIndicatedBy(final Iterable<? extends Class<?>> errorTypes) {
            if (errorTypes != null) {
                for (final Class<?> errorType : errorTypes) {
                    notPresentErrorTypes.add(errorType);
                }
            }
            return this;
        }

        /**
         * Sets how long after an invalid value was computed it may be computed again;
         * {@code null} means at once, a disabled duration never.
         *
         * @return this loader
         */
        public Loader<T> retryAfter(final TimeDuration retryInterval) {
            this.retryInterval = retryInterval;
            return this;
        }

        private boolean isNotPresent(final Throwable error) {
            // Walks the error and its causes, so a not-present error wrapped in another still
            // counts; a throwable that is its own cause ends the walk.
            for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
                for (final Class<?> type : notPresentErrorTypes) {
                    if (type.isInstance(t)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private final Clock clock;
        /**
         * Types are checked in the order they were added, and adding one twice keeps a single
         * entry.
         */
        private final Set<Class<?>> notPresentErrorTypes = new LinkedHashSet<>();
        private TimeDuration retryInterval;
        private final CheckedSupplier<T> supplier;
    }

    /**
     * @return a loader computing a value with the supplier, timed by the clock.
     */
    public static <T> Loader<T> loader(final Clock clock, final CheckedSupplier<T> supplier) {
        return new Loader<>(clock, supplier);
    }

    @Override
    public Instant created() {
        return created;
    }

    @Override
    public Throwable error() {
        return error;
    }

    @Override
    public V get() {
        // Both INVALID and NOT_PRESENT throw, with the validity as message and the error as cause.
        if (validity != Validity.VALID) {
            throw new IllegalStateException(String.valueOf(validity), error);
        }
        return value;
    }

    @Override
    public MaybeValid<V> invalid(final Throwable error) {
        // The new value keeps created and the retry interval, so it waits out the interval counted
        // from the original computation.
        return new MaybeValidImpl<>(clock, Validity.INVALID, null, error, created, retryInterval);
    }

    /**
     * @return {@code true} when an invalid value may now be computed again: its retry interval
     *         has passed since it was computed.
     */
    public boolean shouldRetry() {
        // Validity is not consulted; the answer rests on time alone.
        if (retryInterval == null) {
            return true;
        }
        if (!retryInterval.enabled()) {
            return false;
        }
        // Compared in whole milliseconds: with an interval of 5000 ms, this turns true at created
        // plus 5000 ms.
        return Duration.between(created, clock.instant()).toMillis() >= retryInterval.toMillis();
    }

    @Override
    public String toString() {
        return "MaybeValid [validity=" + validity + (validity == Validity.VALID ? ", value=" + value : ", error=" + error)
                + "]";
    }

    @Override
    public <T> MaybeValid<T> transform(final Function<? super V, ? extends T> function) {
        if (validity == Validity.VALID) {
            // The function runs only on a valid value; an exception it throws is not caught here.
            return new MaybeValidImpl<T>(clock, validity, function.apply(value), null, created, retryInterval);
        }
        return new MaybeValidImpl<T>(clock, validity, null, error, created, retryInterval);
    }

    @Override
    public Validity validity() {
        return validity;
    }

    private final Clock clock;
    private final Instant created;
    private final Throwable error;
    private final TimeDuration retryInterval;
    private final Validity validity;
    private final V value;
}
