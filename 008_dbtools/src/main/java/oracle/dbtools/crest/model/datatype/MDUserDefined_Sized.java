package oracle.dbtools.crest.model.datatype;

public class MDUserDefined_Sized extends AbstractDataType {
}
