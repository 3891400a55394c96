package oracle.dbtools.http.auth.external;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

/**
 * The principals of the session the container (the application server the program runs in) has
 * authenticated a request in.
 */
public interface ExternalContainerSession {

	/**
	 * @param request the request
	 * @return the user and group principals of the request's container session, none if it has
	 *         none
	 */
	Iterable<Principal> containerPrincipal(HttpServletRequest request);
}
