package oracle.dbtools.crest.model.design.logical;

import oracle.dbtools.crest.model.design.DesignPart;

public class LogicalDesign extends DesignPart {
}
