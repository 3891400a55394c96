package oracle.dbtools.common.functions;

import java.time.Clock;
import java.time.Instant;
import java.util.function.Function;

import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.common.timing.TimingClock;

/**
 * A value that may have failed to be computed: either the value, or the error that computing it
 * failed with. Instances are immutable.
 *
 * @param <V> the type of the value
 */
public interface MaybeValid<V> extends HasValidity<V> {
    /**
     * @return a loader computing a value with the supplier, timed by the clock.
     */
    static <T> MaybeValidImpl.Loader<T> loader(final Clock clock, final CheckedSupplier<T> supplier) {
        // The loader only computes when it is asked to load, not here.
        return MaybeValidImpl.loader(clock, supplier);
    }

    /**
     * @return a loader computing a value with the supplier, timed by the clock.
     */
    static <T> MaybeValidImpl.Loader<T> loader(final TimingClock clock, final CheckedSupplier<T> supplier) {
        // The TimingClock is turned into a Clock so both overloads share one implementation.
        return MaybeValidImpl.loader(Clocks.asClock(clock), supplier);
    }

    /**
     * @return when the value was computed.
     */
    Instant created();

    /**
     * @return the error that computing the value failed with, cast to the type.
     * @throws ClassCastException when the error is not of the type
     */
    default <E extends Throwable> E errorAs(final Class<E> type) {
        // Class.cast passes null through, so for a valid value this returns null instead of
        // throwing.
        return type.cast(error());
    }

    /**
     * @return the value.
     * @throws IllegalStateException when the value is not valid, with the error as its cause
     */
    @Override
    V get();

    /**
     * @return a copy that is not valid, failed with the error.
     */
    MaybeValid<V> invalid(Throwable error);

    /**
     * @return {@code true} when the value is valid.
     */
    default boolean isValid() {
        // This is the same test as in HasValidity, declared again here.
        return validity().isValid();
    }

    /**
     * @return the value transformed by the function when it is valid, else the same outcome
     */
    <T> MaybeValid<T> transform(Function<? super V, ? extends T> function);
}
