package oracle.dbtools.crest.model.datatype.oracle.v12c;

import oracle.dbtools.crest.model.datatype.MDDataTypeFactory;

public class MDDataTypeFactoryOraclev12c extends MDDataTypeFactory {
}
