package oracle.dbtools.crest.model;

import oracle.dbtools.crest.model.design.DesignObject;

/**
 * Told about changes of the design objects it listens to.
 */
public interface ObjectListener {

    /**
     * Called with the changed object and an event saying what kind of change it was.
     */
    void changed(DesignObject object, ObjectChangeEvent event);
}
