package oracle.dbtools.http.auth;

import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * An {@link AuthorizationConstraint} that is the same for every request of its path pattern, so
 * it can be kept for the path and not looked up again.
 */
public interface CacheableAuthorizationConstraint extends AuthorizationConstraint {

	/**
	 * @return the path pattern the constraint protects
	 */
	RoutePattern pattern();
}
