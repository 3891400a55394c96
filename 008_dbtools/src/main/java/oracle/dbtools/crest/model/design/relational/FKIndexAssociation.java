package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.DesignObject;

public class FKIndexAssociation extends DesignObject {
}
