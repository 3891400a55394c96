/*
 * Lists HTTP status codes, each with a reason phrase and the log level used when it becomes a
 * Problem. Each constant builds a delegate ErrorCode from its status, a code made by stripping
 * whitespace from the phrase and an untranslated message, and the ErrorCode methods forward to
 * that delegate. asProblem turns a constant into a Problem instance tagged with a request id, and
 * of maps a numeric status back to its constant through a table built once from values().
 */
package oracle.dbtools.common.http;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.stream.Collectors;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.errors.ErrorCode;
import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.identifiers.RequestIdentifier;
import oracle.dbtools.plugin.api.i18n.Translatable;

public enum HttpErrorCodes implements ErrorCode {

    /**
     * Level.OFF is given to every 2xx and 3xx entry; all 4xx and 5xx entries use one of the
     * Problem levels instead.
     */
    ACCEPTED(202, "Accepted", Level.OFF),
    BAD_GATEWAY(502, "Bad Gateway", Problem.TRACE),
    BAD_REQUEST(400, "Bad Request", Problem.USER_ERROR),
    CONFLICT(409, "Conflict", Problem.USER_ERROR),
    CREATED(201, "Created", Level.OFF),
    EXPECTATION_FAILED(417, "Expectation Failed", Problem.USER_ERROR),
    FORBIDDEN(403, "Forbidden", Problem.AUDIT),
    FOUND(302, "Found", Level.OFF),
    GATEWAY_TIMEOUT(504, "Gateway Timeout", Problem.TRACE),
    GONE(410, "Gone", Problem.USER_ERROR),
    HTTP_VERSION_NOT_SUPPORTED(505, "HTTP Version Not Supported", Problem.TRACE),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error",Problem.SERVER_ERROR),
    LENGTH_REQUIRED(411, "Length Required", Problem.USER_ERROR),
    METHOD_NOT_ALLOWED(405, "Method Not Allowed", Problem.TRACE),
    MOVED_PERMANENTLY(301, "Moved Permanently", Level.OFF),
    MULTIPLE_CHOICES(300, "Multiple Choices", Level.OFF),
    NO_CONTENT(204, "No Content", Level.OFF),
    NON_AUTHORITATIVE(203, "Non Authoritative", Level.OFF),
    NOT_ACCEPTABLE(406, "Not Acceptable", Problem.TRACE),
    NOT_FOUND(404, "Not Found", Problem.USER_ERROR),
    NOT_IMPLEMENTED(501, "Not Implemented", Problem.TRACE),
    NOT_MODIFIED(304, "Not Modified", Level.OFF),
    OK(200, "OK", Level.OFF),
    PARTIAL_CONTENT(206, "Partial Content", Level.OFF),
    PAYMENT_REQUIRED(402, "Payment Required", Problem.USER_ERROR),
    PRECONDITION_FAILED(412, "Predcondition Failed", Problem.USER_ERROR),
    PROXY_AUTHENTICATION_REQUIRED(407, "Proxy Authentication Required", Problem.USER_ERROR),
    REQUEST_ENTITY_TOO_LARGE(413, "Request Entity Too Large", Problem.USER_ERROR),
    REQUEST_TIMEOUT(408, "Request Timeout", Problem.TRACE),
    REQUESTED_RANGE_NOT_SATISFIABLE(416, "Requested Range Not Satifisible", Problem.USER_ERROR),
    RESET_CONTENT(205, "Reset Content", Level.OFF),
    SEE_OTHER(303, "See Other", Level.OFF),
    SERVICE_UNAVAILABLE(503, "Service Unavailable", Problem.TRACE),
    TEMPORARY_REDIRECT(307, "Temporary Redirect", Level.OFF),
    TOO_MANY_REQUESTS(429, "Too Many Requests", Problem.TRACE),
    UNAUTHORIZED(401, "Unauthorized", Problem.USER_ERROR),
    UNPROCESSABLE_ENTITY(422, "Unprocessable Entity", Problem.USER_ERROR),
    UNSUPPORTED_MEDIA_TYPE(415, "Unsupported Media Type", Problem.USER_ERROR),
    URI_TOO_LONG(414, "URI Too Long", Problem.USER_ERROR),
    USE_PROXY(305, "Use Proxy", Level.OFF),

    //Custom use: 555 - CUSTOM ERROR: For use with REST APIs that call out to user defined resources
    USER_DEFINED_RESOURCE_ERROR(555, "User Defined Resource Error", Problem.AUDIT),

    /**
     * Another custom status outside the standard range, logged at SERVER_ERROR level.
     */
    REMOTE_SERVICE_UNAVAILABLE(573, "Remote Service Unavailable", Problem.SERVER_ERROR)

    ;

    private final ErrorCode delegate;
    private final Level logLevel;

    /**
     * For NOT_FOUND this yields status 404, code NotFound and the message Not Found; code is an
     * instance method but reads only its argument.
     */
    HttpErrorCodes(int statusCode, String reasonPhrase, Level logLevel) {
        delegate = ErrorCode.of(statusCode, code(reasonPhrase), message(reasonPhrase));
        this.logLevel = logLevel;
    }

    /**
     * Builds a Problem at this constant's log level, then a single instance of it carrying the
     * request id.
     */
    public Problem.Instance asProblem(RequestIdentifier requestId){
        return Problem.builder(this, logLevel)
                .build()
                .instance()
                .requestId(requestId)
                .build();
    }

    @Override
    public String code() {
        return delegate.code();
    }

    @Override
    public Translatable message() {
        return delegate.message();
    }

    @Override
    public int statusCode() {
        return delegate.statusCode();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }

    @Override
    public ErrorCode with(String code, Translatable message) {
        return delegate.with(code, message);
    }

    /**
     * Removes every whitespace character, so HTTP Version Not Supported becomes
     * HTTPVersionNotSupported.
     */
    private String code(String reasonPhrase){
        return reasonPhrase.replaceAll("\\s", "");
    }

    /**
     * Initialised after all constants exist, so statusCode() already works; Collectors.toMap
     * throws on a repeated key, so two constants sharing a status would make class initialisation
     * fail.
     */
    private static final Map<Integer, HttpErrorCodes> BY_STATUS_CODE = Arrays.stream(HttpErrorCodes.values()).collect(Collectors.toMap(t->t.statusCode(), t->t));

    /**
     * An unlisted status such as 418 finds no entry and ends in a NullPointerException from
     * requireNonNull rather than a null return.
     */
    public static HttpErrorCodes of(int statusCode){
        HttpErrorCodes httpErrorCode = BY_STATUS_CODE.get(statusCode);
        Objects.requireNonNull(httpErrorCode);
        return httpErrorCode;
    }

    /**
     * Static because the constructor needs it before the constant is fully built; reason phrases
     * are used as fixed, untranslated text.
     */
    private static Translatable message(String reasonPhrase){
        return Translatables.notTranslatable(reasonPhrase);
    }
}
