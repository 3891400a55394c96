/*
 * Turns selected JSON properties into database values. When the current scope is a property whose
 * name maps to a DataType, accept builds a per-value handler from one shared builder and forwards
 * each later token to it. When that handler reports PRODUCED, accept stores its result and drops
 * the handler, so the next mapped property starts afresh. The Builder chooses between a
 * constructor that takes a scope provider and one that runs standalone with an allowFragment flag;
 * setting either one clears the other.
 */
package oracle.dbtools.rest.resource.jdbc.marshal;

import java.util.Map;

import oracle.dbtools.json.marshal.JSONAbstractUnmarshalScopeProvider;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.raptor.datatypes.DataType;

public class JSONDBUnmarshalEventHandlerImpl extends JSONAbstractUnmarshalScopeProvider
		implements JSONDBUnmarshalEventHandler {

	/**
	 * Non-null only while a mapped property's value is being read; it is reset to null as soon as
	 * that value is produced.
	 */
	private JSONDataValueUnmarshalEventHandler handler;
	/**
	 * Reused for every property, with only its datatype changed between builds, so the scope and
	 * pruneLinks settings carry over.
	 */
	private final JSONDataValueUnmarshalEventHandler.Builder handlerBuilder;
	private final Map<String, DataType> dataTypeMap;
	private Object result;

	private JSONDBUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider, Map<String, DataType> dataTypeMap,
			boolean pruneLinks) {
		super(scopeProvider);
		// Passing this as the scope provider lets each child handler see the property-name scope
		// that this object tracks.
		handlerBuilder = JSONDataValueUnmarshalEventHandler.builder().scopeProvider(this).pruneLinks(pruneLinks);
		handler = null;
		this.dataTypeMap = dataTypeMap;
		result = null;
	}

	private JSONDBUnmarshalEventHandlerImpl(boolean allowFragment, Map<String, DataType> dataTypeMap,
			boolean pruneLinks) {
		// With no outer scope, the child builder gets only allowFragment and is not given this
		// object as its scope provider.
		super(null);
		handlerBuilder = JSONDataValueUnmarshalEventHandler.builder().allowFragment(allowFragment)
				.pruneLinks(pruneLinks);
		handler = null;
		this.dataTypeMap = dataTypeMap;
		result = null;
	}

	@Override
	public boolean acceptsParameter(String name) {
		// A null map accepts no names, and a name mapped to null counts as absent.
		return (dataTypeMap != null) ? (dataTypeMap.get(name) != null) : false;
	}

	@Override
	public JSONUnmarshalEventHandler.Acceptance accept(JSONToken event) {
		JSONUnmarshalEventHandler.Acceptance acceptance = JSONUnmarshalEventHandler.Acceptance.REJECTED;
		// A child is built only when no value is in progress and the scope is a property name
		// found in the map; an unmapped property leaves handler null, so REJECTED is returned.
		if ((handler == null) && (getScopeTokenType() == JSONToken.Type.PROPERTY_NAME)) {
			DataType datatype = dataTypeMap.get(getScopeToken().propertyName());
			if (datatype != null) {
				handlerBuilder.datatype(datatype);
				handler = handlerBuilder.build();
			}
		}
		if (handler != null) {
			acceptance = handler.accept(event);
			// The result is captured before the handler is cleared; for earlier tokens the child's
			// own acceptance is passed back unchanged.
			if (acceptance == JSONUnmarshalEventHandler.Acceptance.PRODUCED) {
				result = handler.getResult();
				handler = null;
			}
		}
		return acceptance;
	}

	@Override
	public Object getResult() {
		// Holds the last produced value; it is not cleared when a new property starts, so it stays
		// until overwritten.
		return result;
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder implements JSONDBUnmarshalEventHandler.Builder {

		private boolean allowFragment = false;
		private JSONUnmarshalScopeProvider scopeProvider = null;
		private Map<String, DataType> dataTypeMap = null;
		private boolean pruneLinks = false;

		Builder() {
		}

		@Override
		public JSONDBUnmarshalEventHandler build() {
			// A scope provider takes precedence, and allowFragment is used only when none is set.
			if (scopeProvider != null) {
				return new JSONDBUnmarshalEventHandlerImpl(scopeProvider, dataTypeMap, pruneLinks);
			}
			return new JSONDBUnmarshalEventHandlerImpl(allowFragment, dataTypeMap, pruneLinks);
		}

		@Override
		public Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider) {
			this.scopeProvider = scopeProvider;
			this.allowFragment = false;
			return this;
		}

		@Override
		public Builder allowFragment(boolean allowFragment) {
			this.allowFragment = allowFragment;
			this.scopeProvider = null;
			return this;
		}

		@Override
		public Builder dataTypeMap(Map<String, DataType> dataTypeMap) {
			this.dataTypeMap = dataTypeMap;
			return this;
		}

		@Override
		public Builder pruneLinks(boolean pruneLinks) {
			this.pruneLinks = pruneLinks;
			return this;
		}
	}

}
