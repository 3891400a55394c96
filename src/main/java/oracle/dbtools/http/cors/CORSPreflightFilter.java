/*
 * Answers CORS preflight requests directly and never passes them down the chain, while other
 * requests continue unchanged. For a preflight, it dispatches a copy of the request with the
 * method named in Access-Control-Request-Method. It then reads the chosen resource's sharing
 * policy and allowed origins. The Access-Control-Allow-* headers are written only when that policy
 * and the request's Origin both permit it. The cache lifetime comes from the security.cors.maxAge
 * setting and defaults to 3600 seconds.
 */
package oracle.dbtools.http.cors;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.dispatch.ChosenDispatcher;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.http.entrypoint.Dispatcher;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.plugin.api.conf.Configuration;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;

@Priority(
	ring = 3,
	value = Integer.MAX_VALUE
	)
@Provides(Filter.class)
public class CORSPreflightFilter extends HttpFilter {
	
	private final CrossOriginRequests cors;
	/**
	 * A value of zero or less suppresses the Access-Control-Max-Age header.
	 */
	private final int maxAge;
	private final HttpRequests requests;
		
	@Inject
	CORSPreflightFilter(
		HttpRequests request,
		CrossOriginRequests cors,
		Configuration conf
		)
	{
		this.requests = request;
		this.cors = cors;
		this.maxAge = PrimitiveTypes.valueOf(conf.get(CORS_MAX_AGE, "3600"), Integer.class);
	}
	
	@Override
	protected void doFilter(
		HttpServletRequest request,
		HttpServletResponse response,
		FilterChain chain
		) 
		throws IOException, ServletException
	{
		boolean isPreflightRequest = cors.isPreflightRequest(request);
		// Because preflights stop here, the target resource never sees the OPTIONS request itself.
		if( isPreflightRequest ) {
			doPreflightRequest(request, response);
		} else {
			chain.doFilter(request, response);
		}
	}

	private void doPreflightRequest(HttpServletRequest request,HttpServletResponse response) {

		Services requestScope = requestScope(request);
		
		boolean corsEnabled = true;
		boolean methodAllowed = true;
		Set<String> allowedOrigins = new LinkedHashSet<>();

		// The request method for a preflighted request indicates the method or "policy"
		// the client wishes to use.  The request may be accepted or rejected based
		// on the CORS configuration that applies to that HTTP method.
		String requestMethod = request.getHeader("Access-Control-Request-Method");
		// requestMethod is non-null here, because isPreflightRequest requires this header to be
		// present.
		HttpServletRequest corsRequest = requests.modify(request).method(requestMethod).build();

		try {
			
			Dispatcher dispatcher = requestScope.acquire(Dispatcher.class);
			ChosenDispatcher<ServletRequest> chosen = dispatcher.choose(corsRequest);
			DispatchScore score = chosen.score();
			
			// A score without constraints, or a DENY policy, leaves corsEnabled false, so the
			// response carries no CORS headers and the browser will refuse the real request.
			if( score instanceof CrossOriginSharingConstraints ) {
				CrossOriginSharingConstraints constraints = (CrossOriginSharingConstraints)score;
				CrossOriginSharingPolicy policy = constraints.policy();
				if( CrossOriginSharingPolicy.DENY == policy ) {
					corsEnabled = false;
				} else {
					Iterables.add(allowedOrigins, constraints.allowedOrigins());
				}
			} else {
				corsEnabled = false;
			}
		} catch(MethodNotAllowedException e) {
			methodAllowed = false;
		}
		
		if( corsEnabled ) {
			String origin = request.getHeader("Origin");
			// Origin is non-null here, because a preflight must be cross-origin, and that requires
			// the header.
			boolean originAllowed = cors.isAllowedOrigin(origin, allowedOrigins);
			if( originAllowed ) {
				// The exact origin is echoed rather than a wildcard, which CORS requires when
				// Access-Control-Allow-Credentials is true.
				response.setHeader("Access-Control-Allow-Origin",origin);
				response.setHeader("Access-Control-Allow-Credentials","true");
				if( maxAge > 0 ) {
					response.setHeader("Access-Control-Max-Age",Integer.toString(maxAge));
				}
				if( methodAllowed ) {
					// Only the requested method is echoed, not every method the resource supports.
					response.setHeader("Access-Control-Allow-Methods", requestMethod);
					// Each header value is copied as sent, so "Content-Type, X-Foo" stays one
					// entry. Empty values and exact duplicates are dropped before the values are
					// rejoined with ", ".
					Enumeration<String> requestHeaders = request.getHeaders("Access-Control-Request-Headers");
					Set<String> allowedHeaders = new LinkedHashSet<String>();
					while(requestHeaders != null && requestHeaders.hasMoreElements()) {
						String header = requestHeaders.nextElement();
						if( !NullOrEmpty.nullOrEmpty(header) ) allowedHeaders.add(header);
					}
					if( allowedHeaders.size() > 0 ) {
						response.setHeader("Access-Control-Allow-Headers", Iterables.join(allowedHeaders, ", "));
					}
				}
			}
		}
	}
	
	private static final String CORS_MAX_AGE = "security.cors.maxAge";
}
