package oracle.dbtools.json;

import java.math.BigDecimal;

import oracle.dbtools.plugin.api.json.JSONToken;

/**
 * An immutable {@link JSONToken}. Its {@link #toString() text} is the token's
 * JSON form.
 */
public final class JSONTokenImpl implements JSONToken {

    /**
     * Private: tokens come only from the factory methods, and those without a variable part are
     * shared constants that can be compared by identity.
     */
    private JSONTokenImpl(Type type, Object value) {
        this.type = type;
        this.value = value;
    }

    /**
     * @return the {@code ]} token
     */
    public static JSONToken endArray() {
        return END_ARRAY;
    }

    /**
     * @return the <code>}</code> token
     */
    public static JSONToken endObject() {
        return END_OBJECT;
    }

    /**
     * @return the {@code false} token
     */
    public static JSONToken falseValue() {
        return FALSE;
    }

    /**
     * @return the {@code null} token
     */
    public static JSONToken nullValue() {
        return NULL;
    }

    /**
     * @param value the number
     * @return a number token
     */
    public static JSONToken numericValue(BigDecimal value) {
        return new JSONTokenImpl(Type.NUMERIC_VALUE, value);
    }

    /**
     * @param value the number
     * @return a number token
     */
    public static JSONToken numericValue(double value) {
        // The double is boxed as it is, so numberValue gives a Double here rather than a
        // BigDecimal.
        return new JSONTokenImpl(Type.NUMERIC_VALUE, Double.valueOf(value));
    }

    /**
     * @param value the number
     * @return a number token
     */
    public static JSONToken numericValue(float value) {
        return new JSONTokenImpl(Type.NUMERIC_VALUE, Float.valueOf(value));
    }

    /**
     * @param name the property name
     * @return a property name token
     */
    public static JSONToken propertyName(String name) {
        return new JSONTokenImpl(Type.PROPERTY_NAME, name);
    }

    /**
     * @return the {@code [} token
     */
    public static JSONToken startArray() {
        return START_ARRAY;
    }

    /**
     * @return the <code>{</code> token
     */
    public static JSONToken startObject() {
        return START_OBJECT;
    }

    /**
     * @param value the string, unescaped
     * @return a string token
     */
    public static JSONToken stringValue(String value) {
        return new JSONTokenImpl(Type.STRING_VALUE, value);
    }

    /**
     * @return the {@code true} token
     */
    public static JSONToken trueValue() {
        return TRUE;
    }

    @Override
    public boolean booleanValue() {
        // Each accessor throws IllegalStateException unless the token has that type; booleanValue
        // on the null token fails rather than giving false.
        return (Boolean) value(Type.BOOLEAN_VALUE);
    }

    @Override
    public Number numberValue() {
        return (Number) value(Type.NUMERIC_VALUE);
    }

    @Override
    public String propertyName() {
        return (String) value(Type.PROPERTY_NAME);
    }

    @Override
    public String stringValue() {
        return (String) value(Type.STRING_VALUE);
    }

    @Override
    public String toString() {
        switch (type) {
        case START_ARRAY:
            return "[";
        case END_ARRAY:
            return "]";
        case START_OBJECT:
            return "{";
        case END_OBJECT:
            return "}";
        case PROPERTY_NAME:
            // Names and strings are escaped and quoted again so the text is JSON; for example the
            // name a"b prints as "a\"b":.
            return "\"" + JSONEncoder.encode((String) value) + "\":";
        case STRING_VALUE:
            return "\"" + JSONEncoder.encode((String) value) + "\"";
        default:
            // Booleans and numbers print as their Java text, such as true or 1.5, and a BigDecimal
            // may print in exponent form such as 1E+3. The null token prints null because its
            // value is null.
            return String.valueOf(value);
        }
    }

    @Override
    public Type type() {
        return type;
    }

    private Object value(Type expected) {
        if (type != expected) {
            // The message names the token by its JSON text.
            throw new IllegalStateException("Expected " + expected + " but got: " + this);
        }
        return value;
    }

    private final Type type;
    private final Object value;

    /**
     * Tokens without a variable value are made once and shared; the two booleans share
     * BOOLEAN_VALUE and differ only by value.
     */
    private static final JSONToken END_ARRAY = new JSONTokenImpl(Type.END_ARRAY, null);
    private static final JSONToken END_OBJECT = new JSONTokenImpl(Type.END_OBJECT, null);
    private static final JSONToken FALSE = new JSONTokenImpl(Type.BOOLEAN_VALUE, Boolean.FALSE);
    private static final JSONToken NULL = new JSONTokenImpl(Type.NULL_VALUE, null);
    private static final JSONToken START_ARRAY = new JSONTokenImpl(Type.START_ARRAY, null);
    private static final JSONToken START_OBJECT = new JSONTokenImpl(Type.START_OBJECT, null);
    private static final JSONToken TRUE = new JSONTokenImpl(Type.BOOLEAN_VALUE, Boolean.TRUE);
}
