package oracle.dbtools.crest.model.design;

public abstract class ContainerObject extends DesignObject {
}
