package oracle.dbtools.rest.resource.generator.error;

import java.sql.SQLException;

/**
 * The statement of a resource names a table or view that does not exist (ORA-00942): 400.
 */
public class TableViewNotFoundException extends ResourceGeneratorBadRequestException {

	/**
	 * Built only within this package, from the SQL exception of the call.
	 */
	TableViewNotFoundException(SQLException cause) {
		super(cause);
	}

	private static final long serialVersionUID = 8474413906468617322L;
}
