package oracle.dbtools.crest.model.design.logical;

import oracle.dbtools.crest.model.design.ContainerWithKeyObject;

public class Entity extends ContainerWithKeyObject {
}
