/*
 * A dispatch hook that, before a servlet runs, asks RemoteValidationProvider for an authorization
 * constraint for the request. When one is returned, the request handed on is the one
 * RequestAuthorization.addConstraint produces. When none is returned, the original request
 * continues unchanged.
 */
package oracle.dbtools.http.remote.validate;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.auth.RequestAuthorization;
import oracle.dbtools.http.dispatch.hooks.DispatchHook;
import oracle.dbtools.http.dispatch.hooks.DispatchHookBase;
import oracle.dbtools.http.errors.ServletResponseException;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;

@Provides
@Priority(Integer.MAX_VALUE - 7)
public class RemoteAuthorizationConstraintsDispatchHook extends DispatchHookBase implements DispatchHook{

	@Inject
	RemoteAuthorizationConstraintsDispatchHook(RequestAuthorization auth, RemoteValidationProvider remoteValidationProvider){
		this.auth = auth;
		this.remoteValidationProvider = remoteValidationProvider;
	}

	@Override
	public HttpServletRequest before(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
			throws ServletResponseException, IOException {
		
		AuthorizationConstraint constraint = getConstraint(servlet, request);
		// Null means the provider has no remote validation to apply, for example when no validate
		// link is configured.
		if ( constraint == null ) {
		    return request;
		}
		return auth.addConstraint(request, constraint);
	}

	/**
	 * The servlet argument is ignored; the constraint depends only on the request.
	 */
	private AuthorizationConstraint getConstraint(Servlet servlet, HttpServletRequest request) {
        return remoteValidationProvider.authorizationConstraint(request);
    }

    private final RemoteValidationProvider remoteValidationProvider;
    private final RequestAuthorization auth;

}
