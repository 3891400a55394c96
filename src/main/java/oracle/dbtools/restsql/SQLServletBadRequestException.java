/*
 * Builds a 400 user-error problem from a SQLServletError on a new instance of the shared PROBLEM.
 * One constructor uses the fault's message alone; the other passes the cause's message as its
 * argument and attaches the cause.
 */
package oracle.dbtools.restsql;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.http.errors.BadRequestException;

/**
 * A request to run SQL that is malformed: 400.
 */
public class SQLServletBadRequestException extends BadRequestException {

	SQLServletBadRequestException(SQLServletError error) {
		super(PROBLEM.instance().using(error.message()).build());
	}

	SQLServletBadRequestException(SQLServletError error, Throwable cause) {
		// The cause must not be null, since its message is read before the problem is built.
		super(PROBLEM.instance().using(error.message(cause.getMessage())).exception(cause).build());
	}

	private static final Problem PROBLEM = Problem.builder(HttpErrorCodes.BAD_REQUEST, Problem.USER_ERROR).build();

	private static final long serialVersionUID = -1834510282946387313L;
}
