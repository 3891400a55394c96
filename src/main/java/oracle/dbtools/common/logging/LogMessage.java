package oracle.dbtools.common.logging;

import java.text.MessageFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.dbtools.common.ecid.ECID;
import oracle.dbtools.common.identifiers.TenantIdentifier;

/**
 * A log message: its level, time and text, and the details of the work it was logged in (the
 * request, tenant and execution context id, or the timing measured).
 */
public final class LogMessage {

    /**
     * The HTTP request a message was logged in.
     */
    public interface Request {
        /**
         * The host the request was sent to.
         *
         * @return the host.
         */
        String host();

        /**
         * The request method.
         *
         * @return the method.
         */
        String method();

        /**
         * The request path, with nothing in it that must not be logged.
         *
         * @return the path.
         */
        String safePath();
    }

    /**
     * The text supplier runs once, here at build time, so the text is only made for messages that
     * are built.
     */
    private LogMessage(final Builder b) {
        this.level = b.level;
        this.instant = b.instant;
        String text;
        try {
            // A throwing supplier does not stop the logging. The exception's toString becomes the
            // text.
            text = b.message == null ? null : b.message.get();
        } catch (final RuntimeException e) {
            text = String.valueOf(e);
        }
        // A timing event with no text gets a default. Name "query" with 1500 microseconds gives
        // "query 1ms", because toMillis truncates.
        if (text == null && b.timingName != null) {
            text = b.timingName + ' ' + b.timingDuration.toMillis() + "ms";
        }
        // The text is never null: with neither a supplier nor a timing name it is empty.
        this.message = text == null ? "" : text;
        this.thrown = b.thrown;
        this.loggerName = b.loggerName;
        this.sourceClassName = b.sourceClassName;
        this.sourceMethodName = b.sourceMethodName;
        this.request = b.request;
        this.ecid = b.ecid;
        this.tenant = b.tenant;
        this.timingName = b.timingName;
        this.timingStart = b.timingStart;
        this.timingDuration = b.timingDuration;
    }

    /**
     * Starts a message, at level INFO.
     *
     * @return the {@link Builder}.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts a message from a {@link java.util.logging} record, its parameters formatted into its
     * text.
     *
     * @param record the record.
     * @return the {@link Builder}.
     */
    public static Builder builder(final LogRecord record) {
        // The record's instant is copied, so build() does not replace it with the current time.
        final Builder b = builder().level(record.getLevel()).instant(record.getInstant()).thrown(record.getThrown());
        final String pattern = record.getMessage();
        final Object[] parameters = record.getParameters();
        b.message(() -> {
            // With no parameters the pattern is kept as is. Otherwise MessageFormat would strip
            // quotes and read braces, turning "it's" into "its".
            if (pattern == null || parameters == null || parameters.length == 0) {
                return pattern;
            }
            try {
                return MessageFormat.format(pattern, parameters);
            } catch (final IllegalArgumentException e) {
                return pattern;
            }
        });
        // These have no builder setters and are only set from records.
        b.loggerName = record.getLoggerName();
        b.sourceClassName = record.getSourceClassName();
        b.sourceMethodName = record.getSourceMethodName();
        return b;
    }

    /**
     * Starts a message at level SEVERE.
     *
     * @return the {@link Builder}.
     */
    public static Builder severe() {
        return builder().level(Level.SEVERE);
    }

    /**
     * Starts a {@link SinkContext}.
     *
     * @param level the least level that the sink logs.
     * @return the {@link SinkContext.Builder}.
     */
    public static SinkContext.Builder sinkContext(final Level level) {
        return new SinkContext.Builder(level);
    }

    public ECID ecid() {
        return ecid;
    }

    public Instant instant() {
        return instant;
    }

    public Level level() {
        return level;
    }

    public String loggerName() {
        return loggerName;
    }

    public String message() {
        return message;
    }

    public Request request() {
        return request;
    }

    public String sourceClassName() {
        return sourceClassName;
    }

    public String sourceMethodName() {
        return sourceMethodName;
    }

    public TenantIdentifier tenant() {
        return tenant;
    }

    public Throwable thrown() {
        return thrown;
    }

    /**
     * The duration measured, for a timing event.
     *
     * @return the duration, null if this is not a timing event.
     */
    public Duration timingDuration() {
        return timingDuration;
    }

    /**
     * The name of what was measured, for a timing event.
     *
     * @return the name, null if this is not a timing event.
     */
    public String timingName() {
        return timingName;
    }

    /**
     * When the measuring started, for a timing event.
     *
     * @return the start, null if this is not a timing event.
     */
    public Instant timingStart() {
        return timingStart;
    }

    /**
     * This message as a {@link java.util.logging} record. The record keeps this message, so that
     * {@link JDKLogFormatter} can show its details.
     *
     * @return the record.
     */
    public LogRecord toLogRecord() {
        // The record is built from this message's final text and details.
        return new Record(this);
    }

    @Override
    public String toString() {
        // Shows every field. The result ends with a line separator, plus any stack trace.
        return JDKLogFormatter.builder().build().format(this);
    }

    /**
     * Builds a {@link LogMessage}.
     */
    public static final class Builder {
        private Builder() {
        }

        public LogMessage build() {
            // This is only a fallback. Sinks set the instant earlier from their context's clock in
            // prepare.
            if (instant == null) {
                instant = Instant.now();
            }
            return new LogMessage(this);
        }

        public Builder ecid(final ECID ecid) {
            this.ecid = ecid;
            return this;
        }

        public Builder instant(final Instant instant) {
            this.instant = instant;
            return this;
        }

        /**
         * The level of the message.
         *
         * @return the level.
         */
        public Level level() {
            return level;
        }

        public Builder level(final Level level) {
            this.level = level;
            return this;
        }

        /**
         * Sets the text of the message, which is only made if the message is logged.
         *
         * @param message supplies the text.
         * @return this builder.
         */
        public Builder message(final Supplier<String> message) {
            this.message = message;
            return this;
        }

        public Builder request(final Request request) {
            this.request = request;
            return this;
        }

        public Builder tenant(final TenantIdentifier tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder thrown(final Throwable thrown) {
            this.thrown = thrown;
            return this;
        }

        /**
         * Makes the message a timing event.
         *
         * @param name     what was measured.
         * @param start    when the measuring started.
         * @param duration how long it took.
         * @return this builder.
         */
        public Builder timingEvent(final String name, final Instant start, final Duration duration) {
            this.timingName = name;
            this.timingStart = start;
            this.timingDuration = duration;
            return this;
        }

        private ECID ecid;
        private Instant instant;
        /**
         * Messages are INFO unless a level is set.
         */
        private Level level = Level.INFO;
        private String loggerName;
        /**
         * Held unevaluated, so costly text is only made if build() is called.
         */
        private Supplier<String> message;
        private Request request;
        private String sourceClassName;
        private String sourceMethodName;
        private TenantIdentifier tenant;
        private Throwable thrown;
        private Duration timingDuration;
        private String timingName;
        private Instant timingStart;
    }

    /**
     * Base class of {@link LogSink}s: logs the messages of the levels its context allows, after
     * adding the context's details to them. Subclasses declare that they implement
     * {@link LogSink}.
     *
     * @param <T> the type of the sink.
     */
    public abstract static class SinkBase<T extends SinkBase<T>> {

        protected SinkBase(final SinkContext context) {
            this.context = context;
        }

        public SinkContext context() {
            return context;
        }

        /**
         * Whether messages of the level are logged: by default, whether the context allows them.
         *
         * @param level the level.
         * @return true if logged.
         */
        public boolean isLoggable(final Level level) {
            return context.isLoggable(level);
        }

        public void log(final LogMessage.Builder message) {
            // record, and so build and the text supplier, only run for levels that are logged. A
            // null level is never logged by the default check.
            if (isLoggable(message.level())) {
                record(context.prepare(message));
            }
        }

        public void log(final LogRecord record) {
            // The level check happens in log(Builder), before any parameter formatting.
            log(LogMessage.builder(record));
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + " [" + context + "]";
        }

        /**
         * Records a message that is to be logged.
         *
         * @param prepared the message, with the context's details added.
         * @return this sink.
         */
        protected abstract T record(LogMessage.Builder prepared);

        private final SinkContext context;
    }

    /**
     * The context of a {@link LogSink}: the least level it logs, the clock that times its
     * messages and the tenant they are logged for.
     */
    public static final class SinkContext {
        private SinkContext(final Builder b) {
            this.level = b.level;
            this.clock = b.clock;
            this.tenant = b.tenant;
        }

        public Clock clock() {
            return clock;
        }

        /**
         * Whether messages of the level are logged.
         *
         * @param level the level.
         * @return true if the level is at least the level of this context.
         */
        public boolean isLoggable(final Level level) {
            // Level.OFF has the highest intValue, so without the OFF test a message logged at OFF
            // would pass an OFF context. A null level is never logged.
            return level != null && level.intValue() >= this.level.intValue() && this.level != Level.OFF;
        }

        public Level level() {
            return level;
        }

        /**
         * Starts a copy of this context.
         *
         * @return the {@link Builder}.
         */
        public Builder modify() {
            // The copy keeps the level, clock and tenant. Setting one of them changes only the new
            // context.
            return new Builder(level).clock(clock).tenant(tenant);
        }

        public TenantIdentifier tenant() {
            return tenant;
        }

        @Override
        public String toString() {
            return "level=" + level + (tenant == null ? "" : ", tenant=" + tenant);
        }

        private LogMessage.Builder prepare(final LogMessage.Builder message) {
            // This changes and returns the caller's builder. The context's clock dates the
            // message, so a fixed clock gives repeatable instants.
            if (message.instant == null) {
                message.instant(clock.instant());
            }
            // A tenant already on the message wins over the context's tenant.
            if (message.tenant == null && tenant != null) {
                message.tenant(tenant);
            }
            return message;
        }

        /**
         * Builds a {@link SinkContext}.
         */
        public static final class Builder {
            private Builder(final Level level) {
                this.level = level;
            }

            public SinkContext build() {
                return new SinkContext(this);
            }

            public Builder clock(final Clock clock) {
                // A null clock means the system UTC clock, so clock() is never null.
                this.clock = clock == null ? Clock.systemUTC() : clock;
                return this;
            }

            public Builder level(final Level level) {
                this.level = level;
                return this;
            }

            public Builder tenant(final TenantIdentifier tenant) {
                this.tenant = tenant;
                return this;
            }

            private Clock clock = Clock.systemUTC();
            /**
             * This has no default: sinkContext(level) always sets it.
             */
            private Level level;
            private TenantIdentifier tenant;
        }

        private final Clock clock;
        private final Level level;
        private final TenantIdentifier tenant;
    }

    /**
     * A {@link LogRecord} holding a {@link LogMessage}.
     */
    static final class Record extends LogRecord {
        private Record(final LogMessage message) {
            // The text is already final and the record gets no parameters.
            super(message.level(), message.message());
            this.message = message;
            // This replaces the creation time that the LogRecord constructor set with the
            // message's own instant.
            setInstant(message.instant());
            setThrown(message.thrown());
            setLoggerName(message.loggerName());
            setSourceClassName(message.sourceClassName());
            setSourceMethodName(message.sourceMethodName());
        }

        LogMessage message() {
            return message;
        }

        private static final long serialVersionUID = 1L;

        /**
         * This field is transient, so a deserialized Record holds only the plain LogRecord fields,
         * not the message.
         */
        private final transient LogMessage message;
    }

    private final ECID ecid;
    private final Instant instant;
    private final Level level;
    private final String loggerName;
    private final String message;
    private final Request request;
    private final String sourceClassName;
    private final String sourceMethodName;
    private final TenantIdentifier tenant;
    private final Throwable thrown;
    private final Duration timingDuration;
    private final String timingName;
    private final Instant timingStart;
}
