package oracle.dbtools.http.errors;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.Translatables;
import oracle.dbtools.common.errors.ErrorCode;
import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.HttpStatusCode;
import oracle.dbtools.http.servlet.HasServletResponse;

/**
 * A failure that is answered to the client with an HTTP status, the {@link Problem} it is an
 * occurrence of, and the reasons for it. The level of the problem tells how its occurrences are
 * logged.
 */
public class ServletResponseException extends RuntimeException implements HasServletResponse {

    /** Level of problems that are logged for audit, such as refused access */
    public static final Level AUDIT = Problem.AUDIT;
    /** Level of responses that send the client elsewhere; they are not failures */
    public static final Level REDIRECT = Level.OFF;
    /** Level of problems caused by a fault of the server */
    public static final Level SERVER_ERROR = Problem.SERVER_ERROR;
    /** Level of problems that are only of interest when tracing */
    public static final Level TRACE = Problem.TRACE;
    /** Level of problems caused by a mistake of the client */
    public static final Level USER_ERROR = Problem.USER_ERROR;

    private final Problem.Instance problem;
    private final int statusCode;

    public ServletResponseException(int statusCode, Level level) {
        this(statusCode, level, null, Iterables.<Reason>empty());
    }

    public ServletResponseException(int statusCode, Level level, Throwable cause) {
        this(statusCode, level, cause, Iterables.<Reason>empty());
    }

    public ServletResponseException(int statusCode, Level level, Throwable cause, Reason... reasons) {
        this(statusCode, level, cause, Arrays.asList(reasons));
    }

    public ServletResponseException(int statusCode, Level level, Throwable cause, Iterable<Reason> reasons) {
        // Every one of these constructors builds a new problem for the status and level.
        this(problem(statusCode, level, cause, reasons));
    }

    /**
     * @param problem the occurrence of a problem; its error code gives the status
     */
    public ServletResponseException(Problem.Instance problem) {
        // The message and cause come from the problem, so a failure built from an existing problem
        // repeats its text and cause.
        super(message(problem), problem.exception());
        this.problem = problem;
        // The status is read once here. statusCode() and service() always answer this value.
        this.statusCode = problem.problem().errorCode().statusCode();
    }

    /**
     * @return the level at which occurrences of the problem are logged
     */
    public Level level() {
        return problem.problem().level();
    }

    /**
     * @return the occurrence of the problem answered to the client
     */
    public Problem.Instance problem() {
        return problem;
    }

    /**
     * @return the reasons of the failure
     */
    public List<oracle.dbtools.common.errors.Reason> reasons() {
        return problem.reasons();
    }

    /**
     * Sets the status of the response. Subclasses that answer with more than a status add their
     * headers or body here.
     *
     * @return true if a body was written, false if the body is still to be rendered
     */
    @Override
    public boolean service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
        ((HttpServletResponse) response).setStatus(statusCode);
        // False tells the caller that the body is still to be rendered.
        return false;
    }

    /**
     * @return the HTTP status answered
     */
    public int statusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + getMessage();
    }

    /**
     * The first HttpErrorCodes entry with the status wins. Any other status gets a code named
     * after its status message with all whitespace removed, so a message "Not Found" gives the
     * name "NotFound".
     */
    static ErrorCode errorCode(int statusCode) {
        for (HttpErrorCodes code : HttpErrorCodes.values()) {
            if (code.statusCode() == statusCode) {
                return code;
            }
        }
        String message = HttpStatusCode.message(statusCode);
        return ErrorCode.of(statusCode, message.replaceAll("\\s", ""), Translatables.notTranslatable(message));
    }

    /**
     * The text is the status, then the problem's message, then each reason that has text, as ",
     * target: text" or ", text" when there is no target. Reasons with null or empty text add
     * nothing.
     */
    private static String message(Problem.Instance problem) {
        StringBuilder message = new StringBuilder();
        message.append(problem.problem().errorCode().statusCode());
        message.append(' ');
        message.append(problem.message());
        for (oracle.dbtools.common.errors.Reason reason : problem.reasons()) {
            String text = reason.toString();
            if (!NullOrEmpty.nullOrEmpty(text)) {
                message.append(", ");
                if (reason.target() != null) {
                    message.append(reason.target()).append(": ");
                }
                message.append(text);
            }
        }
        return message.toString();
    }

    private static Problem.Instance problem(int statusCode, Level level, Throwable cause, Iterable<Reason> reasons) {
        // One occurrence of the new problem, carrying the cause, which may be null.
        Problem.Instance.Builder instance = Problem.builder(errorCode(statusCode), level).build().instance().exception(cause);
        // A null list adds no reasons, and null entries are skipped rather than failing.
        if (reasons != null) {
            for (Reason reason : reasons) {
                if (reason != null) {
                    instance.reason(reason);
                }
            }
        }
        return instance.build();
    }

    private static final long serialVersionUID = 1L;
}
