package oracle.dbtools.crest.model.datatype.oracle.v9i;

import oracle.dbtools.crest.model.datatype.MDDataTypeFactory;

public class MDDataTypeFactoryOraclev9i extends MDDataTypeFactory {
}
