package oracle.dbtools.mle_js;

/**
 * The result of visiting a node of a JavaScript parse tree: a value the visitor hands back up the
 * tree. The import/export visitor only tells whether a node was handled.
 */
public class Value {

    /**
     * Shared instances, but new Value(Boolean.TRUE) is a different object, so test with isTrue
     * instead of ==.
     */
    public static final Value TRUE = new Value(Boolean.TRUE);
    public static final Value FALSE = new Value(Boolean.FALSE);

    private final Object value;

    public Value(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public boolean isTrue() {
        // Only Boolean.TRUE counts; null, FALSE and any other object give false.
        return Boolean.TRUE.equals(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
