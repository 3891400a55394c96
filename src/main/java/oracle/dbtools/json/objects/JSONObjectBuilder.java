/*
 * Collects named properties into an insertion-ordered map and turns them into immutable JSON
 * objects. add checks each non-null value with the provider's isValidType and sends null to
 * addNull. build copies the map, so objects already built stay as they are while the builder goes
 * on. The nested Obj wraps that copy and hands lookup, names, equality, hashing and text to it.
 */
package oracle.dbtools.json.objects;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.plugin.api.json.objects.JSONObject;

/**
 * Builds the immutable {@link JSONObject}s of {@link JSONObjectsProvider}.
 * Properties keep the order they were added in; a property added again
 * replaces the earlier value in its place.
 */
class JSONObjectBuilder implements JSONObject.Builder {

    JSONObjectBuilder(JSONObjectsProvider objects) {
        this.objects = objects;
    }

    @Override
    public JSONObject.Builder add(String propertyName, Object value) {
        // A null value is kept as a property whose value is null, so the name still shows in
        // propertyNames.
        if (value == null) {
            return addNull(propertyName);
        }
        if (!objects.isValidType(value)) {
            // The message names both the property and the refused class, and the builder is left
            // unchanged.
            throw new IllegalArgumentException(propertyName + ": " + value.getClass().getName());
        }
        // Putting a name that is already present replaces its value but keeps the name's first
        // position, since a LinkedHashMap keeps insertion order.
        properties.put(propertyName, value);
        return this;
    }

    @Override
    public JSONObject.Builder addNull(String propertyName) {
        properties.put(propertyName, null);
        return this;
    }

    @Override
    public JSONObject build() {
        // Copying into a fresh LinkedHashMap keeps the order and detaches the object from this
        // builder's later changes.
        return new Obj(Collections.unmodifiableMap(new LinkedHashMap<>(properties)));
    }

    private final JSONObjectsProvider objects;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    private static final class Obj implements JSONObject {

        Obj(Map<String, Object> properties) {
            this.properties = properties;
        }

        @Override
        public boolean equals(Object obj) {
            // Map equality ignores order, so two objects with the same properties added in a
            // different order are equal.
            return obj instanceof Obj && properties.equals(((Obj) obj).properties);
        }

        @Override
        public Object get(String propertyName) {
            // Gives null both for a property set to null and for a missing name.
            return properties.get(propertyName);
        }

        @Override
        public int hashCode() {
            return properties.hashCode();
        }

        @Override
        public boolean isEmpty() {
            return properties.isEmpty();
        }

        @Override
        public Iterable<String> propertyNames() {
            // Names come back in the order in which they were first added.
            return properties.keySet();
        }

        @Override
        public String toString() {
            return properties.toString();
        }

        @Override
        public Type type() {
            return Type.OBJECT;
        }

        private final Map<String, Object> properties;
    }
}
