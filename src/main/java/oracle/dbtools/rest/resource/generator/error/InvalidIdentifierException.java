package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

/**
 * The statement of a resource names a column that does not exist (ORA-00904): 400.
 */
public class InvalidIdentifierException extends ResourceGeneratorBadRequestException {

	/**
	 * Built only within this package, from the SQL exception of the call.
	 */
	InvalidIdentifierException(SQLException cause) {
		super(cause);
	}

	private static final long serialVersionUID = -1969207516707325402L;
}
