/*
 * Builds in its constructor one mapping, from the instance API's route pattern to the system
 * administrator privilege, and judges each request against it. A request outside that pattern gets
 * no constraint from here. A request inside it gets the privilege constraint, or the token's
 * constraint when it carries the configured header.
 */
package oracle.dbtools.instanceapi;

import static oracle.dbtools.instanceapi.InstanceAPIConstants.HEADER_NAME;

import jakarta.inject.Inject;
import jakarta.inject.Named;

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
 * The privilege that guards the instance API, {@value #SYS_ADMIN_PRIVILEGE}, held by the System
 * Administrator role. A request that carries the header of the instance token is judged by the
 * token instead ({@link InstanceTokenAuthorizationConstraint}).
 */
@Provides
public class InstanceAPIPrivileges implements HasAuthorizationMappings {

  private final String headerName;
  private final AuthorizationMappings mappings;
  private final InstanceTokenAuthorizationConstraint token;

  @Inject
  InstanceAPIPrivileges(AuthorizationConstraints auth, RoutePatterns routes, InstanceTokenAuthorizationConstraint token,
      @Named(HEADER_NAME) String headerName) {
    this.token = token;
    this.headerName = headerName;
    // The empty challenge array gives the constraint no authentication challenges of its own.
    mappings = auth.mappingsBuilder().add(routes.routePattern("/_/instance-api/*"),
        new PrivilegeConstraintImpl(SYS_ADMIN_PRIVILEGE, List.of("System Administrator"), new AuthenticationChallenge<?>[0])).build();
  }

  @Override
  public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
    MatchedTarget<AuthorizationConstraint> matched = mappings.authorizationConstraint(request);
    // Null means this provider places no constraint on the request.
    if (matched == null) {
      return null;
    }
    // Only the header's presence is tested, so any value, even an empty one, hands the request to
    // the token constraint in place of the privilege.
    return request.getHeader(headerName) == null ? matched.target() : token.request(request);
  }

  @Override
  public AuthorizationMappings mappings() {
    return mappings;
  }

  static final String SYS_ADMIN_PRIVILEGE = "oracle.dbtools.ords.instanceapi.SysAdminPriv";
}
