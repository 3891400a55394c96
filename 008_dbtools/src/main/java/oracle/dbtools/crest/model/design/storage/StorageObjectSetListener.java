package oracle.dbtools.crest.model.design.storage;

public interface StorageObjectSetListener {
}
