package oracle.dbtools.crest.model.design.relational;

import oracle.dbtools.crest.model.design.ContainerWithKeyObject;

public abstract class FKContainer extends ContainerWithKeyObject {
}
