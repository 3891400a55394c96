package oracle.dbtools.crest.model.design.storage;

import oracle.dbtools.crest.model.ModelIDObject;

public class RDBMSSite extends ModelIDObject {
}
