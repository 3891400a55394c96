/*
 * Maps routes of the database API to the privilege that guards them, building the mappings once
 * when the class is injected. The environment routes of any version need the environment
 * privilege, which only the System Administrator role holds. Every other route under /_/db-api
 * needs the general privilege, which both administrator roles hold. The narrower pattern is added
 * before the broader one that also covers it.
 */
package oracle.dbtools.dbapi;

import jakarta.inject.Inject;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.privileges.PrivilegeConstraintImpl;
import oracle.dbtools.http.auth.AuthorizationConstraints;
import oracle.dbtools.http.auth.AuthorizationMappings;
import oracle.dbtools.http.auth.HasAuthorizationMappings;
import oracle.dbtools.http.routes.MatchedTarget;
import oracle.dbtools.http.routes.RoutePatterns;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * The privileges that guard the database API: {@value #DB_API}, held by the SQL Administrator and
 * System Administrator roles, protects its resources, and {@value #ENVIRONMENT}, held by the System
 * Administrator role, those of the database server's environment.
 */
@Provides
public class DBAPIPrivileges implements HasAuthorizationMappings {

	private final AuthorizationMappings mappings;

	@Inject
	DBAPIPrivileges(AuthorizationConstraints auth, RoutePatterns routes) {
		mappings = auth.mappingsBuilder()
				.add(routes.routePattern("/_/db-api/:version/environment/*"), privilege(ENVIRONMENT, SYSTEM_ADMINISTRATOR))
				.add(routes.routePattern("/_/db-api/*"), privilege(DB_API, "SQL Administrator", SYSTEM_ADMINISTRATOR))
				.build();
	}

	@Override
	public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
		MatchedTarget<AuthorizationConstraint> matched = mappings.authorizationConstraint(request);
		// No matching pattern gives null, so this provider sets no constraint on the request.
		return matched == null ? null : matched.target();
	}

	@Override
	public AuthorizationMappings mappings() {
		return mappings;
	}

	static AuthorizationConstraint privilege(String name, String... roles) {
		// Each constraint gets an empty array of authentication challenges.
		return new PrivilegeConstraintImpl(name, List.of(roles), new AuthenticationChallenge<?>[0]);
	}

	static final String DB_API = "oracle.dbtools.ords.db-api";
	/**
	 * Derived from DB_API, giving oracle.dbtools.ords.db-api.environment.
	 */
	static final String ENVIRONMENT = DB_API + ".environment";
	static final String SYSTEM_ADMINISTRATOR = "System Administrator";
}
