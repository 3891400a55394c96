package oracle.dbtools.crest.model;

import oracle.dbtools.crest.model.design.DesignObjectSet;

/**
 * Told when elements are added to or removed from a set of design objects.
 */
public interface SetListener {

    /**
     * Called with the set that changed and an event naming the added or removed element.
     */
    void changed(DesignObjectSet set, SetEvent event);
}
