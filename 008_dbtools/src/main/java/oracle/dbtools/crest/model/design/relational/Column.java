package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.ContainedObjectWithDomain;

public class Column extends ContainedObjectWithDomain implements FKElement {
}
