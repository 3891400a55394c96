/*
 * Adds CORS headers to the responses of cross-origin requests that are not preflights, when the
 * headers about to be committed carry an ALLOW access decision. The work happens when headers are
 * committed, and the filter pass only forwards the request. The origin is echoed with credentials
 * allowed, Vary: Origin is added, and every header name that is not marked internal is listed as
 * exposed.
 */
package oracle.dbtools.http.cors;

import jakarta.inject.Inject;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.entities.EntityHeaders;
import oracle.dbtools.http.filters.HttpResponseFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Priority(
	ring = 0,
	value = Integer.MAX_VALUE-4
	)
@Provides(Filter.class)
public class CORSResponseFilter extends HttpResponseFilter {
	
	private final CrossOriginRequests cors;

	@Inject
	CORSResponseFilter(
		CrossOriginRequests cors
		)
	{
		this.cors = cors;
	}
	
	/**
	 * Names are read from a snapshot built from the builder and placed into a TreeSet, so the list
	 * is sorted and free of duplicates. Internal names are then removed through the iterator.
	 */
	public Set<String> exposedHeaders(EntityHeaders.Builder headers) {
		Set<String> exposed = new TreeSet<>(headers.build().headerNames());
		Iterator<String> items = exposed.iterator();
		while( items.hasNext() ) {
			String name = items.next();
			if( InternalHeaders.isInternalHeader(name) ) {
				items.remove();
			}
		}
		return exposed;
	}
	
	@Override
	public EntityHeaders onCommitHeaders(
		HttpServletRequest request,
		EntityHeaders headers
		) 
	{
		EntityHeaders committed = headers;
		// The access decision is read from the headers themselves, not from the request.
		CORSAccessDecision accessDecision = CORSAccessDecision.valueOf(headers);
		if( cors.isCrossOriginRequest(request)
		&&	CORSAccessDecision.ALLOW == accessDecision
		&& !cors.isPreflightRequest(request)
		) {
			EntityHeaders.Builder modified = headers.modify();
			String origin = request.getHeader("Origin");
			modified.set("Access-Control-Allow-Origin", origin);
			modified.set("Access-Control-Allow-Credentials", "true");
			// The body varies with Origin because Allow-Origin echoes it per request, so caches
			// must key on it.
			modified.add(HttpHeader.VARY,"Origin");

			// Called after the headers above are set, so their names appear in the exposed list
			// too.
			Set<String> exposedHeaders = exposedHeaders(modified);
			modified.add("Access-Control-Expose-Headers", Iterables.join(exposedHeaders,", "));
			committed = modified.build();
		}
		return committed;
	}
	
	@Override
	protected void doFilter(
		HttpServletRequest request,
		HttpServletResponse response,
		FilterChain chain
		) 
		throws IOException, ServletException 
	{
		chain.doFilter(request, response);
	}
}
