package oracle.dbtools.crest.model.datatype.oracle.v10g;

import oracle.dbtools.crest.model.datatype.MDDataTypeFactory;

public class MDDataTypeFactoryOraclev10g extends MDDataTypeFactory {
}
