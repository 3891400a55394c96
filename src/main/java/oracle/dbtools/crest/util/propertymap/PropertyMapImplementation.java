/*
 * Implements PropertyMap over a TreeMap. Null keys are ignored by every method, so none can reach
 * the TreeMap, which would reject them. Sorted keys make getPropertyNames return names in
 * ascending order.
 */
package oracle.dbtools.crest.util.propertymap;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A property map over a sorted map, so names come back in order. Setting a null value removes
 * the property.
 */
public class PropertyMapImplementation implements PropertyMap {

    private final Map<String, String> properties = new TreeMap<String, String>();

    @Override
    public void setProperty(String key, String value) {
        // A null key changes nothing and raises no error.
        if (key == null) {
            return;
        }
        // Because null removes the key, no key is ever stored with a null value.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    @Override
    public String getProperty(String key) {
        return key == null ? null : properties.get(key);
    }

    @Override
    public boolean hasProperty(String key) {
        return key != null && properties.containsKey(key);
    }

    @Override
    public boolean hasProperty(String key, String value) {
        // A null value never matches, since no key can hold null.
        return hasProperty(key) && value != null && value.equals(properties.get(key));
    }

    @Override
    public void removeProperty(String key) {
        if (key != null) {
            properties.remove(key);
        }
    }

    @Override
    public void clearProperties() {
        properties.clear();
    }

    @Override
    public Iterator getPropertyNames() {
        // This iterates the TreeMap's own key set, so it reflects the current contents rather than
        // a snapshot.
        return properties.keySet().iterator();
    }
}
