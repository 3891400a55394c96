/*
 * Adds lookup by object id to a model object set.
 */
package oracle.dbtools.crest.model;

/**
 * A set of objects with ids.
 */
public class ModelIDObjectSet extends ModelObjectSet {

    /**
     * A linear scan returns the first element whose id matches; a null or unknown id gives null.
     */
    public ModelIDObject getByObjectID(String id) {
        if (id != null) {
            for (Object object : elements) {
                if (id.equals(((ModelIDObject) object).getObjectID())) {
                    return (ModelIDObject) object;
                }
            }
        }
        return null;
    }

    public boolean isWriteable() {
        return true;
    }
}
