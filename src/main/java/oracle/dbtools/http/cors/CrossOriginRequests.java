/*
 * Decides whether a request is cross-origin or a preflight, and whether its Origin satisfies a
 * resource's sharing constraints. The dispatch hook and both CORS filters use it. A request counts
 * as cross-origin when it carries an Origin header that differs from the origin derived from the
 * request's own URI.
 */
package oracle.dbtools.http.cors;

import jakarta.inject.Inject;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

@Provides
public class CrossOriginRequests {
	
	private static final String NULL_ORIGIN = "null";
	
	@Inject
	CrossOriginRequests() {}
	
	public void validateRequest(
		CrossOriginSharingConstraints constraints,
		HttpServletRequest request
		) 
		throws CORSAccessForbiddenException 
	{
		boolean isCrossOriginRequest = isCrossOriginRequest(request);
		String origin = request.getHeader("Origin");
		// Same-origin requests always pass, whatever the policy.
		if( isCrossOriginRequest
		&& (	CrossOriginSharingPolicy.DENY == constraints.policy()
			|| !isAllowedOrigin(origin, constraints.allowedOrigins()) )
		) {
			throw new CORSAccessForbiddenException();
		}	
	}
	
	boolean isAllowedOrigin(
		String origin,
		Iterable<String> allowedOrigins
		) 
	{
		origin = origin.toLowerCase().trim();
		Set<String> origins = new LinkedHashSet<>();
		for(String allowed : allowedOrigins ) {
			allowed = allowed.toLowerCase().trim();
			origins.add(allowed);
		}
		if( origins.isEmpty() ) return !NULL_ORIGIN.equalsIgnoreCase(origin);
		return origins.contains(origin);
	}

	boolean isCrossOriginRequest(HttpServletRequest request) {
		String origin = request.getHeader("Origin");
		// This comparison is exact and case-sensitive, unlike the one in isAllowedOrigin.
		if( origin != null && !requestOrigin(request).equals(origin) ) {
			return true;
		}
		return false;
	}
	
	/**
	 * An OPTIONS request from the same origin, or one without Access-Control-Request-Method, is
	 * not treated as a preflight.
	 */
	boolean isPreflightRequest(HttpServletRequest request) {
		boolean isCorsRequest = isCrossOriginRequest(request);
		boolean isOptions = HttpMethod.OPTIONS.equals(request.getMethod());
		boolean hasRequestMethod = null != request.getHeader("Access-Control-Request-Method");
		return isCorsRequest && isOptions && hasRequestMethod;
	}
	
	static String requestOrigin(HttpServletRequest request) {
		String requestOrigin = UriRequest.uriRequest(request).getOrigin();
		return requestOrigin;
	}
}
