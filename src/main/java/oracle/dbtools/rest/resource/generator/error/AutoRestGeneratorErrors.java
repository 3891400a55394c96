package oracle.dbtools.rest.resource.generator.error;

import jakarta.inject.Inject;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;

import oracle.dbtools.common.errors.SQLExceptions;
import oracle.dbtools.http.errors.PreConditionFailedException;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionException;
import oracle.dbtools.raptor.datatypes.DataTypeException;
import oracle.dbtools.raptor.datatypes.DataTypePlatformException;

/**
 * Turns failures into HTTP responses, handling duality view SQL errors here and passing other SQL
 * errors to ResourceGeneratorErrors.
 */
@Provides
public class AutoRestGeneratorErrors {
	
	@Inject
	public AutoRestGeneratorErrors() {}
	
	/**
	 * IOException and ServletException are rethrown as they are rather than turned into a
	 * response. Everything else goes through handleThrowable.
	 */
	public ServletResponseException handle(Throwable t) throws ServletException, IOException {
		
		if ( t instanceof IOException ) {
			return handle((IOException)t);
		}
		
		if ( t instanceof ServletException ) {
			return handle((ServletException)t);
		}
		
		return handleThrowable(t);
	}
	
	protected ServletResponseException handle(ServletException e) throws ServletException {
		
		throw e;
		
	}
	
	protected ServletResponseException handle(IOException e) throws IOException {
		
		throw e;
		
	}
	
	protected ServletResponseException handleThrowable(Throwable t) throws ServletException, IOException {
		
		if (t instanceof SQLException) {
			return handle((SQLException)t);
		}
		
		return handle((RuntimeException)t);
	}
	
	/**
	 * Only DataTypeException is translated. Any other runtime exception is rethrown.
	 */
	protected ServletResponseException handle(RuntimeException e) throws ServletException, IOException {
		if (e instanceof DataTypeException ) {
			return handle((DataTypeException)e);	
		}
		throw e;
	}
	
	/**
	 * With no message, the cause decides: an SQLException cause is mapped by its error code, and
	 * any other cause is rethrown. With a message, connection and platform failures are rethrown
	 * and the rest become 400 responses.
	 */
	protected ServletResponseException handle(DataTypeException e) throws ServletException, IOException {
		String message = e.getLocalizedMessage();
		if ( message == null ) {
			Throwable cause = e.getCause();
			if ( cause instanceof SQLException ) {
				return handle((SQLException)cause);
			} else if ( cause instanceof IOException ) {
				return handle((IOException)cause);
			} else {
				throw e;
			}
		} else {
			if ( e instanceof DataTypeConnectionException ) {
				throw e;
			} else if ( e instanceof DataTypePlatformException ) {
				throw e;
			} else {
				return new ResourceGeneratorBadRequestException(e);	
			}
		}
	}

	/**
	 * Stale or mismatched ETag codes give 412 Precondition Failed, and the listed duality view
	 * rule violations give 400. Unlisted codes, including 40936, give 400 only when the message
	 * contains "DUALITY VIEW" in any case.
	 */
	public ServletResponseException handle(SQLException e) {
		int errorCode = SQLExceptions.getErrorCode(e);
		switch (errorCode) {
		case ETAG_STALE_1_DV_ERROR:
		case ETAG_STALE_2_DV_ERROR:
		case ETAG_STALE_3_DV_ERROR:
		case ETAG_MISMATCH_DV_ERROR:
			return new PreConditionFailedException();
		case KEY_NOT_UPDATABLE_DV_ERROR:
		case OBJECT_ID_INVALID_DV_ERROR:
		case TABLE_INSERT_PROHIBITED_DV_ERROR:
		case TABLE_DELETE_PROHIBITED_DV_ERROR:
		case TABLE_UPDATE_PROHIBITED_DV_ERROR:
		case COLUMN_UPDATE_PROHIBITED_DV_ERROR:
		case INSERT_UPDATE_INPUT_DV_ERROR:
		case MULTIPLE_INSERT_DV_ERROR:
		case PK_INCOMPLETE_DV_ERROR:
			return new ResourceGeneratorBadRequestException(e);
		default:
			String message = e.getMessage();
			if (message!= null && message.toUpperCase().contains("DUALITY VIEW")) {
				return new ResourceGeneratorBadRequestException(e);
			}
			return SUPER.handle(e);
		}
	}
	
	public static final AutoRestGeneratorErrors getInstance() {
		return INSTANCE;
	}

	private static final ResourceGeneratorErrors SUPER = ResourceGeneratorErrors.getInstance();
	
	private static final AutoRestGeneratorErrors INSTANCE = new AutoRestGeneratorErrors();
	
	private static final int ETAG_STALE_1_DV_ERROR     = 40896; // ORA-40896: Stale Etag
	private static final int ETAG_STALE_2_DV_ERROR     = 42699; // ORA-42699: Forbidden Key=Stale Etag
	private static final int ETAG_STALE_3_DV_ERROR     = 42698; // ORA-42698: Stale Etag
	private static final int ETAG_MISMATCH_DV_ERROR    = 61715; // ORA-61715: Stale Etag for DML query
	private static final int KEY_NOT_UPDATABLE_DV_ERROR= 40897; // ORA-40897: Updates to the key value of an object are prohibited
	private static final int OBJECT_ID_INVALID_DV_ERROR= 40898; // ORA-40898: Invalid object id
	private static final int UNKNOWN_DV_ERROR 						=40936; //ORA-40936: Duality view error
	private static final int TABLE_INSERT_PROHIBITED_DV_ERROR 		=40937; //ORA-40937: Insert on a table is not allowed
	private static final int TABLE_DELETE_PROHIBITED_DV_ERROR 		=40938; //ORA-40938: Delete on a table is not allowed
	private static final int TABLE_UPDATE_PROHIBITED_DV_ERROR 		=40939; //ORA-40939: Update on a table is not allowed
	private static final int COLUMN_UPDATE_PROHIBITED_DV_ERROR 		=40940; //ORA-40940: Update on a view column is not allowed
	private static final int INSERT_UPDATE_INPUT_DV_ERROR			=40943; //ORA-40943: Wrong input for operation
	private static final int MULTIPLE_INSERT_DV_ERROR				=40948; //ORA-40948: Performing inserts on multiple tables is not allowed
	private static final int PK_INCOMPLETE_DV_ERROR					=42603; //ORA-42603: Primary Key value is null for the row
}
