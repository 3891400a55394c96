package oracle.dbtools.rest.requests.marshal;

import oracle.dbtools.common.immutables.ImmutableList;
import oracle.dbtools.common.immutables.Maps;
import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;

/**
 * Unmarshals the JSON object of a request body into a map builder of its properties: the values of
 * properties that parameters declare by their handlers, any other value as plain Java values.
 */
public interface JSONPayloadUnmarshalEventHandler extends JSONUnmarshalEventHandler {

	/**
	 * @return the name of the property the whole body is the value of, null when the body holds
	 *         the properties
	 */
	String impliedPayloadPropertyName();

	/**
	 * Configures one handler. Each setter returns the builder so calls can be chained.
	 */
	interface Builder extends JSONUnmarshalEventHandler.Builder {

		@Override
		JSONPayloadUnmarshalEventHandler build();

		@Override
		Builder allowFragment(boolean allowFragment);

		/**
		 * Null means the body object itself holds the properties. A name means the whole body
		 * becomes that one property's value.
		 */
		Builder impliedPayloadPropertyName(String impliedPayloadPropertyName);

		/**
		 * The maps used to build the result of properties.
		 */
		Builder maps(Maps maps);

		/**
		 * Handlers for the properties that parameters declare. Properties with no handler are
		 * unmarshalled as plain values.
		 */
		Builder parameterHandlerBuilders(ImmutableList<JSONParameterUnmarshalEventHandler.Builder> parameterHandlerBuilders);

		@Override
		Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);
	}
}
