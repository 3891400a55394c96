package oracle.dbtools.raptor.datatypes;

/**
 * A value with a name.
 *
 * @param <T> the type of the value
 */
public class NamedValue<T> {

    /**
     * Neither part is checked; both may be null.
     */
    public NamedValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the name, may be null
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value, may be null
     */
    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null part prints as "null", for example "null=5".
        return name + "=" + value;
    }

    private final String name;
    private final T value;
}
