package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The {@link AuthorizationConstraint}s that protect path patterns. A request is protected by the
 * constraint of the most specific pattern its path matches.
 */
public interface AuthorizationMappings {

	/**
	 * Collects pattern and constraint pairs; the same pattern may be added with several
	 * constraints.
	 */
	interface Builder {

		/**
		 * @param pattern    the path pattern
		 * @param constraint the constraint that protects it
		 * @return this builder
		 */
		Builder add(RoutePattern pattern, AuthorizationConstraint constraint);

		/**
		 * @param mappings mappings whose patterns and constraints are added
		 * @return this builder
		 */
		Builder add(AuthorizationMappings mappings);

		/**
		 * Makes mappings from every pair added so far.
		 */
		AuthorizationMappings build();
	}

	/**
	 * @param request the request
	 * @return the constraint of the most specific pattern the request's path matches, null if it
	 *         matches none
	 */
	MatchedTarget<AuthorizationConstraint> authorizationConstraint(HttpServletRequest request);

	/**
	 * @return each constraint with the patterns it protects
	 */
	MultiMap<AuthorizationConstraint, RoutePattern> constraints();
}
