package oracle.dbtools.crest.model.design.datatypes;

import oracle.dbtools.crest.model.design.DesignPart;

public class DataTypesDesign extends DesignPart {
}
