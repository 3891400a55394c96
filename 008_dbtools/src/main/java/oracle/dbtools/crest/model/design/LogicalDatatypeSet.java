package oracle.dbtools.crest.model.design;

public class LogicalDatatypeSet extends DesignObjectSet {
}
