package oracle.dbtools.crest.model.design.logical;

import oracle.dbtools.crest.model.design.DesignObject;

public class Relation extends DesignObject {
}
