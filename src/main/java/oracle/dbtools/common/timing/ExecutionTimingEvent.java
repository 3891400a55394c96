package oracle.dbtools.common.timing;

import java.time.Instant;

/**
 * A timing of a {@link TimingPoint}, as recorded by an {@link ExecutionTimerReport}.
 */
public interface ExecutionTimingEvent extends ExecutionTiming {
    /**
     * @return when the timing started.
     */
    Instant start();

    /**
     * @return the point timed.
     */
    TimingPoint timingPoint();
}
