package oracle.dbtools.common.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.Set;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats log messages, one line each (followed by the stack trace of what was thrown), showing
 * the chosen {@link Field}s before the message text.
 */
public final class JDKLogFormatter extends Formatter {

    /**
     * The details that a line can show besides the message text.
     */
    public enum Field {
        /** When the message was logged. */
        TIMESTAMP,
        /** The level of the message. */
        LEVEL,
        /** The logger, or the class and method, that logged the message. */
        SOURCE,
        /** The execution context id of the work. */
        ECID,
        /** The tenant the work was done for. */
        TENANT,
        /** The HTTP request the message was logged in. */
        HTTP,
        /** The start and duration of a timing event. */
        TIMING
    }

    private JDKLogFormatter(final Builder b) {
        // The builder's set is an EnumSet, so copyOf works even when hideAll left it empty.
        // Copying keeps later builder changes out of this formatter.
        this.shown = EnumSet.copyOf(b.shown);
    }

    /**
     * Starts a formatter, showing all {@link Field}s.
     *
     * @return the {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String format(final LogRecord record) {
        // Records from LogMessage.toLogRecord carry the whole message. Formatting that message
        // directly keeps the ecid, tenant, request and timing that a plain LogRecord cannot hold.
        if (record instanceof LogMessage.Record) {
            return format(((LogMessage.Record) record).message());
        }
        final LogMessage.Builder b = LogMessage.builder(record);
        // formatMessage applies the Formatter's own localization and parameter formatting. Its
        // result replaces the text that builder(record) would have made.
        final String text = formatMessage(record);
        b.message(() -> text);
        return format(b.build());
    }

    /**
     * Formats a message.
     *
     * @param message the message.
     * @return the text, ending with a line separator.
     */
    public String format(final LogMessage message) {
        final StringBuilder line = new StringBuilder();
        // Each field is skipped when hidden or null, and is followed by one space. With all fields
        // shown, a line reads like "<instant> INFO a.B.run [ecid] [tenant] GET host /p +12ms
        // text".
        if (shows(Field.TIMESTAMP) && message.instant() != null) {
            line.append(DateTimeFormatter.ISO_INSTANT.format(message.instant())).append(' ');
        }
        if (shows(Field.LEVEL) && message.level() != null) {
            line.append(message.level().getName()).append(' ');
        }
        if (shows(Field.SOURCE)) {
            // The source class wins over the logger name. An empty logger name, as the root logger
            // has, shows nothing.
            if (message.sourceClassName() != null) {
                line.append(message.sourceClassName());
                if (message.sourceMethodName() != null) {
                    line.append('.').append(message.sourceMethodName());
                }
                line.append(' ');
            } else if (message.loggerName() != null && !message.loggerName().isEmpty()) {
                line.append(message.loggerName()).append(' ');
            }
        }
        if (shows(Field.ECID) && message.ecid() != null) {
            line.append('[').append(message.ecid()).append("] ");
        }
        if (shows(Field.TENANT) && message.tenant() != null) {
            line.append('[').append(message.tenant()).append("] ");
        }
        if (shows(Field.HTTP) && message.request() != null) {
            final LogMessage.Request request = message.request();
            line.append(request.method()).append(' ').append(request.host()).append(' ')
                    .append(request.safePath()).append(' ');
        }
        if (shows(Field.TIMING) && message.timingName() != null) {
            if (message.timingStart() != null) {
                line.append(DateTimeFormatter.ISO_INSTANT.format(message.timingStart())).append(' ');
            }
            // Timing is only shown when it has a name. A null duration shows as "+0ms".
            line.append('+').append(message.timingDuration() == null ? 0 : message.timingDuration().toMillis())
                    .append("ms ");
        }
        // message() is never null; a message with no text adds nothing here.
        line.append(message.message());
        // The platform's line separator ends the line. Any stack trace follows on the lines after
        // it.
        line.append(System.lineSeparator());
        if (message.thrown() != null) {
            final StringWriter trace = new StringWriter();
            // Closing the PrintWriter flushes the trace into the StringWriter before it is
            // appended.
            try (PrintWriter out = new PrintWriter(trace)) {
                message.thrown().printStackTrace(out);
            }
            line.append(trace);
        }
        return line.toString();
    }

    private boolean shows(final Field field) {
        return shown.contains(field);
    }

    /**
     * Builds a {@link JDKLogFormatter}.
     */
    public static final class Builder {
        private Builder() {
        }

        public JDKLogFormatter build() {
            return new JDKLogFormatter(this);
        }

        /**
         * Hides every {@link Field}.
         *
         * @return this builder.
         */
        public Builder hideAll() {
            shown.clear();
            return this;
        }

        /**
         * Shows the {@link Field}s.
         *
         * @param fields the fields.
         * @return this builder.
         */
        public Builder show(final Field... fields) {
            for (final Field field : fields) {
                shown.add(field);
            }
            return this;
        }

        /**
         * All fields start shown, so show() only changes anything after hideAll().
         */
        private final Set<Field> shown = EnumSet.allOf(Field.class);
    }

    private final Set<Field> shown;
}
