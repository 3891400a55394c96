/*
 * Measures the time between the start and stop of a timing point and writes it as a timing log
 * message. start() reads the clock and returns an event object that holds the start instant.
 * stop() reads the clock again, computes the duration and picks a log level from the point's
 * level. It then logs the point's name, start instant and duration through the sink. When the
 * clock or sink is not injected, system UTC and the timing sink are used instead.
 */
package oracle.dbtools.common.timing;

import jakarta.inject.Inject;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.logging.Level;

import oracle.dbtools.common.logging.LogMessage;
import oracle.dbtools.common.logging.LogSink;
import oracle.dbtools.common.logging.LogSinks;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class LogTimerReport implements ExecutionTimerReport {

    @Inject
    public LogTimerReport(@Optional Clock clock, @Optional LogSink log) {
        this.clock = clock == null ? Clock.systemUTC() : clock;
        this.log = log == null ? LogSinks.timing() : log;
    }

    @Override
    public ExecutionTimingEvent start(TimingPoint timingPoint) {
        Objects.requireNonNull(timingPoint);
        Instant start = clock.instant();
        return new LoggerTimingEvent(timingPoint, start);
    }

    private static final int FINE_TIMING = TimingLevel.FINE_TIMING.intValue();
    private static final int TIMING = TimingLevel.TIMING.intValue();

    private class LoggerTimingEvent implements ExecutionTimingEvent {

        private LoggerTimingEvent(TimingPoint timingPoint, Instant start) {
            Objects.requireNonNull(timingPoint);
            this.timingPoint = timingPoint;
            this.start = start;
        }

        @Override
        public Instant start() {
            return start;
        }

        @Override
        public Duration stop() {
            Instant now = clock.instant();
            Duration duration = Duration.between(start, now);
            int level = timingPoint.level().intValue();
            Level lvl = TimingLevel.FINE_TIMING;
            // Points at or above TIMING are logged at TIMING, and all others are logged at
            // FINE_TIMING. This includes levels below FINE_TIMING, because FINE_TIMING is the
            // starting value and the else-if branch assigns the same level.
            if (level >= TIMING) {
                lvl = TimingLevel.TIMING;
            } else if (level < TIMING && level >= FINE_TIMING) {
                lvl = TimingLevel.FINE_TIMING;
            }
            LogMessage.Builder lr = LogMessage.builder()
                    .level(lvl)
                    .timingEvent(timingPoint().name(), start, duration);
            log.log(lr);
            return duration;
        }

        @Override
        public TimingPoint timingPoint() {
            return timingPoint;
        }

        private final Instant start;

        private final TimingPoint timingPoint;
    }

    private final Clock clock;

    private final LogSink log;
}
