package oracle.dbtools.http.cookies;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads and sets the cookies of the program.
 */
public interface HttpCookies {

	/**
	 * Removes a cookie from the client.
	 * 
	 * @param request  the request that carried the cookie
	 * @param response the response that removes it
	 * @param name     the name of the cookie
	 */
	void clear(HttpServletRequest request, HttpServletResponse response, String name);

	/**
	 * @param name the name of the cookie
	 * @return a builder of a cookie of the name
	 */
	HttpResponseCookie.Builder cookie(String name);

	/**
	 * @param request the request
	 * @param name    the name of a cookie
	 * @return the value the request carries for the cookie, null if it carries none
	 */
	String value(HttpServletRequest request, String name);
}
