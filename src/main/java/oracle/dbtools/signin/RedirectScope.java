package oracle.dbtools.signin;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.URIs;
import oracle.dbtools.http.HttpHeader;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.conf.Configuration;

/**
 * Where the sign-in pages may send the user. A redirect path is resolved against the tenant's
 * base: the folder that holds the sign-in pages, so <code>_sdw/</code> given to
 * <code>/ords/hr/sign-in/</code> is <code>/ords/hr/_sdw/</code>. A path outside the scope is not
 * permitted.
 */
enum RedirectScope {
	/**
	 * Anywhere within the context path of the server.
	 */
	SERVER {
		@Override
		URI scope(final HttpServletRequest request) {
			return UriRequest.uriRequest(request).getContextPathURI();
		}
	},
	/**
	 * Only within the tenant's base, as where several databases (tenants) share one server.
	 */
	TENANT {
		@Override
		URI scope(final HttpServletRequest request) {
			return tenant(request);
		}
	};

	/**
	 * The scope for the configuration: {@link #TENANT} when a database service name suffix is
	 * configured, each database under the server then being a tenant of its own, else
	 * {@link #SERVER}.
	 */
	static RedirectScope redirectScope(final Configuration conf) {
		// Only presence is tested, so an empty suffix still selects TENANT.
		return conf.get(SERVICE_NAME_SUFFIX) == null ? SERVER : TENANT;
	}

	/**
	 * Checks a redirect path.
	 *
	 * @return the path, or null if it is not permitted
	 */
	String redirectPath(final HttpServletRequest request, final String path) {
		try {
			final URI location = location(request, path);
			// Both scopes resolve the path against the tenant's base. They differ only in what
			// they accept. From /ords/hr/, the path ../other/ gives /ords/other/. SERVER accepts
			// that, but TENANT does not.
			return URIs.within(scope(request), location) ? path : null;
		} catch (final IllegalArgumentException | URIs.IllegalURIException e) {
			// A path that cannot be parsed or resolved counts as not permitted rather than failing
			// the request.
			return null;
		}
	}

	/**
	 * Answers with the status given and the redirect path, resolved, as the Location.
	 */
	void redirect(final HttpServletRequest request, final HttpServletResponse response, final int statusCode, final String path)
			throws IOException {
		response.setStatus(statusCode);
		// This resolves the path but does not check it against the scope.
		response.setHeader(HttpHeader.LOCATION.text(), location(request, path).toASCIIString());
	}

	/**
	 * The URI that the redirect path must be within.
	 */
	abstract URI scope(HttpServletRequest request);

	private static URI location(final HttpServletRequest request, final String path) {
		// An absolute URI resolves to itself, and a path starting with / replaces the base's whole
		// path.
		return tenant(request).resolve(URIs.create(path));
	}

	/**
	 * The folder above the folder of the request: the sign-in pages are all one folder below the
	 * tenant's base (<code>sign-in/</code>, <code>signed-out/</code>).
	 */
	private static URI tenant(final HttpServletRequest request) {
		// This climbs one folder only when the base ends with /. A base of /ords/hr/sign-in
		// without the slash would give /ords/.
		return UriRequest.uriRequest(request).getBaseURI().resolve("../");
	}

	private static final String SERVICE_NAME_SUFFIX = "db.serviceNameSuffix";
}
