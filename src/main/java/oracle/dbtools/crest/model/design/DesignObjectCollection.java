package oracle.dbtools.crest.model.design;

import oracle.dbtools.crest.model.ModelObject;

/**
 * A plain collection of design objects that belong to other sets: adding neither registers them
 * in the design nor changes their parent.
 */
public class DesignObjectCollection extends DesignObjectSet {

    @Override
    public void add(ModelObject object) {
        // Null and duplicates are ignored; unlike the base set, no design registration, design or
        // parent change, or set event.
        if (object != null && !elements.contains(object)) {
            elements.add(object);
        }
    }

    @Override
    public boolean remove(ModelObject object) {
        return elements.remove(object);
    }
}
