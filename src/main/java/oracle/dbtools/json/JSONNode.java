package oracle.dbtools.json;

/**
 * A JSON container: an object or an array, built by {@link JSONBuilder}.
 */
public abstract class JSONNode {

    /**
     * The kinds of container.
     */
    public enum Type {
        ARRAY,
        OBJECT
    }

    /**
     * Package-private, so subclasses must live in this package.
     */
    JSONNode(Type type) {
        this.type = type;
    }

    /**
     * @return the kind of container
     */
    public Type getType() {
        return type;
    }

    @Override
    public String toString() {
        // toString gives whatever JSONBuilder.render gives.
        return JSONBuilder.render(this);
    }

    private final Type type;
}
