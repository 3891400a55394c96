/*
 * Common base for Oracle storage objects; it only adds two constructors that pass through to
 * StorageObject.
 */
package oracle.dbtools.crest.model.design.storage.oracle;

import oracle.dbtools.crest.model.design.storage.StorageDesign;
import oracle.dbtools.crest.model.design.storage.StorageObject;

/**
 * Base of the storage objects of Oracle databases.
 */
public abstract class AbstractStorageObjectOracle extends StorageObject {

    public AbstractStorageObjectOracle(StorageDesign storageDesign) {
        super(storageDesign);
    }

    /**
     * Passes no storage design to the superclass.
     */
    public AbstractStorageObjectOracle() {
    }
}
