package oracle.dbtools.common.errors;

import java.util.Objects;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * An error as answered to a client: the HTTP status code, a short code naming the error and its
 * message.
 */
public interface ErrorCode {

    /**
     * The short code naming this error, for example {@code BadRequest}.
     *
     * @return the code.
     */
    String code();

    /**
     * The message of this error.
     *
     * @return the message.
     */
    Translatable message();

    /**
     * The HTTP status code of this error.
     *
     * @return the status code.
     */
    int statusCode();

    /**
     * An error with the same status code but another code and message.
     *
     * @param code    the code.
     * @param message the message.
     * @return the new {@link ErrorCode}.
     */
    ErrorCode with(String code, Translatable message);

    /**
     * Creates an {@link ErrorCode}.
     *
     * @param statusCode the HTTP status code.
     * @param code       the code.
     * @param message    the message.
     * @return the {@link ErrorCode}.
     */
    static ErrorCode of(final int statusCode, final String code, final Translatable message) {
        // Null code or message are accepted. equals and hashCode go through Objects, so two nulls
        // compare equal.
        return new Impl(statusCode, code, message);
    }

    /**
     * The {@link ErrorCode} made by {@link ErrorCode#of(int, String, Translatable)}.
     */
    final class Impl implements ErrorCode {
        private Impl(final int statusCode, final String code, final Translatable message) {
            this.statusCode = statusCode;
            this.code = code;
            this.message = message;
        }

        @Override
        public String code() {
            return code;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            // Only Impl instances can be equal, so another ErrorCode implementation with the same
            // three values never equals one of these.
            if (!(obj instanceof Impl)) {
                return false;
            }
            final Impl other = (Impl) obj;
            return statusCode == other.statusCode && Objects.equals(code, other.code)
                    && Objects.equals(message, other.message);
        }

        @Override
        public int hashCode() {
            return Objects.hash(statusCode, code, message);
        }

        @Override
        public Translatable message() {
            return message;
        }

        @Override
        public int statusCode() {
            return statusCode;
        }

        @Override
        public String toString() {
            // The message is left out, so for example ErrorCode.of(404, "NotFound", m) prints "404
            // NotFound" whatever m says.
            return statusCode + " " + code;
        }

        @Override
        public ErrorCode with(final String code, final Translatable message) {
            // The status code is always kept, so a refined error answers with the same HTTP status
            // as the one it came from.
            return new Impl(statusCode, code, message);
        }

        private final String code;
        private final Translatable message;
        private final int statusCode;
    }
}
