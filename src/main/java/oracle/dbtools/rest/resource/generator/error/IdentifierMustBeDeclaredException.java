package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

/**
 * The PL/SQL of a resource names an object that is not declared (PLS-00201): 400.
 */
public class IdentifierMustBeDeclaredException extends ResourceGeneratorBadRequestException {

	/**
	 * Built only within this package, from the SQL exception of the call.
	 */
	IdentifierMustBeDeclaredException(SQLException cause) {
		super(cause);
	}

	private static final long serialVersionUID = 3935911580186567418L;
}
