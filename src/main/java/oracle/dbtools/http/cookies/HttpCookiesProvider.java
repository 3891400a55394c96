/*
 * Reads cookies from requests and writes `Set-Cookie` headers through `HttpResponseCookie`
 * builders. `clear` reuses `cookie` so that a removal header is built the same way as an ordinary
 * cookie.
 */
package oracle.dbtools.http.cookies;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The program's {@link HttpCookies}.
 */
@Provides
public class HttpCookiesProvider implements HttpCookies {

	@Override
	public void clear(HttpServletRequest request, HttpServletResponse response, String name) {
		// `Max-Age` 0 makes the client drop the cookie. `forRequest` gives it the request's
		// context path and `Secure` flag, so it names the cookie set for that path.
		cookie(name).forRequest(request).maxAge(0).build().add(response);
	}

	@Override
	public HttpResponseCookie.Builder cookie(String name) {
		return HttpResponseCookie.builder(name);
	}

	@Override
	public String value(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// The first cookie with this name wins, and names compare case-sensitively. Null
				// is returned when the request carries no cookies or none match.
				if (name.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
