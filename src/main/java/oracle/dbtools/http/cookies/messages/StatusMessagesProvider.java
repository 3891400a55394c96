/*
 * Stores status messages as encrypted cookies and reads them back, using the injected
 * CryptoCookies for every cookie operation. A message is a set of keyed values, and each
 * StatusMessageImpl keeps the same cookie store. Reading decodes a named cookie into a message,
 * while the argument-based factory builds a new message that has not been read from any request.
 */
package oracle.dbtools.http.cookies.messages;

import jakarta.inject.Inject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.util.MultiAssociativeArray;
import oracle.dbtools.http.cookies.crypto.CryptoCookies;
import oracle.dbtools.plugin.api.di.annotations.Provides;

@Provides(StatusMessages.class)
public class StatusMessagesProvider implements StatusMessages {
	
	private final CryptoCookies cookies;
	
	@Inject
	StatusMessagesProvider(
		CryptoCookies cookies
		) 
	{
		this.cookies = cookies;
	}
	
	//
	// StatusMessages
	//

	@Override
	public void clear(HttpServletRequest request, HttpServletResponse response, String name) {
		cookies.clear(request, response, name);
	}
	
	@Override
	public StatusMessage message(
		HttpServletRequest request,
		String name
		) 
	{
		MultiAssociativeArray<String,String> values = cookies.get(request, name);
		// No values under this cookie name means there is no message, so null is returned rather
		// than an empty message.
		if( values == null ) return null;
		// Keys t, c and i hold the type name, the message class and the id, and p may repeat to
		// give the parameters. valueOf throws if t is absent or is not a constant name.
		StatusMessage.StatusType type = StatusMessage.StatusType.valueOf(values.get("t"));
		String messageClass = values.get("c");
		String messageId = values.get("i");
		Iterable<String> parameters = values.values("p");
		StatusMessage message = new StatusMessageImpl(
			cookies,
			type,
			messageClass,
			messageId,
			parameters
			);
		return message;
	}
	
	@Override
	public StatusMessage message(
		StatusMessage.StatusType type,
		Class<?> messageClass,
		String messageId,
		String... parameters
		) 
	{
		StatusMessage message = new StatusMessageImpl(
			cookies,
			type,
			messageClass,
			messageId,
			parameters
			);
		return message;
	}
}
