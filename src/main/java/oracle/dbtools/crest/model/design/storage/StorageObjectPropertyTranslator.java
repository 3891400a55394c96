package oracle.dbtools.crest.model.design.storage;

import oracle.dbtools.crest.util.propertymap.PropertyTranslator;

/**
 * A property translator for storage object references, which resolves names within the storage
 * design of the object being changed.
 */
public interface StorageObjectPropertyTranslator extends PropertyTranslator {

    /**
     * The design whose objects the translator resolves names against.
     */
    void setStorageDesign(StorageDesign storageDesign);
}
