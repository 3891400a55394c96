package oracle.dbtools.common.timing;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;

/**
 * Factory for clocks, and adaptors between {@link Clock} and {@link TimingClock}.
 */
public abstract class Clocks {
    private Clocks() {
        /* prevent instantiation */
    }

    /**
     * A {@link Clock} that tells the time of another clock, and gives it as {@link #now()} too.
     */
    public static class ClockAdaptor extends Clock {
        public ClockAdaptor(final Clock clock) {
            this.clock = clock;
        }

        @Override
        public ZoneId getZone() {
            return clock.getZone();
        }

        @Override
        public Instant instant() {
            return clock.instant();
        }

        @Override
        public long millis() {
            return clock.millis();
        }

        /**
         * @return the current time in milliseconds since the epoch.
         */
        public long now() {
            // now() goes through millis(), so overriding millis() changes both.
            return millis();
        }

        @Override
        public Clock withZone(final ZoneId zone) {
            // The zoned clock is wrapped again, so the copy still offers now().
            return new ClockAdaptor(clock.withZone(zone));
        }

        private final Clock clock;
    }

    /**
     * @return the clock of the timing clock: itself when it is a {@link Clock}, else a clock in UTC
     *         that tells its time.
     */
    public static Clock asClock(final TimingClock clock) {
        // A timing clock that is already a Clock, such as SystemTimingClock, is returned unwrapped
        // and keeps its own zone instead of being put in UTC.
        if (clock instanceof Clock) {
            return (Clock) clock;
        }
        return new TimingClockAdaptor(clock, UTC);
    }

    /**
     * @return the system clock, in UTC.
     */
    public static Clock defaultClock() {
        return Clock.systemUTC();
    }

    /**
     * A {@link Clock} in a zone that tells the time of a {@link TimingClock}.
     */
    private static final class TimingClockAdaptor extends Clock {
        TimingClockAdaptor(final TimingClock clock, final ZoneId zone) {
            this.clock = clock;
            this.zone = zone;
        }

        @Override
        public ZoneId getZone() {
            return zone;
        }

        @Override
        public Instant instant() {
            return clock.instant();
        }

        @Override
        public long millis() {
            // Clock.millis is taken from the timing clock's now(), and instant() from its
            // instant(); the two are read separately.
            return clock.now();
        }

        @Override
        public Clock withZone(final ZoneId zone) {
            return new TimingClockAdaptor(clock, zone);
        }

        private final TimingClock clock;
        private final ZoneId zone;
    }

    /**
     * ZoneId.of("Z") is the UTC offset, so adaptors built by asClock report UTC until withZone
     * gives them another zone.
     */
    private static final ZoneId UTC = ZoneId.of("Z");
}
