/*
 * Turns a SQLException from resource evaluation into a servlet response exception, chosen by its
 * vendor error code. A PL/SQL compile error gets a narrower exception only when its message names
 * the undeclared-identifier PLS code. The session-limit code is passed to the shared JDBC handler.
 * Every other code becomes a ResourceGeneratorEvaluationException. A plain message can also be
 * wrapped without any SQL cause.
 */
package oracle.dbtools.rest.resource.generator.error;

import jakarta.inject.Inject;

import java.sql.SQLException;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.http.errors.jdbc.JDBCServletResponseExceptions;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
public class ResourceGeneratorErrors {
	
	@Inject
	public ResourceGeneratorErrors() {}
	
	public ServletResponseException handle(SQLException e) {
		int errorCode = SQLExceptions.getErrorCode(e);
		switch (errorCode) {
		
		case PLSQL_COMPILE_ERROR:
			return plsqlCompileError(e);
		case TABLE_VIEW_NOT_FOUND:
			return tableViewNotFound(e);			
		case MAX_SESSIONS_EXCEEDED:
			// This code is left to the shared JDBC handler instead of being reported as an
			// evaluation failure.
			return JDBCServletResponseExceptions.handle(e);
		case INVALID_IDENTIFIER:
			return invalidIdentifier(e);
		default:
			return errorDuringEvaluationOfResource(e);
		}
	}
	
	/**
	 * Used when there is only a message and no SQLException, so the response carries no error code
	 * or reason.
	 */
	public ServletResponseException handle(String message) {
		return new ResourceGeneratorEvaluationException(message);
	}

	private ServletResponseException errorDuringEvaluationOfResource(SQLException e) {
		return new ResourceGeneratorEvaluationException(e);
	}

	private ServletResponseException invalidIdentifier(SQLException e) {
	   return new InvalidIdentifierException(e);
	}
	
	private ServletResponseException plsqlCompileError(SQLException e) {
		// The PLS code only appears inside the message text, so it is matched there; any other
		// compile error falls through to the general evaluation exception.
		if (isPLSQLError(e,IDENTIFIER_MUST_BE_DECLARED)) {
			return new IdentifierMustBeDeclaredException(e);
		}
		return errorDuringEvaluationOfResource(e);
	}
	
	private boolean isPLSQLError(SQLException e, int plsqlErrorCode) {
		// Pads the code to five digits, so 201 becomes "PLS-00201", and reports true when that
		// text appears anywhere in the message. A null message never matches.
		String errCode = String.format("PLS-%05d", plsqlErrorCode);
		String msg = e.getMessage();
		if (msg == null) {
			return false;
		}
		return msg.indexOf(errCode) == -1 ? false : true;
	}
	
	private ServletResponseException tableViewNotFound(SQLException e) {
		return new TableViewNotFoundException(e);
	}
	
	public static final ResourceGeneratorErrors getInstance() {
		return INSTANCE;
	}
	
	private static final ResourceGeneratorErrors INSTANCE = new ResourceGeneratorErrors();
	
	private static final int INVALID_IDENTIFIER = 904;
	private static final int IDENTIFIER_MUST_BE_DECLARED = 201;
	
	private static final int PLSQL_COMPILE_ERROR 		= 6550;
	
	private static final int TABLE_VIEW_NOT_FOUND = 942;

	// ORA-18         maximum number of sessions exceeded
	private static final int MAX_SESSIONS_EXCEEDED = 18;
	
}
