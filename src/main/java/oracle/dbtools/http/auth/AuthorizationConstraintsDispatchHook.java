/*
 * Before a servlet is dispatched, this hook works out which authorization constraint applies and
 * attaches it to the request through the shared RequestAuthorization. It returns the request that
 * addConstraint produces. A servlet can choose its own constraint per request; otherwise the
 * default constraint for the request is used. Its priority value is one above
 * AuthorizationDispatchHook's, the hook that calls authorize on the same RequestAuthorization.
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

@Provides
@Priority(2147483639 /* Integer.MAX_VALUE - 8 */) 
public class AuthorizationConstraintsDispatchHook extends DispatchHookBase implements DispatchHook {
	
	private final RequestAuthorization auth;
	
	@Inject
	AuthorizationConstraintsDispatchHook(
			RequestAuthorization auth) {
		super();
		this.auth = auth;
	}
	
	@SuppressWarnings("resource")
	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws ServletResponseException, IOException {
		AuthorizationConstraint constraint = getConstraint(servlet, request);
		return auth.addConstraint(request, constraint);
	}
	
	@SuppressWarnings("null")
	private AuthorizationConstraint getConstraint(Servlet servlet, HttpServletRequest request) {
		AuthorizationConstraint constraint = null;
		if (servlet instanceof HasDynamicAuthorization) {
			try {
				constraint = ((HasDynamicAuthorization)servlet).getConstraint(request);
			} catch (ServletException | IOException e) {
				throw adapt(e);
			}
		}
		// The sentinel is matched by identity, so a servlet must return that exact instance, or
		// null, to get the default constraint from auth.authorizationConstraint.
		if ((constraint == null) || (HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS == constraint)) {
			constraint = auth.authorizationConstraint(request);
		}
		return constraint;
	}
}
