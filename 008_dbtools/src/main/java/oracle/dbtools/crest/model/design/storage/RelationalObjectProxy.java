package oracle.dbtools.crest.model.design.storage;

public abstract class RelationalObjectProxy extends StorageObject {
}
