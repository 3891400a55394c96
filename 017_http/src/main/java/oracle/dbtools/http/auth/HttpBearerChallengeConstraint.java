package oracle.dbtools.http.auth;

import java.security.Principal;
import java.util.Objects;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Requires an authenticated user, and challenges a client that has none to authenticate with a
 * Bearer token (RFC 6750) in a realm: {@code WWW-Authenticate: Bearer realm="..."}.
 */
public class HttpBearerChallengeConstraint implements AuthorizationConstraint, AuthenticationChallenge<String> {

	/**
	 * @param realm the realm
	 */
	public HttpBearerChallengeConstraint(String realm) {
		this.realm = Objects.requireNonNull(realm);
	}

	@Override
	public boolean authorized(Principal principal) {
		return principal != null;
	}

	@Override
	public AuthenticationChallenge<?>[] challenges() {
		return new AuthenticationChallenge<?>[] { this };
	}

	@Override
	public boolean equals(AuthorizationConstraint constraint) {
		return constraint instanceof HttpBearerChallengeConstraint && realm.equals(((HttpBearerChallengeConstraint) constraint).realm);
	}

	@Override
	public String name() {
		return SCHEME + " " + realm;
	}

	/**
	 * @return the realm parameter, for example {@code realm="api"}
	 */
	@Override
	public String parameters() {
		return "realm=\"" + realm.replace("\"", "\\\"") + "\"";
	}

	@Override
	public String scheme() {
		return SCHEME;
	}

	@Override
	public String toString() {
		return SCHEME + " " + parameters();
	}

	private final String realm;

	private static final String SCHEME = "Bearer";
}
