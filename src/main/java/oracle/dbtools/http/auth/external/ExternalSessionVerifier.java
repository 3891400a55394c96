package oracle.dbtools.http.auth.external;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.RoleBasedPrincipal;

/**
 * Finds the user of a request that someone outside the program authenticated: the container, or
 * a proxy in front of it.
 */
public interface ExternalSessionVerifier {

	/**
	 * @param request the request
	 * @return the user the request was authenticated as, null if it was not
	 */
	RoleBasedPrincipal externalPrincipal(HttpServletRequest request);
}
