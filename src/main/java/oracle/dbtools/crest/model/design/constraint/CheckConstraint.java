package oracle.dbtools.crest.model.design.constraint;

import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.crest.model.ModelObject;
import oracle.dbtools.crest.model.design.storage.RDBMSType;

/**
 * A check condition with a generic text and a text per database type.
 */
public class CheckConstraint extends ModelObject {

    private String genericConstraint = "";
    private final Map<RDBMSType, String> implementations = new LinkedHashMap<RDBMSType, String>();

    public String getGenericConstraint() {
        return genericConstraint;
    }

    /**
     * Sets the condition for the database type; the first one given is also the generic text.
     */
    public void add(RDBMSType type, String text) {
        // A second text for the same type replaces the first. The types keep the order they were
        // first added in.
        implementations.put(type, text);
        // The generic text is set once, from the first non-null, non-empty text. A null or empty
        // first text leaves it to the next one.
        if (genericConstraint.isEmpty()) {
            genericConstraint = text == null ? "" : text;
        }
    }

    /**
     * The database types that have their own text.
     */
    public Object[] getTypes() {
        return implementations.keySet().toArray();
    }

    /**
     * The condition for the database type: its own text, or the generic one.
     */
    public String getImplementationFor(RDBMSType type) {
        String text = implementations.get(type);
        // A type mapped to null also falls back to the generic text.
        return text != null ? text : genericConstraint;
    }
}
