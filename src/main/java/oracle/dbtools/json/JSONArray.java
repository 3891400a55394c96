package oracle.dbtools.json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A JSON array.
 */
public class JSONArray extends JSONNode {

    /**
     * @param values the elements, in order
     */
    public JSONArray(Iterable<JSONValue<?>> values) {
        super(Type.ARRAY);
        // The elements are copied once into a read-only list, so later changes to the source
        // iterable do not reach this array.
        final List<JSONValue<?>> elements = new ArrayList<>();
        for (JSONValue<?> value : values) {
            elements.add(value);
        }
        this.values = Collections.unmodifiableList(elements);
    }

    /**
     * @return the elements, in order
     */
    public Iterable<JSONValue<?>> values() {
        return values;
    }

    private final List<JSONValue<?>> values;
}
