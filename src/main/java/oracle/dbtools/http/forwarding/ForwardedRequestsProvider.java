/*
 * Marks a response for forwarding by writing the internal forward header, which ForwardingFilter
 * reads after the handler returns so it can replay the request as a GET on that URI. The target is
 * the response's Location header when one was set, and otherwise the request's own absolute
 * location. A Location that resolves outside the context path is rejected before any header is
 * written.
 */
package oracle.dbtools.http.forwarding;

import jakarta.inject.Inject;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.servlet.ForwardedRequests;

@Provides
public class ForwardedRequestsProvider implements ForwardedRequests {

	@Inject
	public ForwardedRequestsProvider() {
	}

	@Override
	public void get(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		UriRequest uri = UriRequest.uriRequest(request);
		String location = response.getHeader(HttpHeader.LOCATION.text());
		// With no Location set, the forward target is the request's own absolute URI, so the
		// follow-up GET re-reads the same resource.
		if (location == null) {
			InternalHeaders.FORWARD.set(response, uri.getAbsoluteLocation());
		} else {
			// Resolving against the request URI makes a relative Location absolute, so the
			// containment check and the forward header both work on the full URI.
			String absUri = uri.resolveLocation(location);
			// ensure forwarded requests are within the context path
			if (!URIs.within(uri.getContextPathURI(), URIs.create(absUri))) {
				// The failure carries a "location" reason with the context path as the message
				// argument, and no forward header is written.
				throw new InternalServerException(
						Reason.reason("location",
								new TranslatableMessage(HttpMessages.class,
										"ForwardedRequests.InvalidLocation", "",
										new Object[] { uri.getContextPath() })));
			}
			InternalHeaders.FORWARD.set(response, absUri);
		}
	}
}
