package oracle.dbtools.http.auth;

import java.security.Principal;

import oracle.dbtools.auth.privileges.PrivilegeConstraint;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * A {@link PrivilegeConstraint} that protects a path pattern, and can be kept for the pattern.
 */
public class CacheablePrivilegeConstraint implements CacheableAuthorizationConstraint, PrivilegeConstraint {

	/**
	 * @param pattern   the path pattern
	 * @param privilege the constraint of the privilege that protects it
	 */
	public CacheablePrivilegeConstraint(RoutePattern pattern, PrivilegeConstraint privilege) {
		this.pattern = pattern;
		this.privilege = privilege;
	}

	@Override
	public boolean authorized(Principal principal) {
		// Equality ignores the pattern: two wrappers of the same privilege for different patterns
		// are equal.
		return privilege.authorized(principal);
	}

	@Override
	public AuthenticationChallenge<?>[] challenges() {
		return privilege.challenges();
	}

	@Override
	public boolean equals(AuthorizationConstraint constraint) {
		// Unwraps the other side, so two wrappers are compared by their privileges alone.
		if (constraint instanceof CacheablePrivilegeConstraint) {
			return privilege.equals(((CacheablePrivilegeConstraint) constraint).privilege);
		}
		// A bare constraint is compared with the wrapped privilege, so a wrapper can match the
		// constraint it wraps.
		return privilege.equals(constraint);
	}

	@Override
	public String name() {
		return privilege.name();
	}

	@Override
	public RoutePattern pattern() {
		return pattern;
	}

	@Override
	public Iterable<String> roles() {
		return privilege.roles();
	}

	@Override
	public String toString() {
		// For example, the privilege's text followed by a space and the pattern's text.
		return privilege + " " + pattern;
	}

	private final RoutePattern pattern;
	private final PrivilegeConstraint privilege;
}
