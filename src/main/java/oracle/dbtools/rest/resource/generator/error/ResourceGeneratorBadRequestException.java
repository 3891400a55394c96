/*
 * Builds an HTTP bad-request response for errors raised while a resource is evaluated. One
 * constructor takes a SQLException and reports its vendor error code and message. The other takes
 * any Throwable and reports its class name and message. Both fill the shared PROBLEM template with
 * a product message, a reason and the cause. The constructors are package-private, so instances
 * are created within this package.
 */
package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

import oracle.dbtools.common.errors.Problem;
import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.common.errors.Reason;
import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.common.http.HttpErrorCodes;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;
import oracle.dbtools.rest.errors.RestServicesErrors;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMessages;

public class ResourceGeneratorBadRequestException extends BadRequestException {
	
	private static final long serialVersionUID = 2702951476899483340L;
	
	/**
	 * A caller whose reference is typed as Throwable reaches the other constructor, even when the
	 * object is a SQLException.
	 */
	ResourceGeneratorBadRequestException(SQLException cause) {
		super(PROBLEM.instance().using(message(cause)).reason(reason(cause)).exception(cause).build());
	}
	
	ResourceGeneratorBadRequestException(Throwable cause) {
		super(PROBLEM.instance().using(message(cause)).reason(reason(cause)).exception(cause).build());
	}
	
	/**
	 * The error code goes in as text; for example code 40897 is passed as "40897", followed by the
	 * driver's message.
	 */
	private final static ProductErrorMessage message(SQLException cause) {
		ProductErrorMessage message = ProductErrorMessages.from(RestServicesErrors.class, 25001)
				.cause(PrimitiveTypes.string(SQLExceptions.getErrorCode(cause)), cause.getMessage())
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
	 * With no error code to report, the exception's class name takes its place in the message.
	 */
	private final static ProductErrorMessage message(Throwable cause) {
		ProductErrorMessage message = ProductErrorMessages.from(RestServicesErrors.class, 25002)
				.cause(cause.getClass().getName(), cause.getMessage())
				.build();
		return message;
	}
	
	private final static Reason reason(Throwable cause) {
		Reason reason = Reason.of("resource.generator.evaluation", 
				ResourceGeneratorMessages.from("ExceptionDuringEvaluationOfResource"
						, cause.getLocalizedMessage()));
		return reason;
	}

	/**
	 * A template shared by both constructors; each one calls instance() to get its own copy to
	 * fill in.
	 */
	private final static Problem PROBLEM = Problem.builder(HttpErrorCodes.BAD_REQUEST, Problem.USER_ERROR).build();

}
