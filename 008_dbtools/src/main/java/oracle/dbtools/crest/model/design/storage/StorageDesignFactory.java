package oracle.dbtools.crest.model.design.storage;

public class StorageDesignFactory {
}
