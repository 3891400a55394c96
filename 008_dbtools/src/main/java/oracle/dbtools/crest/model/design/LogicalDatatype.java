package oracle.dbtools.crest.model.design;

public class LogicalDatatype extends DesignObject {
}
