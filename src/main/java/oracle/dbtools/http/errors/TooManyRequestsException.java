/*
 * Represents a 429 user error that carries the original cause and its reasons.
 */
package oracle.dbtools.http.errors;

/**
 * "Too Many Requests" (429) error.
 *
 */
public class TooManyRequestsException extends ServletResponseException {
	private static final long serialVersionUID = -2354272235861556298L;

	public TooManyRequestsException(final Throwable cause, final Iterable<Reason> reasons) {
		super(429, USER_ERROR, cause, reasons);
	}
}
