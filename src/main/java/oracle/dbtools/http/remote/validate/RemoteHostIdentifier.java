package oracle.dbtools.http.remote.validate;

/**
 * Identifies a host whose remote validations are kept together: equal identifiers name the same
 * host.
 */
public interface RemoteHostIdentifier {

	/**
	 * Implementations must compare by host, as RemoteHost does, because equal identifiers mean one
	 * host.
	 */
	@Override
	boolean equals(Object obj);

	@Override
	int hashCode();
}
