package oracle.dbtools.crest.model.design.storage;

import oracle.dbtools.crest.model.ObjectChangeEvent;

/**
 * Told about changes of the storage objects it listens to.
 */
public interface StorageObjectListener {

    /**
     * The event is the one passed to fireChange, re-targeted at the object.
     */
    void changed(StorageObject object, ObjectChangeEvent event);
}
