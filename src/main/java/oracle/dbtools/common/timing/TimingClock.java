package oracle.dbtools.common.timing;

import java.time.Instant;

/**
 * The source of the current time, replaceable so that time dependent behaviour can be
 * controlled.
 */
public interface TimingClock {
    /**
     * @return the current instant.
     */
    Instant instant();

    /**
     * @return the current time in milliseconds since the epoch.
     */
    long now();
}
