package oracle.dbtools.http.auth;

import java.security.Principal;
import java.util.Objects;

import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Requires an authenticated user, and challenges a client that has none to authenticate with the
 * scheme in a realm: {@code WWW-Authenticate: <scheme> realm="..."}.
 */
public abstract class HttpChallengeConstraint implements AuthorizationConstraint, AuthenticationChallenge<String> {

	protected HttpChallengeConstraint(String scheme, String realm) {
		this.scheme = scheme;
		// The realm is never null, which equals and parameters rely on.
		this.realm = Objects.requireNonNull(realm);
	}

	@Override
	public boolean authorized(Principal principal) {
		// Any authenticated principal satisfies this. Only a null one is challenged.
		return principal != null;
	}

	@Override
	public AuthenticationChallenge<?>[] challenges() {
		return new AuthenticationChallenge<?>[] { this };
	}

	@Override
	public boolean equals(AuthorizationConstraint constraint) {
		// Equal only for the exact same class and realm, so Basic and Bearer with one realm
		// differ.
		return constraint != null && constraint.getClass() == getClass() && realm.equals(((HttpChallengeConstraint) constraint).realm);
	}

	@Override
	public String name() {
		return scheme + " " + realm;
	}

	/**
	 * @return the realm parameter, for example {@code realm="Sign in"}
	 */
	@Override
	public String parameters() {
		// Double quotes in the realm are escaped. For example, Sign "in" becomes realm="Sign
		// \"in\"".
		return "realm=\"" + realm.replace("\"", "\\\"") + "\"";
	}

	@Override
	public String scheme() {
		return scheme;
	}

	@Override
	public String toString() {
		return scheme + " " + parameters();
	}

	private final String scheme;

	private final String realm;
}
