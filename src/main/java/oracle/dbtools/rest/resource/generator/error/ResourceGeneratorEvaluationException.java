/*
 * Builds the response exception for a resource that failed to evaluate, using a user-defined
 * resource error status with audit level. A SQLException cause supplies its code and message to
 * both the product message and the reason, and is attached as the exception. A String cause fills
 * only the product message, leaving out both the reason and the attached exception.
 */
package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.common.errors.Reason;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.rest.errors.RestServicesErrors;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

public class ResourceGeneratorEvaluationException extends ServletResponseException {
	
	private static final long serialVersionUID = 2702951476899483340L;
	
	ResourceGeneratorEvaluationException(SQLException cause) {
		super(PROBLEM.instance().using(message(cause)).reason(reason(cause)).exception(cause).build());
	}
	
	/**
	 * Used for failures that have a description but no SQLException behind them.
	 */
	ResourceGeneratorEvaluationException(String cause) {
		super(PROBLEM.instance().using(message(cause)).build());
	}
	
	private final static ProductErrorMessage message(SQLException cause) {
		ProductErrorMessage message = ProductErrorMessages.from(RestServicesErrors.class, 25001)
				.cause(PrimitiveTypes.string(SQLExceptions.getErrorCode(cause)), cause.getMessage())
				.build();
		return message;
	}
	
	/**
	 * No error code is available here, so the first cause argument is left blank and the text goes
	 * in the second.
	 */
	private final static ProductErrorMessage message(String cause) {
		ProductErrorMessage message = ProductErrorMessages.from(RestServicesErrors.class, 25002)
				.cause("", cause)
				.build();
		return message;
	}
	
	private final static Reason reason(SQLException cause) {
		Reason reason = Reason.of("resource.generator.evaluation", 
				ResourceGeneratorMessages.from("ErrorDuringEvaluationOfResource"
						, PrimitiveTypes.string(Integer.valueOf(SQLExceptions.getErrorCode(cause)))
						, cause.getMessage()));
		return reason;
	}
	
	/**
	 * A template shared by both constructors; each constructor calls instance() to build its own
	 * problem from it.
	 */
	private final static Problem PROBLEM = Problem.builder(HttpErrorCodes.USER_DEFINED_RESOURCE_ERROR, Problem.AUDIT).build();
	

}
