/*
 * Signals a failed remote authorization as not found rather than forbidden. Its only constructor
 * passes the inherited AUDIT value to NotFoundException.
 */
package oracle.dbtools.http.auth;

import oracle.dbtools.http.errors.NotFoundException;

/**
 * Thrown when remote ACL authorization fails
 */
public class RemoteValidationAuthorizationException extends NotFoundException {
	
	private static final long serialVersionUID = -856253510859107763L;

	public RemoteValidationAuthorizationException() {
        super(AUDIT);
    }
}
