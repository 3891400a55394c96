package oracle.dbtools.common.ucp;

import java.sql.SQLException;

/**
 * Signals that connections to a schema are refused, as the schema is on the list of schemas that
 * no pool connection may be made to.
 */
public class ForbiddenSchemaException extends SQLException {

	public ForbiddenSchemaException(String schema) {
		// Only the reason is set, so the SQLState is null and the vendor code 0. Callers tell this
		// failure apart by its type or schema().
		super("Connections to the schema " + schema + " are not allowed");
		this.schema = schema;
	}

	/**
	 * The schema refused.
	 * 
	 * @return the schema.
	 */
	public String schema() {
		return schema;
	}

	private static final long serialVersionUID = 1L;

	private final String schema;
}
