package oracle.dbtools.common.logging;

import java.io.PrintStream;
import java.time.Clock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The {@link LogSink}s used when none is configured.
 */
public final class LogSinks {

    private LogSinks() {
    }

    /**
     * A sink writing messages of level INFO and above to the standard error stream.
     *
     * @return the sink.
     */
    public static LogSink stderr() {
        return STDERR;
    }

    /**
     * A sink logging timing events to the timing logger.
     *
     * @return the sink.
     */
    public static LogSink timing() {
        return TIMING;
    }

    /**
     * Writes formatted messages to a stream.
     */
    private static final class StreamSink extends LogMessage.SinkBase<StreamSink> implements LogSink {
        private StreamSink(final PrintStream out, final Level level) {
            super(LogMessage.sinkContext(level).build());
            this.out = out;
        }

        @Override
        protected StreamSink record(final LogMessage.Builder prepared) {
            final String text = FORMATTER.format(prepared.build());
            // The lock is the stream itself, so a whole message and its flush go out together when
            // several threads log at once. Formatting happens before the lock is taken, so it
            // never holds the lock.
            synchronized (out) {
                out.print(text);
                out.flush();
            }
            return this;
        }

        private final PrintStream out;
    }

    private static final JDKLogFormatter FORMATTER = JDKLogFormatter.builder().build();
    /**
     * Both sinks are built once, when the class loads, and every caller shares them.
     */
    private static final LogSink STDERR = new StreamSink(System.err, Level.INFO);
    private static final LogSink TIMING = new JDKLogSink(Logger.getLogger(LogNamespace.TIMING.namespace()),
            Clock.systemUTC());
}
