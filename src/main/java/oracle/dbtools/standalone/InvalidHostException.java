package oracle.dbtools.standalone;

import java.net.UnknownHostException;

/**
 * A host the server is to listen on can't be resolved.
 */
public class InvalidHostException extends StandaloneException {

	public InvalidHostException(String host, UnknownHostException cause) {
		// The host fills in ERR_HOST_UNKNOWN, and the resolution failure is kept as the cause.
		super(StandaloneMessages.ERR_HOST_UNKNOWN, cause, host);
	}

	private static final long serialVersionUID = 1L;
}
