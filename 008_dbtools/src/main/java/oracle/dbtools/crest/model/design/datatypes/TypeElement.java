package oracle.dbtools.crest.model.design.datatypes;

import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;

public class TypeElement extends ContainedObjectWithDomain {
}
