package oracle.dbtools.crest.model.design.storage;

import oracle.dbtools.crest.model.ModelIDObjectSet;

/**
 * The storage designs of a relational model, one per database site used.
 */
public class StorageDesignSet extends ModelIDObjectSet {

    public StorageDesignSet() {
        // Elements of the set are described as StorageDesign.
        setElementDescriptor(StorageDesign.class);
    }
}
