/*
 * Decides whether an HTTP request may proceed by checking injected global constraints and any
 * constraints stored on the request itself as a list attribute. Callers attach constraints with
 * addConstraint and then call authorize. On success, authorize returns a copy of the request
 * carrying an authorized flag attribute, so later calls on that copy skip the checks. When a
 * constraint rejects the principal, authorize turns the failure into an UnauthorizedException. Its
 * challenges depend on whether the request is a PL/SQL request or carries a Bearer Authorization
 * header. authorizationConstraint asks the injected providers in turn for the constraint that
 * applies to a request.
 */
package oracle.dbtools.http.auth;

import com.google.common.collect.Iterables;

import jakarta.inject.Inject;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.auth.principal.PartyPrincipal;
import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.plsql.PLSQLRequests;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.HttpServletRequestPrincipal;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.security.AuthenticationChallenge;
import oracle.dbtools.plugin.api.security.AuthorizationConstraint;
import oracle.dbtools.plugin.api.security.NotAuthorizedException;
import oracle.dbtools.plugin.api.servlet.HasDynamicAuthorization;

/**
 * Request authorization provider.
 */
@Provides
public class RequestAuthorizationProvider implements RequestAuthorization {
    
    /**
     * Mapping providers are concatenated ahead of the plain providers, so authorizationConstraint
     * consults every mapping provider before any other; the combined view is read-only.
     */
    @Inject
    RequestAuthorizationProvider(Log log,
        HttpRequests requests, 
        Iterable<HasAuthorization> hasAuthorizations, 
        Iterable<HasAuthorizationMappings> hasAuthorizationMappings, 
        Iterable<AuthorizationConstraint> constraints) {
        this.log = log;        
        this.requests = requests;
        this.hasAuthorizations = Iterables.unmodifiableIterable(Iterables.concat(hasAuthorizationMappings, hasAuthorizations));
        this.constraints = constraints;
    }

    @Override
    public HttpServletRequest addConstraint(final HttpServletRequest request, final AuthorizationConstraint constraint) {
        // The default marker is compared by identity, so only that exact instance short-circuits.
        if (null == constraint || constraint == HasDynamicAuthorization.USE_DEFAULT_CONSTRAINTS) {
            // Exit early if a null authorization constraint is specified, or
            // a use default constraints specifier is provided.
            return request;
        } else {
            // The change is made on a modified copy. An existing list attribute is extended rather
            // than replaced, so constraints accumulate: adding A and then B leaves [A, B].
            HttpServletRequestBuilder modified = requests.modify(request);
            ImmutableList<AuthorizationConstraint> constraints = constraints(request);
            if (null == constraints) {
                constraints = Immutables.lists().empty();
            }
            modified.addAttribute(AUTHORIZATION_CONSTRAINTS_ATTR, constraints.modify()
                    .add(constraint).build());
            modified.removeAttribute(AUTHORIZED_FLAG_ATTR); // Need to re-authorize request with addConstraints, force modified request authorization status to be reset
            return modified.build();
        }
    }

    @Override
    public AuthorizationConstraint authorizationConstraint(HttpServletRequest request) {
        // Returns the first non-null constraint in provider order, or null when no provider
        // supplies one, including when there are no providers.
        AuthorizationConstraint constraint = null;
        for (HasAuthorization hasAuthorization : hasAuthorizations) {
            constraint = hasAuthorization.authorizationConstraint(request);
            if (null != constraint) {
                break;
            }
        }
        return constraint;
    }

    @Override
    public HttpServletRequest authorize(HttpServletRequest request, HttpServletResponse response) {
        // A request already marked by markAuthorized is returned unchanged without re-checking.
        if (authorized(request)) {
            return request;
        }
        // Declared outside the try so the catch block can pass on the failing constraint's
        // challenges.
        AuthenticationChallenge[] challenges = null;
        Iterable<AuthorizationConstraint> constraints = constraints(request);
        // A request with no constraint list, or an empty one, is treated as public and returned
        // unchanged; the global constraints are not evaluated in that case.
        if (isPublicResource(constraints)) {
            return unprotected(request, response);
        }
        try {
            // Holds the first constraint that rejects the principal, checking global constraints
            // before request ones, or null when all of them accept.
            AuthorizationConstraint failedConstraint = authorized(constraints, request);
            if (null != failedConstraint) {
                Principal p = request.getUserPrincipal();
                if (p == null) {
                    log.fine("No user authenticated, public access to: " + failedConstraint.name()
                            + " is not permitted");
                } else {
                    log.fine(p.getName() + " is not authorized to access: " + failedConstraint.name());
                    log.fine(p.getName() + " does not have any of the required roles or scope: "
                            + failedConstraint);
                }
                // A failed remote-validation constraint raises its own exception type instead of a
                // NotAuthorizedException.
                if (failedConstraint instanceof RemoteValidationAuthorizationConstraint) {
                    throw new RemoteValidationAuthorizationException();
                }
                challenges = failedConstraint.challenges();
                // Thrown to reach the catch block below, which converts it into an
                // UnauthorizedException.
                throw new NotAuthorizedException(failedConstraint.name());
            }
            Principal p = request.getUserPrincipal();
            if (p != null) {
                log.fine(request.getUserPrincipal().getName() + " is authorized to access: "
                        + constraints);
            } else {
                log.fine("No user authenticated, public access to: " + constraints);
            }
            // Success returns a modified copy, so the caller must continue with the returned
            // request for the flag to be seen on later calls.
            return markAuthorized(request);
        } catch (NotAuthorizedException e) {
            AuthenticationChallenge[] wwwChallenges = null;
            // PL/SQL requests get the failing constraint's own challenges. Other requests get a
            // Bearer challenge only when the client attempted Bearer authentication, and an empty
            // array otherwise.
            if (PLSQLRequests.matches(request)) {
                wwwChallenges = challenges;
            } else {
                // check to see if this is an attempt to authenticate via a Bearer token
                wwwChallenges = getBearerChallenge(request);
            }
            throw new UnauthorizedException(e, wwwChallenges);
        }
    }
    
    private AuthenticationChallenge[] getBearerChallenge(HttpServletRequest request){
        // check to see if this is an attempt to authenticate via a Bearer token
        String authHeaderValue = request.getHeader(HttpHeader.AUTHORIZATION.name());
        // The prefix test is case-sensitive: "Bearer abc" counts as an attempt, "bearer abc" does
        // not. A null or empty header yields an empty challenge array.
        boolean bearerAuthenticationAttempted = !NullOrEmpty.nullOrEmpty(authHeaderValue) && authHeaderValue.startsWith("Bearer");
        AuthenticationChallenge[] challenges = new AuthenticationChallenge[]{};
        if(bearerAuthenticationAttempted){
            challenges = new HttpBearerChallengeConstraint("Oracle REST Data Services").challenges();
        }
        return challenges;
    }

    @Override
    public boolean isPublicResource(HttpServletRequest request) {
        Iterable<AuthorizationConstraint> constraints = constraints(request);
        return isPublicResource(constraints);
    }

    private boolean authorized(HttpServletRequest request) {
        Boolean authorized = (Boolean) request.getAttribute(AUTHORIZED_FLAG_ATTR);
        // The check compares references. markAuthorized stores Boolean.TRUE itself, so it matches,
        // and an absent attribute gives null, which is false.
        return Boolean.TRUE == authorized;
    }

    private AuthorizationConstraint authorized(Iterable<AuthorizationConstraint> requestConstraints,
            HttpServletRequest request) {
        PartyPrincipal principal = HttpServletRequestPrincipal.principal(request);
        // check the global constraints first
        for (AuthorizationConstraint constraint : constraints) {
            if (!constraint.authorized(principal)) {
                return constraint;
            }
        }
        // check the remainder
        for (AuthorizationConstraint constraint : requestConstraints) {
            if (!constraint.authorized(principal)) {
                return constraint;
            }
        }
        return null;
    }

    private ImmutableList<AuthorizationConstraint> constraints(HttpServletRequest request) {
    	// Null when no constraint has been added to the request.
    	@SuppressWarnings("unchecked")
        ImmutableList<AuthorizationConstraint> constraints = (ImmutableList<AuthorizationConstraint>) request
                .getAttribute(AUTHORIZATION_CONSTRAINTS_ATTR);
        return constraints;
    }

    private boolean isPublicResource(Iterable<AuthorizationConstraint> constraints) {
        return NullOrEmpty.nullOrEmpty(constraints);
    }

    private HttpServletRequest markAuthorized(final HttpServletRequest request) {
        HttpServletRequest authorized = requests.modify(request)
                .addAttribute(AUTHORIZED_FLAG_ATTR, Boolean.TRUE).build();
        return authorized;
    }

    private HttpServletRequest unprotected(HttpServletRequest request, HttpServletResponse response) {
        return request;
    }

    private final Log log;
    private final HttpRequests requests;
    private final Iterable<HasAuthorization> hasAuthorizations;
    private final Iterable<AuthorizationConstraint> constraints;
    /**
     * Both attribute keys are class names, which keeps them distinct from each other.
     */
    private static final String AUTHORIZATION_CONSTRAINTS_ATTR = AuthorizationConstraint.class.getName();
    private static final String AUTHORIZED_FLAG_ATTR = RequestAuthorizationProvider.class.getName();
    
}
