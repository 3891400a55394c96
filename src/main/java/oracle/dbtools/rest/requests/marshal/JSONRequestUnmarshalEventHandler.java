package oracle.dbtools.rest.requests.marshal;

import oracle.dbtools.json.marshal.JSONAbstractUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * The base of the handlers that unmarshal the JSON body of a request: a token that is not allowed
 * where it stands fails the request body as malformed.
 */
public abstract class JSONRequestUnmarshalEventHandler extends JSONAbstractUnmarshalEventHandler {

	/**
	 * allowFragment decides whether a body that is a bare value, not an object or array, is
	 * accepted.
	 */
	protected JSONRequestUnmarshalEventHandler(boolean allowFragment) {
		super(allowFragment);
	}

	protected JSONRequestUnmarshalEventHandler(JSONUnmarshalScopeProvider scopeProvider) {
		super(scopeProvider);
	}

	/**
	 * @throws IllegalStateException always, naming the token
	 */
	@Override
	protected Acceptance reject(JSONToken event) throws RuntimeException {
		// Throwing rather than returning an Acceptance stops unmarshalling at the first disallowed
		// token, and the token is put in the message.
		throw new IllegalStateException("Unexpected JSON token: " + event);
	}
}
