/*
 * Reports with a 400 user-error problem that a script names a command not allowed over HTTP. The
 * command text becomes the argument of message 24006 of SQLMessages, and the problem is built on a
 * new instance of the shared PROBLEM.
 */
package oracle.dbtools.restsql;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.http.errors.BadRequestException;

/**
 * A script names a client command that may not be run over HTTP: 400.
 */
public class SQLServletForbiddenCommandException extends BadRequestException {

	SQLServletForbiddenCommandException(String command) {
		super(PROBLEM.instance().using(ProductErrorMessages.from(SQLMessages.class, 24006).cause(command).build())
				.build());
	}

	private static final Problem PROBLEM = Problem.builder(HttpErrorCodes.BAD_REQUEST, Problem.USER_ERROR).build();

	private static final long serialVersionUID = -2512553963349520390L;
}
