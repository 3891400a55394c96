package oracle.dbtools.common.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Where log messages end up.
 */
public interface LogSink {

    /**
     * The context of this sink: the level it logs at and the details it adds to each message.
     *
     * @return the context.
     */
    LogMessage.SinkContext context();

    /**
     * Whether messages of the level are logged.
     *
     * @param level the level.
     * @return true if logged.
     */
    default boolean isLoggable(final Level level) {
        // This defers to the context's least level. JDKLogSink overrides it to ask its logger
        // instead.
        return context().isLoggable(level);
    }

    /**
     * Logs a message.
     *
     * @param message the message being built.
     */
    void log(LogMessage.Builder message);

    /**
     * Logs a {@link java.util.logging} record.
     *
     * @param record the record.
     */
    default void log(final LogRecord record) {
        // Parameters in the record are only formatted when the message is built, which happens
        // after the level check.
        log(LogMessage.builder(record));
    }
}
