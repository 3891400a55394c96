package oracle.dbtools.http.auth;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Knows the {@link AuthorizationConstraint} that protects some requests.
 */
public interface HasAuthorization {

	/**
	 * @param request the request
	 * @return the constraint that protects the request, null if this knows none
	 */
	AuthorizationConstraint authorizationConstraint(HttpServletRequest request);
}
