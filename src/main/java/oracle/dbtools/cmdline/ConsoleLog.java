/*
 * Filters messages and throwables by level and appends those that pass to an Appendable, one entry
 * each. Every public method passes its fixed level to one of two private log overloads. These
 * check isLoggable before formatting anything, so a stack trace is only rendered when it will be
 * written. Both overloads end in write, which adds the line break.
 */
package oracle.dbtools.cmdline;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;

import oracle.dbtools.plugin.api.logging.Log;

/**
 * A log that writes each message at or above its level to the console, one message per line.
 * Throwables are written with their stack trace.
 */
public class ConsoleLog implements Log {

    /**
     * @param out where messages are written
     * @param level the lowest level written
     */
    public ConsoleLog(final Appendable out, final Level level) {
        this.out = out;
        this.level = level;
    }

    @Override
    public void fine(final String msg) {
        log(Level.FINE, msg);
    }

    @Override
    public void fine(final Throwable t) {
        log(Level.FINE, t);
    }

    @Override
    public void finer(final String msg) {
        log(Level.FINER, msg);
    }

    @Override
    public void finer(final Throwable t) {
        log(Level.FINER, t);
    }

    @Override
    public void finest(final String msg) {
        log(Level.FINEST, msg);
    }

    @Override
    public void finest(final Throwable t) {
        log(Level.FINEST, t);
    }

    @Override
    public void info(final String msg) {
        log(Level.INFO, msg);
    }

    @Override
    public void info(final Throwable t) {
        log(Level.INFO, t);
    }

    @Override
    public boolean isLoggable(final Level level) {
        // Higher levels have higher intValue, so with the level INFO (800) a FINE message (500) is
        // dropped, while WARNING (900) and SEVERE (1000) are written; a message exactly at the
        // level passes.
        return level.intValue() >= this.level.intValue();
    }

    @Override
    public void severe(final String msg) {
        log(Level.SEVERE, msg);
    }

    @Override
    public void severe(final Throwable t) {
        log(Level.SEVERE, t);
    }

    @Override
    public void warning(final String msg) {
        log(Level.WARNING, msg);
    }

    @Override
    public void warning(final Throwable t) {
        log(Level.WARNING, t);
    }

    private void log(final Level level, final String msg) {
        if (isLoggable(level)) {
            write(msg);
        }
    }

    private void log(final Level level, final Throwable t) {
        if (isLoggable(level)) {
            final StringWriter trace = new StringWriter();
            // The whole trace, with its causes, is gathered into a string first, so it reaches the
            // output through the same write as a plain message.
            t.printStackTrace(new PrintWriter(trace));
            write(trace.toString());
        }
    }

    private void write(final String text) {
        try {
            out.append(text);
            // Adds a line break only when the text lacks one, so a message never runs into the
            // next. A stack trace, which already ends in a line separator, gets no blank line
            // after it.
            if (!text.endsWith(NEW_LINE)) {
                out.append(NEW_LINE);
            }
        } catch (final IOException e) {
            // the console is gone, there is nowhere left to report to
        }
    }

    private final Level level;
    private final Appendable out;

    private static final String NEW_LINE = "\n";
}
