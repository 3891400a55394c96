package oracle.dbtools.crest.model.design;

public abstract class ContainerWithKeyObject extends ContainerObject {
}
