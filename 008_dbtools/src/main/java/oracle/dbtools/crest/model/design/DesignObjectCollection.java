package oracle.dbtools.crest.model.design;

public class DesignObjectCollection extends DesignObjectSet {
}
