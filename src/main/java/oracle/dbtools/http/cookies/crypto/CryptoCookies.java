package oracle.dbtools.http.cookies.crypto;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.cookies.HttpResponseCookie;

/**
 * Cookies whose value is a sealed {@link oracle.dbtools.auth.crypto.CryptoMessage}: only this
 * program can read or make them.
 */
public interface CryptoCookies {

	/**
	 * Sets a cookie holding values.
	 * 
	 * @param response the response that sets the cookie
	 * @param name     the name of the cookie
	 * @param values   the values, sealed into the cookie
	 */
	void add(HttpServletResponse response, String name, MultiAssociativeArray<String, String> values);

	/**
	 * Removes a cookie.
	 * 
	 * @param request  the request that carried the cookie
	 * @param response the response that removes it
	 * @param name     the name of the cookie
	 */
	void clear(HttpServletRequest request, HttpServletResponse response, String name);

	/**
	 * @param request the request
	 * @param name    the name of the cookie
	 * @return the values of the cookie the request carries, null if it carries none or the cookie
	 *         was not made by this program
	 */
	MultiAssociativeArray<String, String> get(HttpServletRequest request, String name);

	/**
	 * @param cookie a cookie being set
	 * @return the values of the cookie, null if it was not made by this program
	 */
	MultiAssociativeArray<String, String> get(HttpResponseCookie cookie);
}
