package oracle.dbtools.crest.model.design.storage;

/**
 * Told about storage objects added to or removed from a storage object set.
 */
public interface StorageObjectSetListener {

    /**
     * Called with the set that changed and the object added or removed.
     */
    void changed(StorageObjectSet set, StorageObjectSetEvent event);
}
