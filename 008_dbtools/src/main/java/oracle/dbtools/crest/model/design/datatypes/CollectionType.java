package oracle.dbtools.crest.model.design.datatypes;

import oracle.dbtools.crest.model.design.DesignObject;

public class CollectionType extends DesignObject implements Datatype {
}
