package oracle.dbtools.crest.model.design.logical;

public class FKAttributeManager {
}
