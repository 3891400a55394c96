/*
 * A Log that turns each call into a LogMessage.Builder carrying the level, a message supplier and
 * the current instant from the clock, then passes that builder to the sink. No level check is made
 * before building, so every call reaches sink.log, while isLoggable is answered by the sink.
 * Callers holding a prepared builder can skip the level and timestamp steps with
 * log(LogMessage.Builder).
 */
package oracle.dbtools.common.logging;

import jakarta.inject.Inject;

import java.time.Clock;
import java.time.Instant;
import java.util.logging.Level;

import oracle.dbtools.common.timing.Clocks;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A {@link Log} logger that delegates to a {@link LogSink}.
 */
@Provides ( {
              // Registered under both its own type and Log so either can be injected.
              LogPipe.class, Log.class
} )
public final class LogPipe implements Log {

    /**
     * Default log name.
     */
    public static final String DEFAULT_LOG_NAME = LogNamespace.PRODUCT.namespace();

    // Source of each message's timestamp, read when the builder is created.
    private final Clock clock;
    private final LogSink sink;

    /**
     * Creates a new instance.
     * 
     * @param clock optional clock.
     * @param sink  the optional sink. Defaults to {@link LogSinks#stderr()} if
     *              absent.
     */
    @Inject

    public LogPipe(@Optional Clock clock, @Optional LogSink sink) {
        // A missing clock or sink falls back to Clocks.defaultClock() or standard error, so
        // neither field is null.
        this.clock = clock == null ? Clocks.defaultClock() : clock;
        this.sink = sink == null ? LogSinks.stderr() : sink;
    }

    @Override
    public void fine(String msg) {
        log(FINE, msg);
    }

    @Override
    public void fine(Throwable t) {
        log(FINE, t);
    }

    public void finer(String msg) {
        log(FINER, msg);
    }

    public void finer(Throwable t) {
        log(FINER, t);
    }

    @Override
    public void finest(String msg) {
        log(FINEST, msg);
    }

    @Override
    public void finest(Throwable t) {
        log(FINEST, t);
    }

    @Override
    public void info(String msg) {
        log(INFO, msg);
    }

    @Override
    public void info(Throwable t) {
        log(INFO, t);
    }

    @Override
    public boolean isLoggable(Level level) {
        return sink.isLoggable(level);
    }

    /**
     * Logs using the given builder.
     * 
     * @param lr the builder.
     */
    public void log(LogMessage.Builder lr) {
        // The builder is passed on as is; no instant is set here, so a caller's builder keeps
        // whatever it already holds.
        this.sink.log(lr);
    }

    @Override
    public void severe(String msg) {
        log(SEVERE, msg);
    }

    @Override
    public void severe(Throwable t) {
        log(SEVERE, t);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("LogPipe [sink=");
        builder.append(sink);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public void warning(String msg) {
        log(WARNING, msg);
    }

    @Override
    public void warning(Throwable t) {
        log(WARNING, t);
    }

    private void log(Level level, String msg) {
        LogMessage.Builder lr = logRecord(level, msg);
        log(lr);
    }

    private void log(Level level, Throwable t) {
        LogMessage.Builder lr = logRecord(level, "");
        // Replaces the empty message with a supplier; a null Throwable yields an empty message,
        // and getMessage() is only called when the supplier runs.
        lr.message(() -> t == null ? "" : t.getMessage());
        lr.thrown(t);
        log(lr);
    }

    private LogMessage.Builder logRecord(Level level, String msg) {

        LogMessage.Builder lr = LogMessage.builder().level(level).message(() -> msg);
        Instant now = clock.instant();
        lr.instant(now);
        return lr;
    }

}
