package oracle.dbtools.common.errors;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.common.identifiers.RequestIdentifier;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A kind of problem answered to a client (after RFC 7807): an {@link ErrorCode} and the level at
 * which its occurrences are logged. Each occurrence is an {@link Instance}.
 */
public final class Problem {

    /**
     * Level of problems that are logged for audit, such as refused access.
     */
    public static final Level AUDIT = Level.INFO;

    /**
     * Level of problems caused by a fault of the server.
     */
    public static final Level SERVER_ERROR = Level.SEVERE;

    /**
     * Level of problems that are only of interest when tracing.
     */
    public static final Level TRACE = Level.FINER;

    /**
     * Level of problems caused by a mistake of the client.
     */
    public static final Level USER_ERROR = Level.FINE;

    /**
     * Problems are made only through Builder, which takes the error code and level as they are.
     */
    private Problem(final ErrorCode errorCode, final Level level) {
        this.errorCode = errorCode;
        this.level = level;
    }

    /**
     * Starts a problem.
     *
     * @param errorCode the error answered.
     * @param level     the level its occurrences are logged at.
     * @return the {@link Builder}.
     */
    public static Builder builder(final ErrorCode errorCode, final Level level) {
        return new Builder(errorCode, level);
    }

    /**
     * The error answered.
     *
     * @return the {@link ErrorCode}.
     */
    public ErrorCode errorCode() {
        return errorCode;
    }

    /**
     * Starts an occurrence of this problem.
     *
     * @return the {@link Instance.Builder}.
     */
    public Instance.Builder instance() {
        // Each call gives a fresh builder. Every occurrence it builds refers back to this same
        // Problem.
        return new Instance.Builder(this);
    }

    /**
     * The level at which occurrences are logged.
     *
     * @return the level.
     */
    public Level level() {
        return level;
    }

    @Override
    public String toString() {
        // With an error made by ErrorCode.of this reads, for example, "404 NotFound (FINE)".
        return errorCode + " (" + level + ")";
    }

    /**
     * The problem type. Problems carry no semantics beyond their status code and code, so this is
     * {@code about:blank} (RFC 7807, section 4.2).
     *
     * @return the type URI.
     */
    public URI type() {
        // This is the same for every problem. The occurrence URI is what tells requests apart.
        return ABOUT_BLANK;
    }

    /**
     * Builds a {@link Problem}.
     */
    public static final class Builder {
        private Builder(final ErrorCode errorCode, final Level level) {
            this.errorCode = errorCode;
            this.level = level;
        }

        public Problem build() {
            return new Problem(errorCode, level);
        }

        private final ErrorCode errorCode;
        private final Level level;
    }

    /**
     * One occurrence of a {@link Problem}.
     */
    public static final class Instance {
        private Instance(final Builder b) {
            this.problem = b.problem;
            this.message = b.message;
            // The reasons are copied, so adding to the builder after build does not change this
            // occurrence. The list handed out cannot be modified.
            this.reasons = Collections.unmodifiableList(new ArrayList<>(b.reasons));
            this.exception = b.exception;
            this.requestId = b.requestId;
        }

        /**
         * What to do about it.
         *
         * @return the action, null if not known.
         */
        public Translatable action() {
            // This is null whenever no product error was given through Builder.using.
            return message == null ? null : message.action();
        }

        /**
         * Why it happened.
         *
         * @return the cause, null if not known.
         */
        public Translatable cause() {
            return message == null ? null : message.cause();
        }

        /**
         * The code of the error.
         *
         * @return the code.
         */
        public String code() {
            return problem.errorCode().code();
        }

        /**
         * The exception that raised the problem.
         *
         * @return the exception, null if none.
         */
        public Throwable exception() {
            return exception;
        }

        /**
         * The identifier of the product error.
         *
         * @return the identifier, null if none.
         */
        public ProductErrorMessage.Identifier id() {
            return message == null ? null : message.id();
        }

        /**
         * What went wrong: the product error's message, or else the error code's message.
         *
         * @return the message.
         */
        public Translatable message() {
            // Without a product error, this falls back to the same text as title().
            return message == null ? problem.errorCode().message() : message.message();
        }

        /**
         * The problem occurring.
         *
         * @return the {@link Problem}.
         */
        public Problem problem() {
            return problem;
        }

        /**
         * The reasons given.
         *
         * @return the reasons.
         */
        public List<Reason> reasons() {
            return reasons;
        }

        /**
         * The request in which the problem occurred.
         *
         * @return the request identifier, null if not known.
         */
        public RequestIdentifier requestId() {
            return requestId;
        }

        /**
         * The title of the problem: the error code's message.
         *
         * @return the title.
         */
        public Translatable title() {
            // This always comes from the error code, even when a product error supplies a more
            // specific message.
            return problem.errorCode().message();
        }

        @Override
        public String toString() {
            final StringBuilder b = new StringBuilder();
            b.append(problem.errorCode());
            // The identifier is printed only when a product error was given. The request part is
            // printed only when a request is known.
            if (id() != null) {
                b.append(' ').append(id());
            }
            if (requestId != null) {
                b.append(" request: ").append(requestId);
            }
            b.append(": ").append(message());
            return b.toString();
        }

        /**
         * The URI of this occurrence, naming the request in which it occurred.
         *
         * @return the URI.
         */
        public URI uri() {
            // With no request there is nothing to name, so this matches the problem type.
            if (requestId == null) {
                return ABOUT_BLANK;
            }
            try {
                // The three-argument constructor quotes characters not allowed in a URI, so
                // request id x gives "urn:request:x".
                return new URI("urn", "request:" + requestId, null);
            } catch (final URISyntaxException e) {
                // An unusable URI falls back to about:blank rather than failing the error answer
                // itself.
                return ABOUT_BLANK;
            }
        }

        /**
         * This occurrence, in the request given.
         *
         * @param requestId the request identifier.
         * @return the {@link Instance}.
         */
        public Instance with(final RequestIdentifier requestId) {
            // This builds a new occurrence and leaves this one unchanged. Everything except the
            // request identifier is carried over.
            final Builder b = new Builder(problem);
            b.message = message;
            b.reasons.addAll(reasons);
            b.exception = exception;
            b.requestId = requestId;
            return b.build();
        }

        /**
         * Builds an {@link Instance}.
         */
        public static final class Builder {
            private Builder(final Problem problem) {
                this.problem = problem;
            }

            public Instance build() {
                return new Instance(this);
            }

            public Builder exception(final Throwable exception) {
                this.exception = exception;
                return this;
            }

            /**
             * Reasons keep the order in which they were added, and duplicates are kept.
             */
            public Builder reason(final Reason reason) {
                this.reasons.add(reason);
                return this;
            }

            public Builder requestId(final RequestIdentifier requestId) {
                this.requestId = requestId;
                return this;
            }

            /**
             * Gives the occurrence the identifier, message, cause and action of a product error.
             *
             * @param message the product error.
             * @return this builder.
             */
            public Builder using(final ProductErrorMessage message) {
                // Passing null removes the product error again, so the error code's message is
                // used.
                this.message = message;
                return this;
            }

            private Throwable exception;
            private ProductErrorMessage message;
            private final Problem problem;
            private final List<Reason> reasons = new ArrayList<>();
            private RequestIdentifier requestId;
        }

        private final Throwable exception;
        private final ProductErrorMessage message;
        private final Problem problem;
        private final List<Reason> reasons;
        private final RequestIdentifier requestId;
    }

    private static final URI ABOUT_BLANK = URI.create("about:blank");

    private final ErrorCode errorCode;
    private final Level level;
}
