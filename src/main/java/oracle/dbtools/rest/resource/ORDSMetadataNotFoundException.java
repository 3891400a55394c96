package oracle.dbtools.rest.resource;

import java.sql.SQLException;

import oracle.dbtools.http.errors.NotFoundException;

/**
 * The schema of the request holds no metadata of RESTful services: its resources are not found
 * (404).
 */
public class ORDSMetadataNotFoundException extends NotFoundException {

	/**
	 * The SQLException is kept as the cause, so the database error stays available.
	 */
	public ORDSMetadataNotFoundException(SQLException cause) {
		super(cause);
	}

	private static final long serialVersionUID = -4034937637613542470L;
}
