/*
 * Unchecked exception for a filter that is not valid; since it extends IllegalArgumentException,
 * handlers of that type also catch it.
 */
package oracle.dbtools.query.filtering.impl;

/**
 * A filter is not valid.
 */
public class FilterSyntaxException extends IllegalArgumentException {

	public FilterSyntaxException(String message) {
		super(message);
	}

	public FilterSyntaxException(String message, Throwable cause) {
		super(message, cause);
	}

	private static final long serialVersionUID = -5186207302851046718L;
}
