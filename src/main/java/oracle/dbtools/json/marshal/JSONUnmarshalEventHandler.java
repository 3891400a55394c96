package oracle.dbtools.json.marshal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * Unmarshals JSON to edges and nodes. An edge is a container. It can be empty for '{}' or '[]'. A node is a
 * value like 'this is the value'.
 * <p>
 * Duplicate names in object are illegal per JSON spec. Duplicate JSONProperty names in a JSONObject do not
 * get caught this is to be dealt with by the producer/consumer of events.
 *
 */
public interface JSONUnmarshalEventHandler {
	/**
	 * Accepts a JSON event token.
	 * 
	 * @param token the token.
	 *
	 * @return the acceptance result.
	 */
	public Acceptance accept(JSONToken token);

	/**
	 * Gets a result if the accept was the last accept. The resulting value could be either one of the
	 * {@literal JSON } models, {@link JSONObject JSONNode}, {@link JSONObject JSONList}, {@link JSONObject
	 * JSONGraph}, or a {@link JSONProperty JSONHolder}, or primitive java value {@link Number},
	 * {@link CharSequence}, or a corresponding {@link Immutables#maps()},{@link Immutables#lists() } implementation
	 * based on {@code dbtools}'
	 * {@link Immutables immutables} library. The default implementation will use the model classes.
	 * 
	 * @return the result.
	 */
	public Object getResult();

	/**
	 * The acceptance results from calling {@link #accept(JSONToken)}.
	 *
	 */
	public enum Acceptance {
		/**
		 * The token was rejected.
		 */
		REJECTED,

		/**
		 * The token was accepted, this means that either null, true, or false were received which are all
		 * values.
		 * Or a property name for a root object.
		 * Or any start token as an object or array have not been completed.
		 * Or any value inside an array or object.
		 * Or any comma after a value.
		 */
		ACCEPTED,

		/**
		 * A value or object was produced.
		 */
		PRODUCED,

		/**
		 * The end of an object or array.
		 */
		FINISHED;

	}
	
	/**
	 * The optional builder for constructing an unmarshal event handler.
	 * 
	 * @see JSONUnmarshalScopeProvider
	 *
	 */
	public interface Builder {
		
		/**
		 * Sets the scope provider.
		 * 
		 * @param provider the scope provider.
		 * 
		 * @return the builder.
		 */
		public abstract Builder scopeProvider(JSONUnmarshalScopeProvider provider);
		
		/**
		 * Sets whether to accept a fragment, i.e. other than objects or arrays.
		 * 
		 * @param allow allows fragments if {@literal true}. Defaults to {@literal false}.
		 * 
		 * @return the builder.
		 */
		public abstract Builder allowFragment(boolean allow);
		
		/**
		 * Builds the handler.
		 * 
		 * @return the handler.
		 */
		public abstract JSONUnmarshalEventHandler build();
	}
}
