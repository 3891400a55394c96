package oracle.dbtools.crest.model.design.storage;

import oracle.dbtools.crest.model.ModelIDObject;

public abstract class StorageObject extends ModelIDObject {
}
