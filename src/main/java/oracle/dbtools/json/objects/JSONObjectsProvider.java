/*
 * Converts JSON between three forms: text or byte input, trees of JSONNode values, and arbitrary
 * object graphs written through a JSONWriter. Every read overload wraps its input in a JSONReader
 * from the streams field and hands it to the token-iterator read, which sends the first token to
 * parseObject or parseArray; these two recurse into each other and fill builders from this
 * provider. Every write overload gets a JSONWriter from streams and goes through write(JSONWriter,
 * Object), which adapts the value through the objects field and dispatches by runtime type to
 * private overloads that call it back for each child. The three fields are set once at
 * construction and are not changed afterwards.
 */
package oracle.dbtools.json.objects;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Date;
import java.util.Iterator;

import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.PrimitiveTypes;
import oracle.dbtools.json.JSONStreamsProvider;
import oracle.dbtools.json.marshal.JSONDataValueMarshalHandler;
import oracle.dbtools.objects.IterableContainer;
import oracle.dbtools.objects.MapContainer;
import oracle.dbtools.objects.ObjectGraphs;
import oracle.dbtools.objects.impl.ObjectGraphsProvider;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.json.JSONIOException;
import oracle.dbtools.plugin.api.json.JSONReader;
import oracle.dbtools.plugin.api.json.JSONStreams;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.plugin.api.json.JSONWriter;
import oracle.dbtools.plugin.api.json.objects.JSONArray;
import oracle.dbtools.plugin.api.json.objects.JSONNode;
import oracle.dbtools.plugin.api.json.objects.JSONObject;
import oracle.dbtools.plugin.api.json.objects.JSONObjects;
import oracle.dbtools.raptor.datatypes.DataValue;

/*
 * Creates Strongly Typed Objects
 */
@Provides
public class JSONObjectsProvider implements JSONObjects {
	/**
	 * Creates an instance that does not write SDO geometries as GeoJSON.
	 * 
	 */
	public JSONObjectsProvider() {
		// Uses the shared static STREAMS and OBJECTS defaults declared at the bottom of the class,
		// with GeoJSON output for SDO geometries turned off.
		this(STREAMS, OBJECTS, false);
	}

	/**
	 * Injection constructor; sdoToGeoJSON only changes how DataValue instances are marshalled.
	 */
	@Inject
	JSONObjectsProvider(
			JSONStreams streams,
			ObjectGraphs objects,
			@Named("json.sdo.geometry.output.geojson") boolean sdoToGeoJSON) {
		this.streams = streams;
		this.objects = objects;
		this.sdoToGeoJSON = sdoToGeoJSON;
	}

	@Override
	public JSONArray.Builder array() {
		return new JSONArrayBuilder(this);
	}

	@Override
	public JSONObject.Builder object() {
		return new JSONObjectBuilder(this);
	}

	@Override
	public JSONNode read(CharSequence text) {
		JSONReader reader = streams.jsonReader(text);
		return read(reader);
	}

	@Override
	public JSONNode read(InputStream stream) throws JSONIOException {
		JSONReader reader = streams.jsonReader(stream);
		return read(reader);
	}

	/**
	 * Only the first token is inspected here, and an empty iterator yields null instead of an
	 * error. A scalar first token, such as a number, throws an IllegalStateException whose message
	 * reads "Expected one of: <<{,[>> but got: <<...>>". Tokens after the matching closing token
	 * are left unread in the iterator.
	 */
	@Override
	public JSONNode read(Iterator<JSONToken> json) {
		JSONNode node = null;
		if (json.hasNext()) {
			JSONToken event = json.next();
			if (JSONToken.Type.START_OBJECT == event.type()) {
				node = parseObject(json); // waiting for }
			} else if (JSONToken.Type.START_ARRAY == event.type()) {
				node = parseArray(json); // waiting for ]
			} else {
				throw error(event.toString(), "{", "[");
			}
		}
		return node;
	}

	@Override
	public JSONNode read(Reader stream) throws JSONIOException {
		JSONReader reader = streams.jsonReader(stream);
		return read(reader);
	}

	@Override
	public void write(Appendable stream, JSONNode node) throws JSONIOException {
		JSONWriter writer = streams.jsonWriter(stream);
		write(writer, node);
	}

	@Override
	public void write(Appendable stream, Object objectGraph) throws JSONIOException {
		JSONWriter writer = streams.jsonWriter(stream);
		write(writer, objectGraph);
	}

	@Override
	public void write(JSONWriter writer, JSONNode node) {
		// Only ARRAY and OBJECT nodes produce output; any other node type writes nothing, not even
		// a null.
		switch (node.type()) {
		case ARRAY:
			write(writer, (JSONArray) node);
			break;
		case OBJECT:
			write(writer, (JSONObject) node);
			break;
		default:
			break;
		}
	}

	@Override
	public void write(JSONWriter writer, Object value) {
		// Adapting comes first so the type chain below sees the adapted form, and a value that is
		// null before or after adapting becomes JSON null. JSONObject and JSONArray are tested
		// before MapContainer and IterableContainer, so a value that matches both is written by
		// the JSON model overloads. A Date is written as the string PrimitiveTypes produces. Any
		// type not listed throws IllegalArgumentException carrying the class name.
		if ((value = adapt(value)) == null) {
			writer.nullValue();
		} else if (value instanceof CharSequence) {
			writer.value((CharSequence) value);
		} else if (value instanceof Number) {
			writer.value((Number) value);
		} else if (value instanceof Boolean) {
			writer.value((Boolean) value);
		} else if (value instanceof Date) {
			String text = PrimitiveTypes.valueOf((Date) value, String.class);
			writer.value(text);
		} else if (value instanceof DataValue) {
			write(writer, (DataValue) value);
		} else if (value instanceof JSONObject) {
			write(writer, (JSONObject) value);
		} else if (value instanceof JSONArray) {
			write(writer, (JSONArray) value);
		} else if (value instanceof MapContainer) {
			write(writer, (MapContainer) value);
		} else if (value instanceof IterableContainer) {
			write(writer, (IterableContainer) value);
		} else {
			throw new IllegalArgumentException(value.getClass().getName());
		}
	}

	@Override
	public void write(OutputStream stream, JSONNode node) throws JSONIOException {
		JSONWriter writer = streams.jsonWriter(stream);
		write(writer, node);
	}

	@Override
	public void write(OutputStream stream, Object objectGraph) throws JSONIOException {
		JSONWriter writer = streams.jsonWriter(stream);
		write(writer, objectGraph);
	}

	boolean isValidType(Object value) {
		boolean valid;
		// Each test assigns its result to valid, and the empty branches only stop the chain at the
		// first match. Types outside the four fixed kinds are judged by objects.isLegal on their
		// class.
		if (valid = value instanceof CharSequence) {
		} else if (valid = value instanceof Number) {
		} else if (valid = value instanceof Boolean) {
		} else if (valid = value instanceof JSONNode) {
		} else {
			valid = objects.isLegal(value.getClass());
		}
		return valid;
	}

	private Object adapt(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof JSONNode) { // common case for JSONObject builders
			return value;
		}
		return objects.adapt(value); // could still be a JSONNode
	}

	private IllegalStateException eof(CharSequence... expected) {
		return error("EOF", expected);
	}

	/**
	 * For example, error("1", "value", "]") yields "Expected one of: <<value,]>> but got: <<1>>".
	 */
	private IllegalStateException error(CharSequence actual, CharSequence... expected) {
		StringBuilder b = new StringBuilder("Expected one of: <<");
		for (int i = 0; i < expected.length; i++) {
			b.append(expected[i]);
			if (i < expected.length - 1) {
				b.append(",");
			}
		}
		b.append(">> but got: <<");
		b.append(actual);
		b.append(">>");
		return new IllegalStateException(b.toString());
	}

	/**
	 * Called just after START_ARRAY has been consumed. It reads up to the matching END_ARRAY and
	 * recurses for nested containers, so on return the iterator sits just past this array. A
	 * PROPERTY_NAME or END_OBJECT token here is an error, and so is running out of tokens before
	 * the closing bracket.
	 */
	private JSONArray parseArray(Iterator<JSONToken> json) {
		JSONArray.Builder values = array();
		while (json.hasNext()) {
			JSONToken value = json.next();
			switch (value.type()) {
			case END_ARRAY:
				return values.build();
			case START_ARRAY:
				values.add(parseArray(json));
				break;
			case START_OBJECT:
				values.add(parseObject(json));
				break;
			case BOOLEAN_VALUE:
				values.add(Boolean.valueOf(value.booleanValue()));
				break;
			case NUMERIC_VALUE:
				values.add(value.numberValue());
				break;
			case STRING_VALUE:
				values.add(value.stringValue());
				break;
			case NULL_VALUE:
				values.addNull();
				break;
			default:
				throw error(value.toString(), "value", "]");
			}
		}
		throw eof("]");
	}

	/**
	 * Called just after START_OBJECT has been consumed. Each PROPERTY_NAME must be followed at
	 * once by its value token. Names are handed to the builder as they arrive, with no duplicate
	 * check here.
	 */
	private JSONObject parseObject(Iterator<JSONToken> json) {
		JSONObject.Builder b = object();
		while (json.hasNext()) {
			JSONToken event = json.next();
			switch (event.type()) {
			case END_OBJECT:
				return b.build();
			case PROPERTY_NAME:
				JSONToken value = json.next();
				switch (value.type()) {
				case STRING_VALUE:
					b.add(event.propertyName(), value.stringValue());
					break;
				case NUMERIC_VALUE:
					b.add(event.propertyName(), value.numberValue());
					break;
				case BOOLEAN_VALUE:
					b.add(event.propertyName(), Boolean.valueOf(value.booleanValue()));
					break;
				case START_OBJECT:
					b.add(event.propertyName(), parseObject(json));
					break;
				case START_ARRAY:
					b.add(event.propertyName(), parseArray(json));
					break;
				case NULL_VALUE:
					b.addNull(event.propertyName());
					break;
				default:
					throw error(event.toString(), "value");
				}
				break;
			default:
				throw error(event.toString(), "value", "}");
			}
		}
		throw eof("}");
	}

	/**
	 * Each element goes back through write(JSONWriter, Object), so nested values are also adapted
	 * and dispatched.
	 */
	private void write(JSONWriter writer, IterableContainer iterable) {
		writer.startArray();
		for (Object value : iterable.elements()) {
			write(writer, value);
		}
		writer.endArray();
	}

	private void write(JSONWriter writer, JSONArray array) {
		writer.startArray();
		for (Object value : array.values()) {
			write(writer, value);
		}
		writer.endArray();
	}

	private void write(JSONWriter writer, JSONObject object) {
		writer.startObject();
		for (String propertyName : object.propertyNames()) {
			writer.propertyName(propertyName);
			Object value = object.get(propertyName);
			write(writer, value);
		}
		writer.endObject();
	}

	/**
	 * Keys become property names in the order keySet iterates them.
	 */
	private void write(JSONWriter writer, MapContainer map) {
		writer.startObject();
		for (String propertyName : map.keySet()) {
			writer.propertyName(propertyName);
			Object value = map.get(propertyName);
			write(writer, value);
		}
		writer.endObject();
	}

	private void write(JSONWriter writer, DataValue value) {
		// A new handler is created for each value and carries the sdoToGeoJSON setting.
		JSONDataValueMarshalHandler handler = new JSONDataValueMarshalHandler(writer, sdoToGeoJSON);
		handler.marshal(value);		
	}

	/**
	 * Shared defaults, used only by the public no-argument constructor.
	 */
	private static final ObjectGraphs OBJECTS = new ObjectGraphsProvider(Immutables.maps());
	private static final JSONStreams STREAMS = new JSONStreamsProvider();
	
	private final ObjectGraphs objects;
	private final JSONStreams streams;
	private final boolean sdoToGeoJSON;
}
