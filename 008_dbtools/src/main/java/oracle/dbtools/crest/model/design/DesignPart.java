package oracle.dbtools.crest.model.design;

import oracle.dbtools.crest.model.ModelIDObject;

public abstract class DesignPart extends ModelIDObject {
}
