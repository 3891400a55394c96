package oracle.dbtools.common.timing;

import java.time.Duration;

/**
 * A timing in progress: it started when it was created and ends when stopped.
 */
public interface ExecutionTiming {
    /**
     * Ends the timing and reports it.
     *
     * @return the time elapsed since the timing started.
     */
    Duration stop();
}
