package oracle.dbtools.crest.model.design.storage;

/**
 * A set of storage objects of a storage design.
 */
public interface StorageSet {

    StorageDesign getStorageDesign();

    /**
     * The storage design whose objects the set holds.
     */
    void setStorageDesign(StorageDesign storageDesign);
}
