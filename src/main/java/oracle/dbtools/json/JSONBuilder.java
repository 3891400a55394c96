package oracle.dbtools.json;

import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Array;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import oracle.dbtools.common.util.Hex;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Transform;
import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * A {@code JSONBuilder} is used to create JSON data. Callers create a new
 * {@code JSONBuilder} by calling a method, like
 * {@link #o(JSONOptions)}. This creates a new {@code JSONBuilder} that
 * the caller then uses to add property values to the JSON Object that they are
 * building. A "property value" can be scalar value, like an Integer, or another
 * {@code JSONBuilder}.
 * 
 * For example, the following code will create the the JSON string
 * {@code {"num":10, "age":40}}.
 * 
 * <code>JSONBuilder value =
 * JSONBuilder.o().p(new QName("num"), v(10)).p(new
 * QName("age"), v(40));</code>
 * 
 *
 */
public final class JSONBuilder {

	/**
	 * The root is fixed for the builder's lifetime. Only the options can change afterwards.
	 */
	private JSONBuilder(JSONOptions options, JSONNode root) {
		this.root = root;
		this.options = options;
	}

	/**
	 * Returns the JSONNode that this {@code JSONBuilder} is building.
	 */
	public JSONNode build() {
		return root;
	}

	/**
	 * Get the current options for this builder.
	 * 
	 * @return a {@link JSONOptions}
	 */
	public JSONOptions options() {
		return options;
	}

	/**
	 * Set the options for this builder. Any values rendered by this builder
	 * afterwards will use the new options.
	 *   
	 * @param options sets the options to use.
	 */
    public JSONBuilder options(JSONOptions options) {
    	this.options = options;
    	return this;
    }
    
	/**
	 * Adds (or upserts) a new property to the JSON Object that this builder is
	 * building. The returned value is the same {@code JSONBuilder}, allowing
	 * for calls to be chained together.
	 */
	public <T> JSONBuilder p(QName name, JSONValue<T> value) {
		object().add(name, value);
		return this;
	}

	/**
	 * Downcast type, delegate.
	 */
	@SuppressWarnings("javadoc")
	public <T> JSONBuilder p(String name, CharSequence value) {
      	// A null value is skipped unless the options include nulls. Otherwise it is stored as a
      	// STRING value that wraps null.
      	if (value == null && !options.includeNulls()) {
      		return this;
      	}
      	return p(new QName(name), v(value == null ? null : value.toString()));
	}

	/**
	 * Downcast type, delegate.
	 */
	public JSONBuilder p(String name, Object value) {
    	// A null value becomes NullValue.NULL and is always added here. The render step drops it
    	// unless the options include nulls. This chain must stay in step with v(JSONOptions,
    	// Object).
    	JSONValue<?> jsonValue = NullValue.NULL;
    	if (value != null) {
    		Class<? extends Object> type = value.getClass();
    		if (value instanceof JSONValue<?>) {
    			jsonValue = (JSONValue<?>) value;
    		} else if (type.equals(Boolean.class)) {
    			jsonValue = v((Boolean) value);
    		} else if (value instanceof Number) {
    			jsonValue = v((Number) value);
	    	} else if (type.equals(JSONBuilder.class)) {
	    		jsonValue = v((JSONBuilder) value);
	    	} else if (type.isArray()) {
	    		// A byte[] becomes a hex string. Any other array is converted element by element
	    		// with this builder's options.
	    		if (byte.class.equals(type.getComponentType())) {
	    			jsonValue = v(encode((byte[]) value));
	    		} else {
					Object[] arrayValues = toObjectArray(value);
					jsonValue = v(a(options, Iterables.transform(Iterables.<Object>iterable(arrayValues), new ObjectToJsonValue(options))));
	    		}
    		} else if (value instanceof Reader) {
	    		jsonValue = v((Reader) value);
    		} else if (value instanceof InputStream) {
	    		// Stream content is never read. Only a placeholder string is added.
	    		jsonValue = v(BINARY_DATA_OMITTED);
	    	} else {
	    		jsonValue = v(value.toString());
	    	}
    	}
    	return p(new QName(name), jsonValue);
	}

	/**
	 * Downcast type, delegate.
	 */
	public <T> JSONBuilder p(String name, Number value) {
      	if (value == null && !options.includeNulls()) {
      		return this;
      	}
      	return p(new QName(name), v(value));
	}

	public <T> JSONBuilder p(String name, URI uri) {
		if (uri != null) {
			JSONBuilder hyperlink = o(options).p("$ref", uri.toASCIIString());
			return p(new QName(name), v(hyperlink));
		}
		return this;
	}

	/*
	 * Prints this {@code JSONBuilder} as a JSON string.
	 */
	@Override
	public String toString() {
		return render(options, root);
	}

	/**
	 * Any p(...) call on a builder created by a(...) fails here, because its root is an array.
	 */
	private final JSONObject object() {
		if (root.getType() == JSONNode.Type.OBJECT) {
			return (JSONObject) root;
		} else {
			throw new IllegalStateException("This is an array");
		}
	}

	/**
	 * Called after START_ARRAY has been consumed. It reads up to and including the matching
	 * END_ARRAY and recurses for nested values. Running out of tokens first raises the eof error.
	 */
	private static JSONBuilder array(Iterator<JSONToken> json) {
		List<JSONValue<?>> values = new ArrayList<>();
		while (json.hasNext()) {
			JSONToken value  = json.next();
			switch (value.type()) {
			case STRING_VALUE:
				values.add(v(value.stringValue()));
				break;
			case NUMERIC_VALUE:
				values.add(v(value.numberValue()));
				break;
			case BOOLEAN_VALUE:
				values.add(v(value.booleanValue()));
				break;
			case NULL_VALUE:
				// A null element is kept as a STRING value wrapping null. Array values are never
				// filtered at render time.
				values.add(v((String) null));
				break;
			case START_OBJECT:
				values.add(v(object(json)));
				break;
			case START_ARRAY:
				values.add(v(array(json)));
				break;
			case END_ARRAY:
				return a(JSONOptions.DEFAULT_JSON_OPTIONS, values);
			default:
				throw JSONParser.error(value.toString(), "value", "]");
			}
		}
		throw JSONParser.eof("]");
	}

	/**
	 * Called after START_OBJECT has been consumed. Each PROPERTY_NAME must be followed by its
	 * value token. Value types not listed here are dropped without error.
	 */
	private static JSONBuilder object(Iterator<JSONToken> json) {
		JSONBuilder builder = o(JSONOptions.DEFAULT_JSON_OPTIONS);
		while (json.hasNext()) {
			JSONToken event  = json.next();
			switch (event.type()) {
			case PROPERTY_NAME:
				JSONToken value = json.next();
				switch (value.type()) {
					case STRING_VALUE:
						builder.p(event.propertyName(), v(value.stringValue()));
						break;
					case NUMERIC_VALUE:
						builder.p(event.propertyName(), v(value.numberValue()));
						break;
					case BOOLEAN_VALUE:
						builder.p(event.propertyName(), v(value.booleanValue()));
						break;
					case NULL_VALUE:
						// The value is stored as NullValue.NULL, so it is omitted at render time
						// unless the options include nulls.
						builder.p(event.propertyName(), (Object) null);
						break;
					case START_OBJECT:
						builder.p(event.propertyName(), v(object(json)));
						break;
					case START_ARRAY:
						builder.p(event.propertyName(), v(array(json)));
						break;
					default:
						/* no-op */
						break;
					}
				break;
			case END_OBJECT:
				return builder;
			default:
				throw JSONParser.error(event.toString(), "value", "}");
			}
		}
		throw JSONParser.eof("}");
	}

	/**
	 * Converts a ({@link JSONToken}) iterator, from the parser,
	 * into a {@code JSONNode}.
	 *
	 * @param json the iterator from the parser.
	 * @return a {@code JSONNode}, or {@code null} if the iterator is empty.
	 */
	public static JSONNode build(Iterator<JSONToken> json) {
		// An empty iterator yields null. Any non-empty input must begin with START_OBJECT or
		// START_ARRAY.
		JSONNode node = null;
		if (json.hasNext()) {
			JSONBuilder builder = null;
			final JSONToken event = json.next();
			if (JSONToken.Type.START_OBJECT == event.type()) {
				builder = object(json);
			} else if (JSONToken.Type.START_ARRAY == event.type()) {
				builder = array(json);
			} else {
				throw JSONParser.error(event.toString(), "{", "[");
			}
			node = builder.build();
		}
		return node;
	}

	/**
	 * Create a new {@code JSONArray}; the arguments are property values to add.
	 *
	 * @param values the list of JSONValues
	 * @return the new {@code JSONBuilder}
	 */	
	public static JSONBuilder a(Iterable<JSONValue<?>> values) {
		return a(JSONOptions.DEFAULT_JSON_OPTIONS, values);
	}

	/**
	 * Create a new {@code JSONArray}; the arguments are the values to add.
	 *
	 * @param options the options for the new array.
	 * @param values the list of JSONValues
	 * @return the new {@code JSONBuilder}
	 */
	public static JSONBuilder a(final JSONOptions options, Iterable<JSONValue<?>> values) {
		return new JSONBuilder(options, new JSONArray(values));
	}

	/**
	 * Create a new {@code JSONArray}; the arguments are the values to add. Each value will be converted
	 * to a {@link JSONValue} using the system default options.
	 *
	 * @param values the list of values to add
	 * @return the new {@link JSONBuilder}
	 */
	public static <T> JSONBuilder a(T ... values ) {
		return a(JSONOptions.DEFAULT_JSON_OPTIONS, values);
	}

	/**
	 * Create a new {@code JSONArray}; the arguments are the values to add. Each value will be converted
	 * to a {@link JSONValue} using the (given) options.
	 *
	 * @param options the options
	 * @param values the list of values to add
	 * @return the new {@link JSONBuilder}
	 */
	public static <T> JSONBuilder a(final JSONOptions options, T ... values ) {
		return a(options, Iterables.transform(Arrays.asList(values), new Transform<T, JSONValue<?>>() {
			@Override
			public JSONValue<?> apply(T x) {
				return v(options, x);
			}
		}));
	}

	/**
	 * Create a new, empty {@code JSONObject} using the default options.
	 *
	 * @return the new {@code JSONBuilder}
	 */	
	public static JSONBuilder o() {
		return o(JSONOptions.DEFAULT_JSON_OPTIONS);
	}
	/**
	 * Create a new, empty {@code JSONObject}.
	 *
	 * @param options the options to use on the new object
	 * @return the new {@code JSONBuilder}
	 */	
	public static JSONBuilder o(JSONOptions options) {
		return new JSONBuilder(options, new JSONObject());
	}

	/**
	 * Renders/writes properties using the given {@code JSONRenderer},
	 * and options.
	 * 
	 * @param stream the stream to write to.
	 * @param options
	 * @param properties the properties to render
	 */
	public static void render(JSONRenderer stream, JSONOptions options, Iterable<JSONProperty> properties) {
    	for (JSONProperty property : properties) {
    	  	JSONValue<?> value = property.value();
    	  	// A property is omitted when its value is NULL or wraps null, unless the options
    	  	// include nulls. This also removes STRING values that wrap null.
    	  	if (options.includeNulls() || !(value.type() == JSONValue.Type.NULL || value.value() == null)) {
    	  		stream.name(property.name());
    	  		render(stream, options, value);
    	  	}
		}
	}

	/*
	 * Renders a {@code JSONNode} as a {@code JSONRenderer} using the given options.
	 */
	public static void render(JSONRenderer stream, JSONOptions options, JSONNode node) {
		if (node.getType() == JSONNode.Type.OBJECT) {
			JSONObject object = (JSONObject) node;
			stream.start();
			render(stream, options, object.properties());
			stream.end();
		} else {
			// Every node that is not an object is treated as a JSONArray.
			Iterable<JSONValue<?>> values = ((JSONArray) node).values();
			stream.startArray();
			for (JSONValue<?> value : values) {
				render(stream, options, value);
			}
			stream.endArray();
		}
	}

	/**
	 * Returns the JSON representation of the {@code JSONNode}
	 * using the default options.
	 * 
	 * @param object the JSON node to render
	 * 
	 * @return JSON representation as a string
	 */
	public static String render(JSONNode object) {
		return render(JSONOptions.DEFAULT_JSON_OPTIONS, object);
	}

	/**
	 * Returns the JSON representation of the {@code JSONNode}
	 * 
	 * @param options the options to use
	 * @param object the node to render
	 * @return JSON representation as a string
	 */
	public static String render(JSONOptions options, JSONNode object) {
    	StringBuilder builder = new StringBuilder();
		JSONFormatter formatter = new JSONFormatter(builder);
    	render(formatter, options, object);
        // Flush before reading the StringBuilder so that buffered output is included.
        formatter.flush(true);
        return builder.toString();
    }

	public static byte[] toByteArray(JSONOptions options, JSONNode object) {
		String text = render(options, object);
		byte[] octets = Text.getBytes(text);
		return octets;
	}

	/**
	 * Create a JSON Boolean.
	 * 
	 * @param value the value to wrap.
	 * @return the new {@link JSONValue}
	 */
	public static JSONValue<?> v(Boolean value) {
		// A null Boolean cannot be passed here, because unboxing it throws NullPointerException.
		return value ? TrueValue.TRUE : FalseValue.FALSE;
	}
	
	/**
	 * Create a JSON String.
	 * 
	 * @param value the value to wrap.
	 * @return the new {@link JSONValue}
	 */
	public static JSONValue<?> v(byte[] value) {
		// A null array yields a STRING value that wraps null.
		return v(encode(value));
	}

	/**
	 * Create a JSON Object.
	 * 
	 * @param value the JSON to wrap.
	 * @return the new {@link JSONValue}
	 */
	public static JSONValue<?> v(JSONBuilder value) {
		// Only the node is kept. The nested builder's options are dropped, and the options of the
		// outer render call apply.
		return new JSONValue<>(JSONValue.Type.NODE, value.build());
	}

	/**
	 * Create a JSON Number.
	 * 
	 * @param value the value to wrap.
	 * @return the new {@link JSONValue}
	 */
	public static JSONValue<?> v(Number value) {
		return new JSONValue<>(JSONValue.Type.NUMBER, value);
	}

	/**
	 * Create a {@link JSONValue} from the (Java) value using the given options.
	 * 
	 * @param value the value to wrap / convert.
	 * @return the new {@link JSONValue}
	 */
	private static JSONValue<?> v(JSONOptions options, Object value) {
		// Uses the same conversion order as p(String, Object). Exact class checks are used for
		// Boolean and JSONBuilder.
		if (value == null) {
			return NullValue.NULL;
		}
		Class<? extends Object> type = value.getClass();
		if (type.equals(Boolean.class)) {
			return v((Boolean) value);
		} else if (value instanceof Number) {
			return v((Number) value);
    	} else if (type.equals(JSONBuilder.class)) {
    		return v((JSONBuilder) value);
    	} else if (type.isArray()) {
    		if (byte.class.equals(type.getComponentType())) {
    			return v(encode((byte[]) value));
    		} else {
				Object[] arrayValues = toObjectArray(value);
				return v(a(options, Iterables.transform(Iterables.<Object>iterable(arrayValues), new ObjectToJsonValue(options))));
    		}
		} else if (value instanceof Reader) {
    		return v((Reader) value);
		} else if (value instanceof InputStream) {
			return v(BINARY_DATA_OMITTED);
    	} else {
    		return v(value.toString());
    	}
	}

	public static JSONValue<?> v(Reader value) {
		return new JSONValue<>(JSONValue.Type.STRING, value);
	}

	public static JSONValue<?> v(String value) {
		return new JSONValue<>(JSONValue.Type.STRING, value);
	}

	private static String encode(byte[] value) {
    	if (value == null) {
    		return null;
    	} else {
    		return Hex.encode(value);
    	}
	}

	private static Object[] toObjectArray(Object array) {
		if (array instanceof Object[]) {
			return (Object[]) array;
		}
		Object[] values = new Object[Array.getLength(array)];
		for (int i = 0; i < values.length; i++) {
			values[i] = Array.get(array, i);
		}
		return values;
	}

	/**
	 * The default branch covers STRING values. A Reader is passed through to the renderer, and any
	 * other object is written via toString().
	 */
	private static void render(JSONRenderer stream, JSONOptions options, JSONValue<?> value) {
      	Object theValue = value.value();
	  	switch (value.type()) {
	  	case FALSE:
	  	case TRUE:
	  		stream.value((Boolean) theValue);
	  		break;
	  	case NULL:
	  		stream.value((String) null);
	  		break;
	  	case NUMBER:
	  		stream.value((Number) theValue);
	  		break;	  	
	  	case NODE:
	  		render(stream, options, (JSONNode) theValue);
	  		break;
	  	default:
	  		if (theValue == null) {
		  		stream.value((String) null);
	  			break;
	  		} else if (theValue instanceof Reader) {
	  			stream.value((Reader) theValue);
		  		break;
		  	}
	  		stream.value(theValue.toString());
	  		break;
	  	}
	}

	private JSONOptions options = JSONOptions.DEFAULT_JSON_OPTIONS;
	private final JSONNode root;
	public final static String TEXT = "$t";
	private final static String BINARY_DATA_OMITTED  = "...binary data omitted...";

	/**
	 * Carries the options so that elements of nested arrays are converted with the same options as
	 * the enclosing array.
	 */
	private static class ObjectToJsonValue implements Transform<Object, JSONValue<?>> {
		private final JSONOptions options;

		private ObjectToJsonValue(JSONOptions options) {
			this.options = options;
		}

		@Override
		public JSONValue<?> apply(Object x) {
			return JSONBuilder.v(options, x);
		}
	}
}
