package oracle.dbtools.restsql;

import oracle.dbtools.common.errors.ProductErrorMessages;
import oracle.dbtools.plugin.api.errors.ProductErrorMessage;

/**
 * The faults of a request to run SQL that make it a bad request, each with its error number in
 * {@link SQLMessages}.
 */
public enum SQLServletError {
	/**
	 * Numbers start at 24001. 24005 and 24006 are used directly by the parse-script and
	 * forbidden-command exceptions, so a new constant must not take either of them.
	 */
	REQUEST_BODY_MISSING(24001),
	ERROR_READING_REQUEST_BODY(24002),
	CONTENT_TYPE_MISSING(24003),
	SQL_SCRIPT_STARTS_WITH_JSON(24004);

	private SQLServletError(int number) {
		this.number = number;
	}

	/**
	 * @param arguments the arguments of the cause's text
	 * @return the product error message of the fault
	 */
	public ProductErrorMessage message(Object... arguments) {
		// The number selects the message in SQLMessages, and the arguments fill its cause text. A
		// new message is built on every call.
		return ProductErrorMessages.from(SQLMessages.class, number).cause(arguments).build();
	}

	public int number() {
		return number;
	}

	private final int number;
}
