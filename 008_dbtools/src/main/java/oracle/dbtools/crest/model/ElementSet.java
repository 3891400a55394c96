package oracle.dbtools.crest.model;

public interface ElementSet {
}
