package oracle.dbtools.apex;

import java.util.logging.Level;

import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServletResponseException;

/**
 * A requested procedure that does not exist or may not be run. The two are not told apart: both
 * are answered as "Not Found" (404).
 */
class ProcedureNotAuthorizedOrNotFoundException extends ServletResponseException {

	/**
	 * @param level         the level at which the failure is logged
	 * @param procedureName the name of the procedure that was requested
	 */
	ProcedureNotAuthorizedOrNotFoundException(final Level level, final String procedureName) {
		// No cause is attached. The reason, under the key "procedure", names the procedure but not
		// which of the two cases applied.
		super(404, level, null, Reason.reason("procedure", ApexMessages.from(ApexMessages.ModApex_2, procedureName)));
		this.procedureName = procedureName;
	}

	/**
	 * @return the name of the procedure that was requested
	 */
	String procedureName() {
		return procedureName;
	}

	private final String procedureName;
	private static final long serialVersionUID = 1L;
}
