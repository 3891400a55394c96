package oracle.dbtools.restsql;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.http.errors.BadRequestException;

/**
 * The body of a request to run SQL could not be read as a script: 400.
 */
public class SQLServletParseScriptException extends BadRequestException {

	/**
	 * String.valueOf turns a null cause message into the text "null" instead of failing. The cause
	 * itself must not be null.
	 */
	SQLServletParseScriptException(Throwable cause) {
		super(PROBLEM.instance()
				.using(ProductErrorMessages.from(SQLMessages.class, 24005).cause(String.valueOf(cause.getMessage())).build())
				.exception(cause).build());
	}

	private static final Problem PROBLEM = Problem.builder(HttpErrorCodes.BAD_REQUEST, Problem.USER_ERROR).build();

	private static final long serialVersionUID = 6315016592446337761L;
}
