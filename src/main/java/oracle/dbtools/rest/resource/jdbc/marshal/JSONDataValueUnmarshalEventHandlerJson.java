/*
 * Rebuilds the JSON text of one value from a token stream and passes it to a data-value handler
 * for a JSON-encoded type. process keeps a token stack: containers are pushed and popped by their
 * end tokens, while property names wait on the stack until their value arrives. Each token is
 * appended to a text writer unless it lies inside a pruned links property. When the stack empties,
 * the text goes to the handler, the writer is reset, and PRODUCED is returned with the handler's
 * value.
 */
package oracle.dbtools.rest.resource.jdbc.marshal;

import java.io.IOException;

import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.json.marshal.JSONDataValueUnmarshalHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalEventHandler;
import oracle.dbtools.json.marshal.JSONUnmarshalScopeProvider;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.marshal.DataValueUnmarshalHandler;
import oracle.dbtools.rest.requests.marshal.JSONRequestUnmarshalEventHandler;

public class JSONDataValueUnmarshalEventHandlerJson extends JSONRequestUnmarshalEventHandler
		implements JSONDataValueUnmarshalEventHandler {

	/**
	 * Receives the start, body and end of each value; its getDataValue becomes this handler's
	 * result.
	 */
	private final DataValueUnmarshalHandler hd;
	private final JSONStreamsProvider jsonProvider = new JSONStreamsProvider();
	private JSONWriter jsonWriter;
	private StringBuilder jsonText;
	/**
	 * The root object whose links property is being skipped, or null while tokens are being
	 * written.
	 */
	private JSONToken pruneInToken = null;
	private final boolean pruneLinks;

	public JSONDataValueUnmarshalEventHandlerJson(JSONUnmarshalScopeProvider scopeProvider, DataType datatype,
			boolean pruneLinks) {
		super(scopeProvider);
		hd = new JSONDataValueUnmarshalHandler(datatype);
		jsonText = new StringBuilder();
		jsonWriter = jsonProvider.jsonWriter(jsonText);
		this.pruneLinks = pruneLinks;
	}

	public JSONDataValueUnmarshalEventHandlerJson(boolean allowFragment, DataType datatype, boolean pruneLinks) {
		super(allowFragment);
		hd = new JSONDataValueUnmarshalHandler(datatype);
		jsonText = new StringBuilder();
		jsonWriter = jsonProvider.jsonWriter(jsonText);
		this.pruneLinks = pruneLinks;
	}

	@Override
	protected JSONUnmarshalEventHandler.Acceptance process(JSONUnmarshalEventHandler.Acceptance acceptance,
			JSONToken event) {
		String name;
		switch (event.type()) {
		case START_OBJECT:
		case START_ARRAY:
			name = null;
			// A name on top means this container is a property's value, so the name is popped,
			// leaving only containers and waiting names on the stack.
			if (hasToken() && (peekToken().type() == JSONToken.Type.PROPERTY_NAME)) {
				JSONToken nameToken = popToken();
				name = nameToken.propertyName();
			}
			// startDataValue is called only when no outer container remains; nested containers
			// just extend the text.
			if (!hasToken()) {
				hd.startDataValue(name, false);
			}
			pushToken(event);
			break;
		case END_ARRAY:
		case END_OBJECT:
			if (hasToken()) {
				popToken();
			}
			break;
		case PROPERTY_NAME:
			// Only names directly inside the root object are checked, e.g. in
			// {"id":1,"links":[...]} the links entry is skipped, but a nested links is kept.
			if ((pruneInToken == null) && (tokenStackSize() == 1)) {
				final JSONToken topToken = peekToken();
				if ((topToken.type() == JSONToken.Type.START_OBJECT) && pruneLinks(event.propertyName())) {
					pruneInToken = topToken;
				}
			}
			pushToken(event);
			break;
		default:
			name = null;
			if (hasToken() && (peekToken().type() == JSONToken.Type.PROPERTY_NAME)) {
				JSONToken nameToken = popToken();
				name = nameToken.propertyName();
			}
			if (!hasToken()) {
				hd.startDataValue(name, false);
			}
			break;
		}

		// While pruning, tokens are left out of the text, including the links name itself and all
		// of its value.
		if (pruneInToken == null) {
			jsonWriter.append(event);
		}

		// After the links value closes, only the root object remains on the stack, so writing
		// resumes with the next token.
		if ((tokenStackSize() == 1) && (peekToken() == pruneInToken)) {
			pruneInToken = null;
		}

		// An empty stack means the value is complete: either a top-level scalar or the end of the
		// root container.
		if (!hasToken()) {
			try {
				jsonWriter.flush();
			} catch (IOException e) {
			}
			hd.bodyDataValue(jsonText.toString());
			hd.endDataValue();
			try {
				jsonWriter.close();
			} catch (IOException e) {
			}
			// A fresh buffer and writer let this handler read another value.
			jsonText = new StringBuilder();
			jsonWriter = jsonProvider.jsonWriter(jsonText);
			setResult(hd.getDataValue());
			acceptance = JSONUnmarshalEventHandler.Acceptance.PRODUCED;
		}

		return acceptance;
	}

	private boolean pruneLinks(String propertyName) {
		// Only the exact name links is pruned, and only when pruneLinks was set.
		return this.pruneLinks && "links".equals(propertyName);
	}

}
