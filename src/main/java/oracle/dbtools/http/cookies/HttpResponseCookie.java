package oracle.dbtools.http.cookies;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.http.HttpHeader;

/**
 * A cookie set by a response: its {@code Set-Cookie} header. Cookies are {@code HttpOnly}, and
 * their path is the context path of the request they answer.
 */
public final class HttpResponseCookie {

	/**
	 * The {@code SameSite} attribute: which cross-site requests carry the cookie.
	 */
	public enum SameSite {
		LAX, NONE, STRICT;

		/**
		 * @return the attribute's value, for example {@code Strict}
		 */
		public String text() {
			String name = name().toLowerCase(Locale.ROOT);
			// For example, STRICT gives "Strict".
			return Character.toUpperCase(name.charAt(0)) + name.substring(1);
		}
	}

	public static final class Builder {
		/**
		 * A negative value writes no Max-Age, so the client keeps the cookie for the browser
		 * session.
		 */
		private int maxAge = -1;
		private final String name;
		private String path = "/";
		private SameSite sameSite;
		private boolean secure;
		private String value = "";

		Builder(String name) {
			this.name = name;
		}

		public HttpResponseCookie build() {
			return new HttpResponseCookie(name, value, path, maxAge, secure, sameSite);
		}

		/**
		 * The cookie belongs to the context path of the request, and is secure if the request is.
		 * 
		 * @param request the request the cookie answers
		 * @return this builder
		 */
		public Builder forRequest(HttpServletRequest request) {
			String contextPath = request.getContextPath();
			// A root context, with an empty context path, gets "/".
			this.path = contextPath == null || contextPath.isEmpty() ? "/" : contextPath;
			// Calling secure() after this overrides the request's value, so the order of calls
			// matters.
			this.secure = request.isSecure();
			return this;
		}

		/**
		 * @param seconds how long the client keeps the cookie; 0 removes it, negative keeps it for
		 *                the browser session
		 * @return this builder
		 */
		public Builder maxAge(int seconds) {
			this.maxAge = seconds;
			return this;
		}

		public Builder sameSite(SameSite sameSite) {
			this.sameSite = sameSite;
			return this;
		}

		public Builder secure(boolean secure) {
			this.secure = secure;
			return this;
		}

		public Builder value(String value) {
			// Null becomes empty, so the header always has "name=".
			this.value = value == null ? "" : value;
			return this;
		}
	}

	private HttpResponseCookie(String name, String value, String path, int maxAge, boolean secure, SameSite sameSite) {
		this.name = name;
		this.value = value;
		this.path = path;
		this.maxAge = maxAge;
		this.secure = secure;
		this.sameSite = sameSite;
	}

	/**
	 * @param name the name of the cookie
	 * @return a builder of the cookie, with an empty value and the root path
	 */
	public static Builder builder(String name) {
		return new Builder(name);
	}

	/**
	 * Adds the cookie's {@code Set-Cookie} header to a response.
	 * 
	 * @param response the response
	 */
	public void add(HttpServletResponse response) {
		response.addHeader(HttpHeader.SET_COOKIE.text(), toString());
	}

	public String name() {
		return name;
	}

	public String value() {
		return value;
	}

	/**
	 * @return the value of the {@code Set-Cookie} header
	 */
	@Override
	public String toString() {
		StringBuilder header = new StringBuilder(name).append('=').append(value);
		header.append("; Path=").append(path);
		// Zero is written too: Max-Age=0 removes the cookie.
		if (maxAge >= 0) {
			header.append("; Max-Age=").append(maxAge);
		}
		if (secure) {
			header.append("; Secure");
		}
		// Always HttpOnly, so page scripts cannot read the cookie.
		header.append("; HttpOnly");
		// Left out when unset. Browsers drop a SameSite=None cookie that is not Secure.
		if (sameSite != null) {
			header.append("; SameSite=").append(sameSite.text());
		}
		return header.toString();
	}

	private final int maxAge;
	private final String name;
	private final String path;
	private final SameSite sameSite;
	private final boolean secure;
	private final String value;
}
