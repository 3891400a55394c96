/*
 * Writes the JSON body that describes a session cookie: the request's authenticated user, and the
 * expiry and CSRF token taken from the cookie's values. With null values, `expires` is left out
 * and `csrf_token` is written as null.
 */
package oracle.dbtools.http.cookies.refresh;

import java.io.IOException;
import java.time.Instant;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.mime.ContentTypes;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONWriter;

/**
 * Describes a session cookie as JSON: the user, when the session expires and its CSRF token.
 */
class SessionCookieResponse {

	/**
	 * @param values the values of the session cookie
	 */
	SessionCookieResponse(JSONStreams json, MultiAssociativeArray<String, String> values, HttpServletRequest request, HttpServletResponse response) {
		this.json = json;
		this.values = values;
		this.request = request;
		this.response = response;
	}

	void write() throws IOException {
		response.setContentType(ContentTypes.JSON.mediaType());
		JSONWriter writer = json.jsonWriter(response.getWriter());
		writer.startObject();
		writer.property("user_id", request.getRemoteUser());
		String expires = values == null ? null : values.get(EXPIRES);
		if (expires != null) {
			// The x entry holds epoch milliseconds, and `Instant.toString` gives ISO-8601 UTC; for
			// example, 0 becomes 1970-01-01T00:00:00Z. A non-numeric value throws
			// `NumberFormatException`.
			writer.property("expires", Instant.ofEpochMilli(Long.parseLong(expires)).toString());
		}
		writer.property("csrf_token", values == null ? null : values.get(CSRF));
		writer.endObject();
		// Flushing pushes the buffered JSON out to the response writer before returning.
		writer.flush();
	}

	private final JSONStreams json;
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final MultiAssociativeArray<String, String> values;

	private static final String CSRF = "c";
	private static final String EXPIRES = "x";
}
