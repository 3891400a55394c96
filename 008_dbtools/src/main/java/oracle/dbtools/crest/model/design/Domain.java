package oracle.dbtools.crest.model.design;

public class Domain extends DesignObject {
}
