package oracle.dbtools.rest.resource.jdbc.marshal;

import java.io.IOException;

import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.json.marshal.JSONDataValueUnmarshalHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler;
import oracle.dbtools.rest.requests.marshal.JSONRequestUnmarshalEventHandler;

/**
 * Produces one data value of a data type from the tokens of one JSON value: a scalar from its
 * text, null from JSON null, an object or array (the value of a structured type) from its JSON
 * text.
 */
public class JSONDataValueUnmarshalEventHandlerImpl extends JSONRequestUnmarshalEventHandler
		implements JSONDataValueUnmarshalEventHandler {

	public JSONDataValueUnmarshalEventHandlerImpl(JSONUnmarshalScopeProvider scopeProvider, DataType datatype) {
		super(scopeProvider);
		this.hd = new JSONDataValueUnmarshalHandler(datatype);
	}

	public JSONDataValueUnmarshalEventHandlerImpl(boolean allowFragment, DataType datatype) {
		super(allowFragment);
		this.hd = new JSONDataValueUnmarshalHandler(datatype);
	}

	@Override
	protected Acceptance process(Acceptance acceptance, JSONToken event) {
		// Once a value is rejected, later tokens are passed over and the rejection stands.
		if (acceptance == Acceptance.REJECTED) {
			return acceptance;
		}
		switch (event.type()) {
		case START_OBJECT:
		case START_ARRAY:
			// Only the outermost object or array starts the data value and a fresh text buffer.
			// Nested ones are just written into it.
			if (!hasToken()) {
				hd.startDataValue(name(), false);
				jsonText = new StringBuilder();
				jsonWriter = JSON.jsonWriter(jsonText);
			}
			jsonWriter.append(event);
			// The token stack depth is the nesting depth. When it is empty again, the outermost
			// value has closed.
			pushToken(event);
			break;
		case END_OBJECT:
		case END_ARRAY:
			// The closing token is written before the pop, so the text is complete when the stack
			// empties below.
			jsonWriter.append(event);
			popToken();
			break;
		case PROPERTY_NAME:
			jsonWriter.append(event);
			break;
		default:
			if (hasToken()) {
				// a member of an object or array
				jsonWriter.append(event);
			} else {
				// A scalar at the top level is one whole value. JSON null is flagged here and
				// text() gives it no body.
				hd.startDataValue(name(), event.type() == JSONToken.Type.NULL_VALUE);
				hd.bodyDataValue(text(event));
				hd.endDataValue();
				setResult(hd.getDataValue());
				return Acceptance.PRODUCED;
			}
			break;
		}
		// Reached after a structural token or a member. An empty stack means the object or array
		// just closed.
		if (!hasToken()) {
			// the object or array is complete
			try {
				// Flushed so that everything the writer still holds is in jsonText before it is
				// read.
				jsonWriter.flush();
			} catch (IOException e) {
				// a StringBuilder does not fail
			}
			hd.bodyDataValue(jsonText.toString());
			hd.endDataValue();
			setResult(hd.getDataValue());
			// Both are cleared so the next value starts with a new buffer and writer.
			jsonWriter = null;
			jsonText = null;
			return Acceptance.PRODUCED;
		}
		return acceptance;
	}

	/**
	 * @return the name of the property whose value this is, null for an element or the root
	 */
	private String name() {
		JSONToken scope = getScopeToken();
		// Only a property name in scope gives a name. Array elements and the root have none.
		return scope != null && scope.type() == JSONToken.Type.PROPERTY_NAME ? scope.propertyName() : null;
	}

	private static String text(JSONToken event) {
		switch (event.type()) {
		case STRING_VALUE:
			return event.stringValue();
		case NUMERIC_VALUE:
			// A number's text is its toString form, for example 1.5 gives "1.5".
			return event.numberValue().toString();
		case BOOLEAN_VALUE:
			return Boolean.toString(event.booleanValue());
		default:
			return null;
		}
	}

	private static final JSONStreamsProvider JSON = new JSONStreamsProvider();

	private final DataValueUnmarshalHandler hd;
	private StringBuilder jsonText;
	private JSONWriter jsonWriter;
}
