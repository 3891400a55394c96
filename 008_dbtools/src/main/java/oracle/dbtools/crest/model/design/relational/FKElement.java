package oracle.dbtools.crest.model.design.relational;

public interface FKElement {
}
