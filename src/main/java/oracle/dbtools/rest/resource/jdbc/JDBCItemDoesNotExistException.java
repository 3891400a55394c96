package oracle.dbtools.rest.resource.jdbc;

import oracle.dbtools.http.errors.NotFoundException;

/**
 * The query of an item gave no row: 404.
 */
public class JDBCItemDoesNotExistException extends NotFoundException {

	public JDBCItemDoesNotExistException() {
		super();
	}

	/**
	 * Keep this fixed so serialised instances stay compatible.
	 */
	private static final long serialVersionUID = 7620958203716452941L;
}
