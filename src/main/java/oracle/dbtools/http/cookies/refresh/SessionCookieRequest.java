package oracle.dbtools.http.cookies.refresh;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.auth.sessions.SecurityToken;
import oracle.dbtools.auth.sessions.SecurityTokens;
import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.HttpMessages;
import oracle.dbtools.http.auth.CrossSiteRequestForgery;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.plugin.api.conf.TimeDuration;
import oracle.dbtools.plugin.api.json.objects.JSONNode;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * A request to extend a session cookie: a JSON object that may name the new lifetime of the
 * session, for example {@code {"duration": "8h"}}. The request must carry the CSRF token of the
 * session, in the {@value CrossSiteRequestForgery#HEADER} header or the {@code csrf_token} property:
 * the token itself, or a {@link SecurityToken.Kind#CSRF CSRF security token} holding it.
 */
class SessionCookieRequest {

	/**
	 * The CSRF token is checked before the duration is read, so a request without the token gets
	 * 403 even if its duration is malformed.
	 */
	SessionCookieRequest(Log log, HttpServletRequest request, JSONObjects jsonObjects, SecurityTokens tokens, String csrfToken) throws IOException {
		JSONObject body = body(request, jsonObjects);
		// The header wins over the body property when both are present. A property of any JSON
		// type is taken as its text.
		String presented = request.getHeader(CrossSiteRequestForgery.HEADER);
		if (presented == null && body != null && body.get(CSRF_PROPERTY) != null) {
			presented = body.get(CSRF_PROPERTY).toString();
		}
		if (!carries(tokens, csrfToken, presented)) {
			log.fine("The request to extend the session cookie does not carry the CSRF token of the session");
			throw new ForbiddenException(Reason.reason(CrossSiteRequestForgery.HEADER, HttpMessages.from(HttpMessages.CSRFTokenError)));
		}
		// A missing duration leaves the default lifetime. A duration that TimeDuration cannot
		// parse gives 400.
		Object duration = body == null ? null : body.get(DURATION_PROPERTY);
		try {
			this.duration = duration == null ? null : TimeDuration.parse(duration.toString());
		} catch (IllegalArgumentException e) {
			throw new BadRequestException(e);
		}
	}

	/**
	 * @return the new lifetime of the session, null for the default lifetime
	 */
	TimeDuration getDuration() {
		return duration;
	}

	private static JSONObject body(HttpServletRequest request, JSONObjects jsonObjects) throws IOException {
		// Only a length of exactly zero means no body. An unknown length (-1) still reads the
		// body.
		if (request.getContentLength() == 0) {
			return null;
		}
		JSONNode node = jsonObjects.read(request.getReader());
		// A body that is a JSON array or scalar is treated as no body, so it can carry neither a
		// token nor a duration.
		return node instanceof JSONObject ? (JSONObject) node : null;
	}

	/**
	 * A value matches if it equals the session's CSRF token, or if it is a CSRF security token
	 * whose c value equals that token. A null on either side never matches.
	 */
	private static boolean carries(SecurityTokens tokens, String csrfToken, String presented) {
		if (csrfToken == null || presented == null) {
			return false;
		}
		if (csrfToken.equals(presented)) {
			return true;
		}
		MultiAssociativeArray<String, String> values = tokens.verify(SecurityToken.Kind.CSRF, presented);
		return values != null && csrfToken.equals(values.get(CSRF_VALUE));
	}

	private final TimeDuration duration;

	private static final String CSRF_PROPERTY = "csrf_token";
	private static final String CSRF_VALUE = "c";
	private static final String DURATION_PROPERTY = "duration";
}
