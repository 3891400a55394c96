package oracle.dbtools.crest.model.design.constraint;

import oracle.dbtools.crest.model.design.DesignObject;

public class TableLevelConstraint extends DesignObject {
}
