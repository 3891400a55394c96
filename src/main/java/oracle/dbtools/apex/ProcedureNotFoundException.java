package oracle.dbtools.apex;

import oracle.dbtools.common.errors.Problem;

/**
 * A requested procedure that the database does not know.
 */
class ProcedureNotFoundException extends ProcedureNotAuthorizedOrNotFoundException {

	/**
	 * @param procedureName the name of the procedure that was requested
	 */
	ProcedureNotFoundException(final String procedureName) {
		// This is logged at the user-error level, while the response stays 404 as in the parent.
		super(Problem.USER_ERROR, procedureName);
	}

	private static final long serialVersionUID = 1L;
}
