package oracle.dbtools.http.cookies.messages;

import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.i18n.Translatable;

/**
 * A message for the user about what a request did, carried to the next page the user sees in a
 * cookie.
 */
public interface StatusMessage extends Translatable {

	/**
	 * The kinds of status message.
	 */
	public enum StatusType {
		/**
		 * StatusMessageImpl stores the type in its cookie by name, so renaming a constant changes
		 * what the cookies hold.
		 */
		ERROR, INFO
	}

	/**
	 * Sets the cookie carrying the message.
	 * 
	 * @param response the response
	 * @param name     the name of the cookie
	 */
	void add(HttpServletResponse response, String name);

	/**
	 * @return the kind of message
	 */
	StatusType type();
}
