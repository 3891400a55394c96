package oracle.dbtools.common.timing;

/**
 * Times one {@link TimingPoint}, as many times as it is started.
 */
public interface ExecutionTimer {
    /**
     * Starts a timing of the point.
     *
     * @return the timing, to be stopped when the work timed is done.
     */
    ExecutionTiming start();
}
