package oracle.dbtools.crest.model.design.datatypes;

public interface Datatype {
}
