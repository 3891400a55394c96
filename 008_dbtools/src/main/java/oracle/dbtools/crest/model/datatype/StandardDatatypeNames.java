package oracle.dbtools.crest.model.datatype;

public class StandardDatatypeNames {
}
