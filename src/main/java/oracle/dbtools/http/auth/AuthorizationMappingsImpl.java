/*
 * Each (pattern, constraint) pair is kept in two structures built side by side: a route pattern
 * set that matches requests, and a multimap from each constraint to its patterns, which lists and
 * copies the mappings. The builder fills both in each call to add, and build freezes them into an
 * instance that holds only the results. Lookups go to the pattern set, and listing goes to the
 * multimap.
 */
package oracle.dbtools.http.auth;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.http.routes.RoutePatternSet;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.collections.MultiMap;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * {@link AuthorizationMappings} over a set of route patterns. A pattern mapped to several
 * constraints is protected by the one added first.
 */
final class AuthorizationMappingsImpl implements AuthorizationMappings {

	static final class Builder implements AuthorizationMappings.Builder {
		private final ImmutableMultiMap.Builder<AuthorizationConstraint, RoutePattern> constraints;
		private final Log log;
		private final RoutePatternSet.Builder<AuthorizationConstraint> patterns;

		Builder(Log log, RoutePatterns routes) {
			this.log = log;
			// The set accepts more than one constraint for one pattern, since add does not check
			// for repeats.
			this.patterns = routes.patternSet(AuthorizationConstraint.class).allowMultipleTargets(true);
			this.constraints = Immutables.multiMaps().builder();
		}

		@Override
		public Builder add(RoutePattern pattern, AuthorizationConstraint constraint) {
			patterns.add(pattern, constraint);
			// Writing every pair to both structures keeps constraints() listing exactly the pairs
			// the pattern set chooses among.
			constraints.add(constraint, pattern);
			return this;
		}

		@Override
		public Builder add(AuthorizationMappings mappings) {
			for (Map.Entry<AuthorizationConstraint, RoutePattern> mapping : mappings.constraints().entries()) {
				// Entries are keyed by constraint with the pattern as value, so the two are
				// swapped to fit add(pattern, constraint).
				add(mapping.getValue(), mapping.getKey());
			}
			return this;
		}

		@Override
		public AuthorizationMappings build() {
			// Each builder is built once here, and the new instance keeps no link to either
			// builder.
			AuthorizationMappingsImpl mappings = new AuthorizationMappingsImpl(patterns.build(), constraints.build());
			log.finest("Authorization mappings: " + mappings);
			return mappings;
		}
	}

	private AuthorizationMappingsImpl(RoutePatternSet<AuthorizationConstraint> patterns,
			ImmutableMultiMap<AuthorizationConstraint, RoutePattern> constraints) {
		this.patterns = patterns;
		this.constraints = constraints;
	}

	@Override
	public MatchedTarget<AuthorizationConstraint> authorizationConstraint(HttpServletRequest request) {
		return patterns.choose(request);
	}

	@Override
	public MultiMap<AuthorizationConstraint, RoutePattern> constraints() {
		return constraints;
	}

	@Override
	public String toString() {
		return "AuthorizationMappings " + constraints;
	}

	private final ImmutableMultiMap<AuthorizationConstraint, RoutePattern> constraints;
	private final RoutePatternSet<AuthorizationConstraint> patterns;
}
