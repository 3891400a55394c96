/*
 * Holds modeler preferences as string pairs, seeded with the attribute id prefix, and shares one
 * default instance.
 */
package oracle.dbtools.crest.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Preferences of the modeler by name, with their defaults.
 */
public class MDPreferences {

    /**
     * Created on the first request; the synchronized getter makes concurrent first calls share a
     * single instance.
     */
    private static MDPreferences defaultInstance;

    private final Map<String, String> values = new HashMap<String, String>();

    public MDPreferences() {
        values.put("attribute id prefix", "A"); //NOT !10n
    }

    public static synchronized MDPreferences getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new MDPreferences();
        }
        return defaultInstance;
    }

    /**
     * The value, "" when not set.
     */
    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public void setString(String key, String value) {
        // A null value is stored as given, and getString then returns "" for that key.
        values.put(key, value);
    }
}
