package oracle.dbtools.crest.model.datatype;

public interface MDDataType {
}
