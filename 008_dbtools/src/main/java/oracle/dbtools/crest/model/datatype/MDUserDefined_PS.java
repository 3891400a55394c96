package oracle.dbtools.crest.model.datatype;

public class MDUserDefined_PS extends AbstractDataType {
}
