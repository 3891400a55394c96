package oracle.dbtools.crest.model.design;

public class Label extends DesignObject {
}
