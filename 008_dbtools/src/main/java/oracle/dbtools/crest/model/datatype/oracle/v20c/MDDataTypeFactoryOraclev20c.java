package oracle.dbtools.crest.model.datatype.oracle.v20c;

import oracle.dbtools.crest.model.datatype.MDDataTypeFactory;

public class MDDataTypeFactoryOraclev20c extends MDDataTypeFactory {
}
