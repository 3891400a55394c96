package oracle.dbtools.crest.model.design;

import oracle.dbtools.crest.model.ModelIDObject;

public abstract class DesignObject extends ModelIDObject {
}
