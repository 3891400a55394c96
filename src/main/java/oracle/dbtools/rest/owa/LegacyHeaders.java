package oracle.dbtools.rest.owa;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.immutables.ImmutableMultiMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * The CGI variables that PL/SQL called through the web toolkit has long read to learn about the
 * request: {@code X-APEX-BASE} (the URI the request is relative to), {@code X-APEX-PATH} (the path
 * within it), {@code X-APEX-METHOD} and {@code X-APEX-CHARSET}.
 */
abstract class LegacyHeaders {

	/**
	 * Static helpers only; no instances are made.
	 */
	private LegacyHeaders() {
	}

	/**
	 * @param request the request
	 * @return the variables, by name
	 */
	static MultiMap<String, String> legacyHeaders(HttpServletRequest request) {
		UriRequest uri = UriRequest.uriRequest(request);
		ImmutableMultiMap.Builder<String, String> headers = Immutables.multiMaps().builder();
		String base = uri.getContextPathURI().toString();
		// The base always ends in one slash, so "/ords" becomes "/ords/" and a base already ending
		// in "/" is kept as is.
		headers.add(X_APEX_BASE, base.endsWith("/") ? base : base + "/");
		String path = uri.getPathInfo();
		// A null path gives "", and a leading slash is dropped: "/a/b" becomes "a/b", so base plus
		// path rejoin with a single slash.
		headers.add(X_APEX_PATH, path == null ? "" : (path.startsWith("/") ? path.substring(1) : path));
		headers.add(X_APEX_METHOD, request.getMethod());
		headers.add(X_APEX_CHARSET, "UTF-8");
		return headers.build();
	}

	static final String X_APEX_BASE = "X-APEX-BASE";
	static final String X_APEX_CHARSET = "X-APEX-CHARSET";
	static final String X_APEX_METHOD = "X-APEX-METHOD";
	static final String X_APEX_PATH = "X-APEX-PATH";
}
