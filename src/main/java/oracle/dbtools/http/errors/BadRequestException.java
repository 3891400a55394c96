package oracle.dbtools.http.errors;

import java.util.logging.Level;

import oracle.dbtools.common.errors.Problem;

/**
 * "Bad Request" (400): the request is malformed or its content is not valid.
 */
public class BadRequestException extends ServletResponseException {

    public BadRequestException() {
        // Logged at the inherited USER_ERROR level.
        super(400, USER_ERROR);
    }

    public BadRequestException(Reason... reasons) {
        // No cause. Only the reasons explain the failure.
        super(400, USER_ERROR, null, reasons);
    }

    public BadRequestException(Throwable cause) {
        super(400, USER_ERROR, cause);
    }

    public BadRequestException(Throwable cause, Reason... reasons) {
        super(400, USER_ERROR, cause, reasons);
    }

    /**
     * @param level the level at which the failure is logged
     * @param cause what made the request invalid
     * @param reasons why the request is invalid
     */
    public BadRequestException(Level level, Throwable cause, Reason... reasons) {
        super(400, level, cause, reasons);
    }

    /**
     * @param problem an occurrence of a problem answered with status 400
     */
    public BadRequestException(Problem.Instance problem) {
        // The status comes from the problem; this constructor does not set 400 itself.
        super(problem);
    }

    private static final long serialVersionUID = 1L;
}
