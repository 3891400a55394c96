package oracle.dbtools.crest.model.design;

public class DomainSet extends DesignObjectSet {
}
