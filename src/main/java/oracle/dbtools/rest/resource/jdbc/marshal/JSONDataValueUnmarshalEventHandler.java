/*
 * Declares the per-value unmarshal handler and a builder that picks its implementation from the
 * data type. Types whose getEncodeAs is JSON get the handler that collects JSON text and can prune
 * links. All others get the plain implementation, which is not given pruneLinks. In both cases a
 * set scope provider wins over allowFragment.
 */
package oracle.dbtools.rest.resource.jdbc.marshal;

import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.EncodeAs;

public interface JSONDataValueUnmarshalEventHandler extends JSONUnmarshalEventHandler {

	static Builder builder() {
		return new Builder();
	}

	public static class Builder {

		private boolean allowFragment = false;
		private JSONUnmarshalScopeProvider scopeProvider = null;
		private DataType datatype = null;
		private boolean pruneLinks = false;

		Builder() {
		}

		public JSONDataValueUnmarshalEventHandler build() {
			// datatype must be set before build, because it is read here unconditionally.
			if (datatype.getEncodeAs() == EncodeAs.JSON) {
				if (scopeProvider != null) {
					return new JSONDataValueUnmarshalEventHandlerJson(scopeProvider, datatype, pruneLinks);
				}
				return new JSONDataValueUnmarshalEventHandlerJson(allowFragment, datatype, pruneLinks);
			}
			if (scopeProvider != null) {
				return new JSONDataValueUnmarshalEventHandlerImpl(scopeProvider, datatype);
			}
			return new JSONDataValueUnmarshalEventHandlerImpl(allowFragment, datatype);
		}

		/**
		 * Setting a scope provider resets allowFragment, and allowFragment resets the provider, so
		 * the last of the two calls decides the mode.
		 */
		public Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider) {
			this.scopeProvider = scopeProvider;
			this.allowFragment = false;
			return this;
		}

		public Builder allowFragment(boolean allowFragment) {
			this.allowFragment = allowFragment;
			this.scopeProvider = null;
			return this;
		}

		public Builder pruneLinks(boolean pruneLinks) {
			this.pruneLinks = pruneLinks;
			return this;
		}

		public Builder datatype(DataType datatype) {
			this.datatype = datatype;
			return this;
		}
	}

}
