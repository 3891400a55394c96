package oracle.dbtools.json;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A JSON object. Properties keep the order they were first added in; adding a property again
 * replaces its value in place.
 */
public class JSONObject extends JSONNode {

    public JSONObject() {
        super(Type.OBJECT);
    }

    /**
     * Adds or replaces a property.
     *
     * @param name the name
     * @param value the value
     * @return this object
     */
    public JSONObject add(QName name, JSONValue<?> value) {
        // LinkedHashMap.put keeps a replaced key in its first position. The key is the whole
        // QName, so names differing only by namespace are separate properties.
        properties.put(name, new JSONProperty(name, value));
        return this;
    }

    /**
     * @return the properties, in order
     */
    public Iterable<JSONProperty> properties() {
        // A read-only view, so later adds show through it.
        return Collections.unmodifiableCollection(properties.values());
    }

    private final Map<QName, JSONProperty> properties = new LinkedHashMap<>();
}
