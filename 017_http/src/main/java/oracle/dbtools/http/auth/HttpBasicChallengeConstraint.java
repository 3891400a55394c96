package oracle.dbtools.http.auth;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.security.Principal;
import java.util.Objects;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Requires an authenticated user, and challenges a client that has none to authenticate with
 * Basic credentials in a realm: {@code WWW-Authenticate: Basic realm="..."}.
 */
@Provides(HttpBasicChallengeConstraint.class)
public class HttpBasicChallengeConstraint implements AuthorizationConstraint, AuthenticationChallenge<String> {

	/**
	 * @param realm the realm, as {@code security.basic.realm} names it
	 */
	@Inject
	public HttpBasicChallengeConstraint(@Named("security.basic.realm") String realm) {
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
		return constraint instanceof HttpBasicChallengeConstraint && realm.equals(((HttpBasicChallengeConstraint) constraint).realm);
	}

	@Override
	public String name() {
		return SCHEME + " " + realm;
	}

	/**
	 * @return the realm parameter, for example {@code realm="Sign in"}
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

	private static final String SCHEME = "Basic";
}
