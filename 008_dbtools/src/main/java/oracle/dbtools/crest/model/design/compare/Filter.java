package oracle.dbtools.crest.model.design.compare;

public interface Filter {
}
