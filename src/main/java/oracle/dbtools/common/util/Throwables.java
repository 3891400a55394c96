package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Recipes for working with {@link Throwable}s.
 */
public abstract class Throwables {
    private Throwables() {
        /* prevent instantiation */
    }

    /**
     * Writes the stack trace of the error, with its causes, to the destination.
     */
    public static void stackTrace(final Appendable out, final Throwable t) throws IOException {
        // The whole trace is built as text first, so the destination receives it in one append.
        out.append(stackTrace(t));
    }

    /**
     * Writes the frames to the destination, one line each, the way a stack trace lists them.
     */
    public static void stackTrace(final Appendable out, final StackTraceElement[] frames) throws IOException {
        // A null array writes nothing.
        if (frames != null) {
            for (final StackTraceElement frame : frames) {
                // String.valueOf writes a null frame as "null". Lines end with the platform
                // separator, as printStackTrace writes them.
                out.append("\tat ").append(String.valueOf(frame)).append(System.lineSeparator());
            }
        }
    }

    /**
     * Writes the frames to the text, one line each, the way a stack trace lists them.
     */
    public static void stackTrace(final StringBuilder out, final StackTraceElement[] frames) {
        try {
            stackTrace((Appendable) out, frames);
        } catch (final IOException e) {
            // a StringBuilder does not fail to append
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the stack trace of the error, with its causes, as {@link Throwable#printStackTrace()}
     *         prints it.
     */
    public static String stackTrace(final Throwable t) {
        final StringWriter text = new StringWriter();
        // Closing the writer flushes it into the StringWriter before the text is read.
        try (PrintWriter writer = new PrintWriter(text)) {
            t.printStackTrace(writer);
        }
        return text.toString();
    }
}
