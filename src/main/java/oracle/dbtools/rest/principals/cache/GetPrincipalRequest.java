package oracle.dbtools.rest.principals.cache;

import java.sql.Connection;
import java.util.Objects;

import oracle.dbtools.auth.RoleBasedPrincipals;

/**
 * The key of a principal in the cache of a schema: the bearer token it was given for. The
 * connection and principals it is loaded with travel along but are not part of the key.
 */
final class GetPrincipalRequest {

	/**
	 * Only the token takes part in equality; the connection and principals are just carried along
	 * for loading.
	 */
	GetPrincipalRequest(Connection conn, RoleBasedPrincipals principals, String bearerToken) {
		this.conn = conn;
		this.principals = principals;
		this.bearerToken = bearerToken;
	}

	@Override
	public boolean equals(Object obj) {
		// Requests with different connections but the same token are equal, and two null tokens
		// are equal too.
		return obj instanceof GetPrincipalRequest && Objects.equals(bearerToken, ((GetPrincipalRequest) obj).bearerToken);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(bearerToken);
	}

	final String bearerToken;
	final Connection conn;
	final RoleBasedPrincipals principals;
}
