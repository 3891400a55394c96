package oracle.dbtools.apex;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.NullOrEmpty;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.version.Version;
import oracle.dbtools.conf.ConfigurationMap;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.cookies.HttpCookieHeaders;
import oracle.dbtools.plugin.api.collections.MultiMap;

/**
 * Build the headers for an OWA request
 *
 */
public class OWAHeaders {
	private final String databaseUser;
	private final MultiMap<String, String> extraHeaders;
	private final HttpCookieHeaders cookieHeaders;

	/**
	 * Create the OWAHeaders
	 *
	 * @param databaseUser The user with which the header request is being generated.
	 *                     We use this user as the default remote user if there is no other remote user information
	 * @param extraHeaders Any headers that we want to apply that aren't in the current HttpServletRequest. These take precedence over
	 *                     the request headers if they exist.
	 * @param cookieHeaders the cookie filter to apply
	 */
	public OWAHeaders(String databaseUser, MultiMap<String, String> extraHeaders, HttpCookieHeaders cookieHeaders) {
		this.databaseUser = databaseUser;
		this.extraHeaders = extraHeaders;
		this.cookieHeaders = cookieHeaders;
	}

	/**
	 * Create the OWAHeaders
	 *
	 * @param databaseUser The user with which the header request is being generated.
	 *                     We use this user as the default remote user if there is no other remote user information
	 * @param extraHeaders Any headers that we want to apply that aren't in the current HttpServletRequest. These take precedence over
	 *                     the request headers if they exist.
	 */
	public OWAHeaders(String databaseUser, MultiMap<String, String> extraHeaders) {
		// With no cookie configuration given, the cookie filter is built from an empty
		// configuration map.
		this(databaseUser, extraHeaders, new HttpCookieHeaders(ConfigurationMap.empty()));
	}

	/**
	 * Get the headers that will be passed to a new OWA request;
	 *
	 * @param req the incoming request
	 * @return the request headers together with the CGI parameters
	 */
	public OWA.Headers getHeaders(HttpServletRequest req) {
		OWA.Headers owaHeaders = new OWA.Headers();
		String headerName = null;

		// Set remote
		String remoteUser = req.getRemoteUser();
		// REMOTE_IDENT carries the container's remote user as is, which may be null. Only
		// REMOTE_USER falls back to the database user.
		owaHeaders.setHeader(OWACGIParameters.REMOTE_IDENT, remoteUser);
		owaHeaders.setHeader(OWACGIParameters.REMOTE_USER, remoteUser == null ? databaseUser : remoteUser);

		@SuppressWarnings("unchecked")
		Enumeration<String> headers = req.getHeaderNames();
		// Copies every request header whose name is not a CGI variable, keeping repeated values.
		// Cookie values go through the cookie filter one at a time.
		while (headers.hasMoreElements()) {
			headerName = headers.nextElement();
			if (!OWACGIParameters.isCGIParameter(headerName)) {
				Enumeration<String> values = req.getHeaders(headerName);
				while (values.hasMoreElements()) {
				    // Exactly one nextElement() call runs per iteration, whichever branch of the
				    // conditional is taken.
				    owaHeaders.addHeader(headerName, (HttpHeader.COOKIE.matches(headerName) ? cookieHeaders.filter(values.nextElement()) : values.nextElement()));
				}
			}
		}

		// Version. This is now ORDS_VERSION, but left for legacy compatibility
		owaHeaders.setHeader(OWACGIParameters.PRODUCT_VERSION, Version.INSTANCE.getVersion());
		owaHeaders.setHeader(OWACGIParameters.PRODUCT_VERSION_LEGACY, Version.INSTANCE.getVersion());

		// Document parameters are sent empty
		owaHeaders.setHeader(OWACGIParameters.DAD_NAME, "");
		owaHeaders.setHeader(OWACGIParameters.DOC_ACCESS_PATH, "");
		owaHeaders.setHeader(OWACGIParameters.DOCUMENT_TABLE, "");

		owaHeaders.setHeader(OWACGIParameters.GATEWAY_VERSION, "3");
		owaHeaders.setHeader(OWACGIParameters.GATEWAY_INTERFACE, "CGI/1.1");

		// Set any HTTP before we apply explicit headers
		owaHeaders.setHeader(OWACGIParameters.HTTP_ACCEPT, req.getHeader(HttpHeader.ACCEPT.text()));
		owaHeaders.setHeader(OWACGIParameters.HTTP_ACCEPT_ENCODING, req.getHeader(HttpHeader.ACCEPT_ENCODING.text()));
		owaHeaders.setHeader(OWACGIParameters.HTTP_ACCEPT_LANGUAGE, req.getHeader(HttpHeader.ACCEPT_LANGUAGE.text()));
		owaHeaders.setHeader(OWACGIParameters.HTTP_ACCEPT_CHARSET, req.getHeader(HttpHeader.ACCEPT_CHARSET.text()));
		// filter and combine the cookie headers
		owaHeaders.setHeader(OWACGIParameters.HTTP_COOKIE, cookieHeaders.filterCombine(req.getHeaders(HttpHeader.COOKIE.text())));
		owaHeaders.setHeader(OWACGIParameters.HTTP_IF_MODIFIED_SINCE, req.getHeader(HttpHeader.IF_MODIFIED_SINCE.text()));
		owaHeaders.setHeader(OWACGIParameters.HTTP_IF_NONE_MATCH, req.getHeader(HttpHeader.IF_NONE_MATCH.text()));
		// The host omits the port when the port is unknown (-1), 80, or 443 on a secure request.
		// Otherwise the port is appended, for example the server name plus ":8080".
		if (isStandardPort(req)) {
			owaHeaders.setHeader(OWACGIParameters.HTTP_HOST, req.getServerName());
		} else {
			owaHeaders.setHeader(OWACGIParameters.HTTP_HOST, req.getServerName() + ":" + req.getServerPort());
		}
		owaHeaders.setHeader(OWACGIParameters.HTTP_ORACLE_ECID, "");
		// An unknown port (-1) is reported as 443 for secure requests and 80 otherwise.
		// SERVER_PORT below uses the same value.
		owaHeaders.setHeader(OWACGIParameters.HTTP_PORT, "" + normalizePort(req));
		owaHeaders.setHeader(OWACGIParameters.HTTP_REFERER, req.getHeader("referer"));
		owaHeaders.setHeader(OWACGIParameters.HTTP_USER_AGENT, req.getHeader("user-agent"));

		// The path alias is sent as a single space
		owaHeaders.setHeader(OWACGIParameters.PATH_ALIAS, " ");
		// PATH_INFO is the last path segment including its leading slash. SCRIPT_NAME below is
		// everything before that slash, so "/a/b/f" gives "/f" and "/a/b".
		owaHeaders.setHeader(OWACGIParameters.PATH_INFO,
				req.getRequestURI().substring(req.getRequestURI().lastIndexOf("/")));

		owaHeaders.setHeader(OWACGIParameters.PLSQL_GATEWAY, "WebDb");
		owaHeaders.setHeader(OWACGIParameters.QUERY_STRING, req.getQueryString());

		owaHeaders.setHeader(OWACGIParameters.REMOTE_ADDR, req.getRemoteAddr());
		owaHeaders.setHeader(OWACGIParameters.REQUEST_CHARSET, "AL32UTF8");
		owaHeaders.setHeader(OWACGIParameters.REQUEST_CONTEXT_PATH, req.getContextPath());

		owaHeaders.setHeader(OWACGIParameters.REQUEST_IANA_CHARSET, Text.defaultEncoding());
		owaHeaders.setHeader(OWACGIParameters.REQUEST_METHOD, req.getMethod());
		// Both REQUEST_PROTOCOL and REQUEST_SCHEME take the request scheme, such as "https". The
		// HTTP version goes to SERVER_PROTOCOL instead.
		owaHeaders.setHeader(OWACGIParameters.REQUEST_PROTOCOL, req.getScheme());
		owaHeaders.setHeader(OWACGIParameters.REQUEST_SCHEME, req.getScheme());
		owaHeaders.setHeader(OWACGIParameters.SCRIPT_NAME,
				req.getRequestURI().substring(0, req.getRequestURI().lastIndexOf("/")));
		owaHeaders.setHeader(OWACGIParameters.SCRIPT_PREFIX, "");
		owaHeaders.setHeader(OWACGIParameters.SERVER_NAME, req.getServerName());
		owaHeaders.setHeader(OWACGIParameters.SERVER_PORT, "" + normalizePort(req));
		owaHeaders.setHeader(OWACGIParameters.SERVER_PROTOCOL, req.getProtocol());
		owaHeaders.setHeader(OWACGIParameters.SERVER_SOFTWARE, "Mod-Apex");

		owaHeaders.setHeader(OWACGIParameters.WEB_AUTHENT_PREFIX, " ");

		// Extra headers are applied last with setHeader, after the request headers. CGI variable
		// names are skipped here too, so extras cannot replace the gateway's own values.
		if (!NullOrEmpty.nullOrEmpty(extraHeaders)) {
			for (Map.Entry<String, String> header : extraHeaders.entries()) {
				String extraHeaderName = header.getKey();
				if (!OWACGIParameters.isCGIParameter(extraHeaderName)) {
					owaHeaders.setHeader(extraHeaderName, header.getValue());
				}
			}
		}
		return owaHeaders;
	}

	/**
	 * True when the host value needs no port: the port is unknown (-1), it is 80 on any request,
	 * or it is 443 on a secure one.
	 */
	private static boolean isStandardPort(HttpServletRequest req) {
		int serverPort = req.getServerPort();
		return (-1 == serverPort) || (req.isSecure() && (serverPort == 443)) || (serverPort == 80);
	}

	/**
	 * Replaces an unknown port (-1) with the scheme default, 443 when secure and 80 otherwise. Any
	 * other value is returned unchanged.
	 */
	private static int normalizePort(HttpServletRequest req) {
		int serverPort = req.getServerPort();
		if (-1 == serverPort) {
			if (req.isSecure()) {
				return 443;
			}
			return 80;
		}
		return serverPort;
	}
}
