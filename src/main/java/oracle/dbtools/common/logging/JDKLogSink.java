package oracle.dbtools.common.logging;

import jakarta.inject.Inject;

import java.time.Clock;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * A {@link LogSink} that logs to a {@link java.util.logging.Logger}, which decides the levels
 * logged and where the messages go.
 */
@Provides(LogSink.class)
public class JDKLogSink extends LogMessage.SinkBase<JDKLogSink> implements LogSink {

    /**
     * Logs to the program's logger.
     *
     * @param clock the optional clock timing the messages.
     */
    @Inject
    public JDKLogSink(@Optional final Clock clock) {
        // This is the logger named "oracle.dbtools".
        this(Logger.getLogger(LogNamespace.PRODUCT.namespace()), clock);
    }

    /**
     * Logs to the given logger.
     *
     * @param logger the logger.
     * @param clock  the optional clock timing the messages.
     */
    public JDKLogSink(final Logger logger, final Clock clock) {
        // Level.ALL keeps the context from dropping anything. Which levels are logged is decided
        // by the logger, through isLoggable below.
        super(LogMessage.sinkContext(Level.ALL).clock(clock).build());
        this.logger = logger;
    }

    @Override
    public boolean isLoggable(final Level level) {
        return logger.isLoggable(level);
    }

    @Override
    protected JDKLogSink record(final LogMessage.Builder prepared) {
        final LogMessage message = prepared.build();
        final LogRecord record = message.toLogRecord();
        // A record that already names its logger keeps that name. Only unnamed ones take this
        // logger's name.
        if (record.getLoggerName() == null) {
            record.setLoggerName(logger.getName());
        }
        // The logger still applies its own level and filter before its handlers see the record.
        logger.log(record);
        return this;
    }

    @Override
    public String toString() {
        return "JDKLogSink [" + logger.getName() + "]";
    }

    private final Logger logger;
}
