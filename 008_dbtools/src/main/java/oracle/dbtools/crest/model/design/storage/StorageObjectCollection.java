package oracle.dbtools.crest.model.design.storage;

public class StorageObjectCollection extends StorageObjectSet {
}
