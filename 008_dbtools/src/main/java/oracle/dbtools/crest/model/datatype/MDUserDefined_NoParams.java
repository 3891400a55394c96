package oracle.dbtools.crest.model.datatype;

public class MDUserDefined_NoParams extends AbstractDataType {
}
