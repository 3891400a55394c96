package oracle.dbtools.crest.model.design.storage;

public class Trigger extends StorageObject {
}
