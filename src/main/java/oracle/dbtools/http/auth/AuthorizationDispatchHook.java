/*
 * Before a servlet is dispatched, this hook hands the request and response to
 * RequestAuthorization.authorize and returns the request it yields. Its priority value is one
 * below AuthorizationConstraintsDispatchHook's; that hook attaches a constraint through the same
 * RequestAuthorization.
 */
package oracle.dbtools.http.auth;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides
@Priority(2147483638 /* Integer.MAX_VALUE - 9 */) 
public class AuthorizationDispatchHook extends DispatchHookBase implements DispatchHook {
	
	private final RequestAuthorization auth;
	
	@Inject
	AuthorizationDispatchHook(
			RequestAuthorization auth) {
		super();
		this.auth = auth;
	}
	
	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws ServletResponseException, IOException {
		return auth.authorize(request, response);
	}
}
