package oracle.dbtools.crest.model.design.constraint;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list of allowed values, each with a description. LIKE patterns are kept with the description
 * "LIKE".
 */
public class ConstraintEnumeration {

    public static final String LIKE = "LIKE"; //NOT !10n

    private final Map<String, String> valuesDescriptionMap = new LinkedHashMap<String, String>();

    public void add(String value) {
        add(value, "");
    }

    public void add(String value, String description) {
        // A repeated value replaces its description but keeps its first position. A null
        // description is stored as "".
        valuesDescriptionMap.put(value, description == null ? "" : description);
    }

    /**
     * The values in the order they were added, with their descriptions.
     */
    public Map<String, String> getValuesDescriptionMap() {
        // This returns the map itself, so changes made through it change the list.
        return valuesDescriptionMap;
    }

    public boolean isEmpty() {
        return valuesDescriptionMap.isEmpty();
    }
}
