package oracle.dbtools.http.remote.validate;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

/**
 * Knows the constraint a remote validation puts on requests.
 */
public interface HasRemoteAuthorization {

	/**
	 * @param request the request
	 * @return the constraint of the remote validation of the request, null if it has none
	 */
	AuthorizationConstraint authorizationConstraint(HttpServletRequest request);
}
