package oracle.dbtools.http.auth;

/**
 * Challenges a client with no authenticated user to authenticate with a Bearer token (RFC 6750) in
 * a realm.
 */
public class HttpBearerChallengeConstraint extends HttpChallengeConstraint {

	public HttpBearerChallengeConstraint(String realm) {
		// Same realm rule as Basic: the realm must not be null.
		super("Bearer", realm);
	}
}
