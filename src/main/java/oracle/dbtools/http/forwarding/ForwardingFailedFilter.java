/*
 * Catches a runtime exception from the rest of the chain when a forward was in progress, and
 * replaces it with a problem+json response carrying a translated title and detail. It counts a
 * forward as in progress when the response holds both a Content-Location header and the internal
 * status-code header. Any other failure is rethrown unchanged. The rewritten response also gets a
 * Date header and a 299 Warning header that quotes the title and that date.
 */
package oracle.dbtools.http.forwarding;

import jakarta.inject.Inject;

import java.io.IOException;
import java.time.Clock;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.filters.HttpFilter;
import oracle.dbtools.plugin.api.di.annotations.Priority;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

@Priority(ring = 0, value = 2147483640)
@Provides(Filter.class)
public class ForwardingFailedFilter extends HttpFilter {

	@Inject
	ForwardingFailedFilter(Clock clock, JSONStreams json) {
		// PERF: FIXME: Verify that inject really injects the above stuff, and does not
		// wrap stuff like proxies, streams, ...?!
		this.clock = clock;
		this.json = json;
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		try {
			// Only RuntimeException is caught here, so IOException and ServletException from the
			// chain always pass through untouched.
			chain.doFilter(request, response);
		} catch (RuntimeException e) {
			// Without both forwarding headers the exception is not this filter's concern and keeps
			// its original type and stack.
			if (!forwardingFailed(response)) {
				throw e;
			}
			handleForwardingNotFoundResource(request, response);
		}
	}

	private String buildWarningHeader(String title, HttpServletResponse response) {
		// The Date header is written first because the warning text reads it back through
		// getHeader, giving the form 299 - "title" "date".
		response.setDateHeader(HttpHeader.DATE.toString(), clock.instant().toEpochMilli());

		StringBuilder warningMessage = new StringBuilder();
		warningMessage.append(WARNING_CODE);
		warningMessage.append(" - ");
		warningMessage.append("\"");
		warningMessage.append(title.toString());
		warningMessage.append("\" ");
		warningMessage.append("\"");
		warningMessage.append(response.getHeader(HttpHeader.DATE.toString()));
		warningMessage.append("\"");
		return warningMessage.toString();
	}

	private static final int WARNING_CODE = 299;
	private final Clock clock;

	/**
	 * Both headers must be present, so a handler that sets only Content-Location is not treated as
	 * a failed forward.
	 */
	private boolean forwardingFailed(HttpServletResponse response) {
		return response.containsHeader(HttpHeader.CONTENT_LOCATION.toString()) && 
				      response.containsHeader(InternalHeaders.STATUS_CODE.toString());
	}

	private final JSONStreams json;

	private void handleForwardingNotFoundResource(HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		TranslatableMessage title = new TranslatableMessage(HttpMessages.class, "FORWARD_ERROR_TITLE", "",
				new Object[] {});
		TranslatableMessage detail = new TranslatableMessage(HttpMessages.class, "FORWARD_ERROR_DESCRIPTION", "",
				new Object[] {});
		Locale requestLocale = request.getLocale();
		response.setHeader(HttpHeader.CONTENT_LOCATION.toString(), null);
		response.setContentType(ContentTypes.PROBLEM_JSON.toString());
		// The warning uses the title's locale-free toString, while the JSON body below uses the
		// request's locale.
		response.setHeader(HttpHeader.WARNING.toString(), buildWarningHeader(title.toString(), response));

		// try-with-resources closes the JSON writer once the object is flushed.
		try (JSONWriter jsonWriter = json.jsonWriter(response.getWriter())) {
			jsonWriter.startObject();
			jsonWriter.property("title", title.toString(requestLocale));
			jsonWriter.property("detail", detail.toString(requestLocale));
			jsonWriter.endObject();
			jsonWriter.flush();
		}
	}
}
