package oracle.dbtools.apex;

import oracle.dbtools.common.errors.Problem;

/**
 * An exception for a procedure that may not be accessed.
 */
class ProcedureForbiddenException extends ProcedureNotAuthorizedOrNotFoundException {
  
  /**
   * Keep this stable so serialized forms stay compatible.
   */
  private static final long serialVersionUID = 4407652399771917664L;

  /**
   * Create a procedure Forbidden Exception
   *
   * @param procedureName  the name of the procedure that was requested but can not be accessed
   */
  ProcedureForbiddenException(final String procedureName) {
    // Reported as a user error, passing the requested procedure name to the parent.
    super(Problem.USER_ERROR, procedureName);
  }
}
