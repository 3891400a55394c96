package oracle.dbtools.http.cookies.messages;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes {@link StatusMessage}s, and reads them from the cookies of requests.
 */
public interface StatusMessages {

	/**
	 * Removes the cookie of a message.
	 * 
	 * @param request  the request that carried the cookie
	 * @param response the response that removes it
	 * @param name     the name of the cookie
	 */
	void clear(HttpServletRequest request, HttpServletResponse response, String name);

	/**
	 * @param request the request
	 * @param name    the name of the cookie
	 * @return the message the request's cookie carries, null if it carries none
	 */
	StatusMessage message(HttpServletRequest request, String name);

	/**
	 * @param type         the kind of message
	 * @param messageClass the class naming the message bundle
	 * @param messageId    the key of the message in the bundle
	 * @param parameters   the arguments of the message
	 * @return the message
	 */
	StatusMessage message(StatusMessage.StatusType type, Class<?> messageClass, String messageId, String... parameters);
}
