package oracle.dbtools.crest.model.design;

public abstract class KeyObject extends DesignObject {
}
