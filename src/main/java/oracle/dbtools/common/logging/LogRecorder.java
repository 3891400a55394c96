package oracle.dbtools.common.logging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.common.util.HasSize;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A ADT for recording log messages and also acting as a sink.
 */

public class LogRecorder extends LogMessage.SinkBase<LogRecorder> implements Log, LogSink, HasSize {

    private final List<LogMessage> messages = new ArrayList<>();
    private final LogPipe pipe;

    /**
     * Creates a new empty recorder.
     */
    public LogRecorder() {
        // DEFAULT_SINK_CONTEXT is declared last, but static initialisation finishes before any
        // constructor runs, so it is set here.
        this(DEFAULT_SINK_CONTEXT);
    }

    /**
     * Creates a new instance with a custom sink context.
     * 
     * @param context requires a sink context.
     */
    public LogRecorder(LogMessage.SinkContext context) {
        super(context);
        // The pipe's sink is this recorder. Log calls go through the pipe and come back through
        // the sink side to record(). Field initialisers have already run, so messages exists here.
        pipe = new LogPipe(context.clock(), this);
    }

    /**
     * Clears this recorder.
     * 
     * @return this recorder.
     */
    public LogRecorder clear() {
        messages.clear();
        return this;
    }

    /**
     * Attempts to write this recorders records to out. This does not
     * clear this record.
     * 
     * @param out the destination.
     * @throws IOException on IO error.
     */
    public void dump(Appendable out) throws IOException {
        // Each record is written as "LEVEL: message" followed by '\n'.
        for (LogMessage record : messages()) {
            out.append(record.level().getName());
            out.append(": ");
            out.append(record.message());
            out.append('\n');
        }
    }

    @Override
    public void fine(String msg) {
        pipe.fine(msg);
    }

    @Override
    public void fine(Throwable t) {
        pipe.fine(t);
    }

    public void finer(String msg) {
        pipe.finer(msg);
    }

    public void finer(Throwable t) {
        pipe.finer(t);
    }

    @Override
    public void finest(String msg) {
        pipe.finest(msg);
    }

    @Override
    public void finest(Throwable t) {
        pipe.finest(t);
    }

    @Override
    public void info(String msg) {
        pipe.info(msg);
    }

    @Override
    public void info(Throwable t) {
        pipe.info(t);
    }

    @Override
    public boolean isLoggable(Level level) {
        // This uses the LogSink default rather than pipe.isLoggable. The pipe asks its sink, which
        // is this object, so delegating would recurse without end.
        return LogSink.super.isLoggable(level);
    }

    /**
     * Returns an immutable list of records.
     * 
     * @return the records.
     */
    public List<LogMessage> messages() {
        // This is a read-only view, not a copy. It shows later records, and it empties after
        // clear().
        return Collections.unmodifiableList(messages);
    }

    @Override
    public void severe(String msg) {
        pipe.severe(msg);
    }

    @Override
    public void severe(Throwable t) {
        pipe.severe(t);
    }

    @Override
    public int size() {
        return messages.size();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(messages);
        return builder.toString();
    }

    @Override
    public void warning(String msg) {
        pipe.warning(msg);
    }

    @Override
    public void warning(Throwable t) {
        pipe.warning(t);
    }

    @Override
    protected LogRecorder record(LogMessage.Builder prepared) {
        // The message is built when it is recorded, so later changes to the builder do not reach
        // the stored entry.
        messages.add(prepared.build());
        return this;
    }

    private static final LogMessage.SinkContext DEFAULT_SINK_CONTEXT = LogMessage.sinkContext(Level.FINE).build();
}
