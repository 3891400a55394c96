/*
 * Collects values into a list and turns them into immutable JSON arrays. add checks each non-null
 * value with the provider's isValidType and sends null to addNull. build copies the list, so the
 * builder can keep adding and build again without changing arrays already made. The nested Array
 * only wraps that copy and hands equality, hashing, emptiness and text to the list.
 */
package oracle.dbtools.json.objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.plugin.api.json.objects.JSONArray;

/**
 * Builds the immutable {@link JSONArray}s of {@link JSONObjectsProvider}.
 */
class JSONArrayBuilder implements JSONArray.Builder {

    JSONArrayBuilder(JSONObjectsProvider objects) {
        this.objects = objects;
    }

    @Override
    public JSONArray.Builder add(Object value) {
        // A null value is stored as a JSON null and is never checked against the provider.
        if (value == null) {
            return addNull();
        }
        // A value the provider refuses is not added; the exception message is just its class name.
        if (!objects.isValidType(value)) {
            throw new IllegalArgumentException(value.getClass().getName());
        }
        values.add(value);
        return this;
    }

    @Override
    public JSONArray.Builder addNull() {
        values.add(null);
        return this;
    }

    @Override
    public JSONArray build() {
        // The copy detaches the array from later add calls. The unmodifiable view keeps the list
        // behind values() from being changed by a caller who casts it.
        return new Array(Collections.unmodifiableList(new ArrayList<>(values)));
    }

    private final JSONObjectsProvider objects;
    private final List<Object> values = new ArrayList<>();

    private static final class Array implements JSONArray {

        Array(List<Object> values) {
            this.values = values;
        }

        @Override
        public boolean equals(Object obj) {
            // Arrays are equal when their lists hold equal values in the same order, even if
            // different builders made them.
            return obj instanceof Array && values.equals(((Array) obj).values);
        }

        @Override
        public int hashCode() {
            return values.hashCode();
        }

        @Override
        public boolean isEmpty() {
            return values.isEmpty();
        }

        @Override
        public String toString() {
            return values.toString();
        }

        @Override
        public Type type() {
            return Type.ARRAY;
        }

        @Override
        public Iterable<Object> values() {
            return values;
        }

        private final List<Object> values;
    }
}
