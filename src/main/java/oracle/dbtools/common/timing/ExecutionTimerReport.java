package oracle.dbtools.common.timing;

/**
 * Records the timings of timing points, for example in the log.
 */
public interface ExecutionTimerReport {
    /**
     * Starts timing the point.
     *
     * @return the timing, which reports its duration when stopped.
     */
    ExecutionTimingEvent start(TimingPoint timingPoint);
}
