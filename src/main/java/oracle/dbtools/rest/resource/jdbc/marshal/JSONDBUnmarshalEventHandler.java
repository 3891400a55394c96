/*
 * Declares an unmarshal event handler for named parameters whose builder also takes a map from
 * property names to database data types. Each setter returns this narrowed builder, so chained
 * calls can still reach dataTypeMap.
 */
package oracle.dbtools.rest.resource.jdbc.marshal;

import java.util.Map;

import oracle.dbtools.json.marshal.JSONParameterUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.raptor.datatypes.DataType;

public interface JSONDBUnmarshalEventHandler extends JSONParameterUnmarshalEventHandler {

	public interface Builder extends JSONParameterUnmarshalEventHandler.Builder {
		@Override
		JSONDBUnmarshalEventHandler build();

		@Override
		JSONDBUnmarshalEventHandler.Builder scopeProvider(JSONUnmarshalScopeProvider scopeProvider);

		@Override
		JSONDBUnmarshalEventHandler.Builder allowFragment(boolean allowFragment);

		@Override
		Builder pruneLinks(boolean pruneLinks);

		/**
		 * Supplies the name-to-type map that decides which properties the built handler will take.
		 */
		JSONDBUnmarshalEventHandler.Builder dataTypeMap(Map<String, DataType> dataTypeMap);
	}

}
