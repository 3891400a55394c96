package oracle.dbtools.crest.model.design;

public class Note extends DesignObject {
}
