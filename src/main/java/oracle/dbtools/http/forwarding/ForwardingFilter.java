/*
 * Runs the chain once and, if the handler set the internal forward header, throws that response
 * away and runs the chain again as a GET for the forward target. The first pass's status is kept.
 * Location is rewritten to the target only when the first pass set one or returned 201, and
 * Content-Location always points at the target. The second pass writes through ForwardedResponse,
 * which blocks changes to those headers, to the status and to the internal status-code header, and
 * ignores error and redirect calls, so the GET only supplies the body and its other headers.
 * Forwarding needs a response that implements ServletResponseState and is still uncommitted.
 */
package oracle.dbtools.http.forwarding;

import jakarta.inject.Inject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMethod;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.http.servlet.HttpRequests;
import oracle.dbtools.http.servlet.HttpServletRequestBuilder;
import oracle.dbtools.http.servlet.ServletResponseListener;
import oracle.dbtools.http.servlet.ServletResponseState;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

@Priority(ring = 3, value = 2147483646)
@Provides(Filter.class)
public class ForwardingFilter extends HttpFilter {

	@Inject
	ForwardingFilter(final Log log, final HttpRequests requests) {
		// PERF: FIXME: Verify that inject really injects the above stuff, and does not
		// wrap stuff like proxies, streams, ...?!
		this.log = log;
		this.requests = requests;
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		// first pass
		chain.doFilter(request, response);
		// inspect response for several headers
		if (response instanceof ServletResponseState) {
			final ServletResponseState responseState = (ServletResponseState) response;
			// The header is read only after the first pass has finished, for example as written by
			// ForwardedRequestsProvider.get.
			String forwarded = InternalHeaders.FORWARD.get(response);
			if (forwarded != null) {
				// A committed response cannot be reset, so a forward requested that late can only
				// end as a 500.
				if (response.isCommitted()) {
					log.severe("Attempt to forward to: " + forwarded
							+ " failed because the servlet response was already committed");
					throw new InternalServerException();
				}
				// preserve response parameters for the second pass
				int status = responseState.getStatus();
				// PERF: FIXME: Optimization: Create this only when forward, and re-use the
				// created one in the first pass
				UriRequest uri = UriRequest.uriRequest(request);
				// The forward header may be relative. It is resolved against the request and
				// checked for containment here as well, so a target that bypassed
				// ForwardedRequestsProvider is still confined to the context path.
				String absUri = uri.resolveLocation(forwarded);
				// ensure forwarded requests lie within the context path
				if (!URIs.within(uri.getContextPathURI(), URIs.create(absUri))) {
					// The log message rebuilds the original path with its query string, for
					// example /ctx/a?x=1, to identify which handler tried to escape.
					StringBuilder badServletPath = new StringBuilder();
					badServletPath.append(uri.getURI().getRawPath());
					String queryString = uri.getQueryString();
					if (queryString != null) {
						badServletPath.append("?");
						badServletPath.append(queryString);
					}
					log.severe("Handler for: " + request.getMethod() + " " + badServletPath.toString()
							+ " attempted to forward request to: " + absUri
							+ " which is not permitted because it lies outside the context path of: " 
							+ uri.getContextPathURI().toASCIIString());
					throw new InternalServerException();
				}
				// The new GET drops If-Match and If-None-Match, so conditions written for the
				// original write request are not checked again against the read.
				String relativePath = URIs.relativeTo(uri.getContextPathURI().toASCIIString(), absUri);

				// /ctx/key, /ctx/scott/employees/10 ==> /scott/employees/10
				// reset input for new GET requests
				// PERF: FIXME: potential security issue!!!
				HttpServletRequest getRequest = requests.modify(request)
					.method(HttpMethod.GET.method())
					.path("/" + relativePath)
					.removeHeaders(
						HttpHeader.IF_MATCH.text(),
						HttpHeader.IF_NONE_MATCH.text()
					)
					.build();

				// PERF: FIXME: ugly hack for now, to fake preconditions that failed to match
				// the actual state
				String ifMatchValue = getRequest.getHeader(HttpHeader.IF_MATCH.text());
				// The request is rebuilt only when a header still holds a concrete tag. In that
				// case a "*" value is added, which the entity-tag code treats as no condition. A
				// missing header or an existing "*" leaves getRequest as built above.
				String ifNoneMatchValue = getRequest.getHeader(HttpHeader.IF_NONE_MATCH.text());
				boolean hasIfMatch = ifMatchValue != null && !"*".equals(ifMatchValue); 
				boolean hasIfNoneMatch = ifNoneMatchValue != null && !"*".equals(ifNoneMatchValue); 
				if (hasIfMatch || hasIfNoneMatch) {
					HttpServletRequestBuilder requestBuilder = requests.modify(getRequest);
					if (hasIfMatch) {
						requestBuilder.addHeader(HttpHeader.IF_MATCH.text(), "*");
					}
					if (hasIfNoneMatch) {
						requestBuilder.addHeader(HttpHeader.IF_NONE_MATCH.text(), "*");
					}
					getRequest = requestBuilder.build();
				}
				final HttpServletRequest forwardedRequest = getRequest;

				// reset response for new GET
				response.reset();
				// failed requests should not return an eTag
				// forwarding should update Content-Location
				String existingLocation = responseState.getHeader(HttpHeader.LOCATION.text());
				// The status was captured before reset cleared it. A 201 or an existing Location
				// gets Location set to the target, while for example a plain 200 without Location
				// gets only Content-Location.
				if (existingLocation != null || 201 == status) {
					response.setHeader(HttpHeader.LOCATION.text(), absUri);
				}
				response.setHeader(HttpHeader.CONTENT_LOCATION.text(), absUri);
				// Mute setting of location headers that may be set by GET servolet during one of the following iterations
				response.setStatus(status);
				// The wrapper is created after the status and headers are set, so nothing the
				// second pass does can overwrite them.
				ForwardedResponse forwardedResponse = new ForwardedResponse(
					response,  
					HttpHeader.LOCATION, 
					HttpHeader.CONTENT_LOCATION, 
					InternalHeaders.STATUS_CODE
				);
				// second pass
				chain.doFilter(forwardedRequest, forwardedResponse);
			}
		} else {
			// Responses without ServletResponseState get a single pass, and any forward header is
			// left unacted on.
			log.fine("Could not introspect ressponse for forwarding state, response type; " + response.getClass().getName());
		}
	}

	/**
	 * Header names are lowercased into a TreeSet, so blocking is case-insensitive. The date and
	 * int setters turn their values into strings and route them through setHeader and addHeader,
	 * so the block applies to them too. Listener and body queries go to the wrapped state.
	 */
	private static class ForwardedResponse extends HttpServletResponseWrapper implements ServletResponseState {

		private final Set<String> immutableHeaders;
		private ServletResponseState state;
		
		/**
		 * Requires a ServletResponseState target; the filter builds this only inside its
		 * instanceof branch, so the exception is not reached there.
		 */
		ForwardedResponse(HttpServletResponse target, CharSequence... immutableHeaders) {
			super(target);
			if (target instanceof ServletResponseState) {
				this.state = (ServletResponseState)target;
				this.immutableHeaders = new TreeSet<>();
				for (CharSequence header: immutableHeaders) {
					this.immutableHeaders.add(header.toString().toLowerCase()); 
				}
			} else {
				throw new IllegalArgumentException();
			}
		}

		@Override
		public void addDateHeader(String name, long date) {
			addHeader(name, fromDate(date));
		}

		@Override
		public void addHeader(String name, String value) {
			if (!ignored(name)) {
				super.addHeader(name, value);
			}
		}

		@Override
		public void addIntHeader(String name, int value) {
			addHeader(name, PrimitiveTypes.string(value));
		}

		@Override
		public ServletResponseState addListener(ServletResponseListener listener) {
			return state.addListener(listener);
		}

		@Override
		public boolean requiresResponseBody() {
			return state.requiresResponseBody();
		}

		/**
		 * Error and redirect calls do nothing, so the GET cannot replace the status kept from the
		 * first pass.
		 */
		@Override
		public void sendError(int sc) throws IOException {
		}

		@Override
		public void sendError(int sc, String msg) throws IOException {
		}

		@Override
		public void sendRedirect(String location) throws IOException {
		}

		@Override
		public void setDateHeader(String name, long date) {
			setHeader(name, fromDate(date));
		}

		@Override
		public void setHeader(String name, String value) {
			if (!ignored(name)) {
				super.setHeader(name, value);
			}
		}

		@Override
		public void setIntHeader(String name, int value) {
			setHeader(name, PrimitiveTypes.string(value));
		}

		/**
		 * Status setters do nothing, because the filter fixes the status before wrapping.
		 */
		@Override
		public void setStatus(int sc) {}

		@Override
		public void setStatus(int sc, String sm) {}

		@Override
		public String toString() {
			return getResponse().toString();
		}

		/**
		 * The shared format is cloned before setTimeZone because SimpleDateFormat is mutable and
		 * not thread-safe. Each call formats in GMT with US day and month names.
		 */
		private String fromDate(long date) {
			DateFormat format = (DateFormat) RFC_822_FORMAT.clone();
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format.format(new Date(date));
		}

		/**
		 * Check if name is on immutable headers black list
		 */
		private boolean ignored(String name) {
			// PERF: FIXME: Does not really fit into the main stream!
			return immutableHeaders.contains(name.toLowerCase());
		}
		
		private static final DateFormat RFC_822_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
	}

	/**
	 * requests builds the modified GET requests for the second pass.
	 */
	private final Log log;
	private final HttpRequests requests;

}
