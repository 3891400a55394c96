package oracle.dbtools.crest.model.design;

public abstract class ContainedObject extends DesignObject {
}
