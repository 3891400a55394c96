package oracle.dbtools.json;

/**
 * A value held by a {@link JSONObject} property or a {@link JSONArray} element.
 *
 * @param <T> the Java type of the value
 */
public class JSONValue<T> {

    /**
     * The kinds of value. A {@link #NODE} holds a nested {@link JSONNode}; a {@link #STRING} holds
     * text, or a {@link java.io.Reader} of it.
     */
    public enum Type {
        FALSE,
        NODE,
        NULL,
        NUMBER,
        STRING,
        TRUE
    }

    /**
     * Protected, so values are made through subclasses such as TrueValue.
     */
    protected JSONValue(Type type, T value) {
        this.type = type;
        this.value = value;
    }

    /**
     * @return the kind of value
     */
    public Type type() {
        return type;
    }

    /**
     * @return the value, may be null
     */
    public T value() {
        return value;
    }

    @Override
    public String toString() {
        // For example a NUMBER holding 3 prints NUMBER: 3; this is not JSON text.
        return type + ": " + value;
    }

    private final Type type;
    private final T value;
}
