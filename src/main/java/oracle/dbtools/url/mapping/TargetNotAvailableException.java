/*
 * Reports that the database a mapping targets can't be reached, as a 503 error built from a failed
 * connection pool. It takes the pool's own error and its reason, so callers that ask for the error
 * see the pool's.
 */
package oracle.dbtools.url.mapping;

import oracle.dbtools.common.errors.ServiceUnavailableError;
import oracle.dbtools.common.errors.ServiceUnavailableTrait;
import oracle.dbtools.common.jdbc.ConnectionPoolException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;

/**
 * The database a mapping targets can't be reached: "Service Unavailable" (503), with the pool's
 * own error.
 */
public class TargetNotAvailableException extends ServiceUnavailableException implements ServiceUnavailableTrait {

	public TargetNotAvailableException(ConnectionPoolException cause) {
		super(SERVER_ERROR, cause, Reason.reasons("pool", cause));
		// The pool's error is kept, so error() returns what the pool reported rather than a
		// generic one.
		this.error = cause.error();
	}

	@Override
	public ServiceUnavailableError error() {
		return error;
	}

	private final ServiceUnavailableError error;
	private static final long serialVersionUID = 1L;
}
