package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Authorizes requests: collects the constraints that protect a request, and checks its principal
 * against them.
 */
public interface RequestAuthorization {

	/**
	 * @param request    the request
	 * @param constraint a constraint that also protects the request, may be null
	 * @return the request protected by the constraint too; it must be authorized again
	 */
	HttpServletRequest addConstraint(HttpServletRequest request, AuthorizationConstraint constraint);

	/**
	 * @param request the request
	 * @return the constraint the resources of the program map to the request, null if none does
	 */
	AuthorizationConstraint authorizationConstraint(HttpServletRequest request);

	/**
	 * @param request  the request
	 * @param response the response
	 * @return the request, marked as authorized
	 * @throws oracle.dbtools.http.errors.UnauthorizedException if the principal does not satisfy a
	 *                                                        constraint of the request
	 */
	HttpServletRequest authorize(HttpServletRequest request, HttpServletResponse response);

	/**
	 * @param request the request
	 * @return whether no constraint protects the request
	 */
	boolean isPublicResource(HttpServletRequest request);
}
