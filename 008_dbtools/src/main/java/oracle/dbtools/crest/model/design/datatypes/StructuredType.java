package oracle.dbtools.crest.model.design.datatypes;

import oracle.dbtools.crest.model.design.DesignObject;

public class StructuredType extends DesignObject implements Datatype {
}
