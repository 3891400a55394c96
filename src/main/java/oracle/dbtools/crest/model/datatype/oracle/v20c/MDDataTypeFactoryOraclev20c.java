/*
 * Reuses the 12c factory's type creation and changes only the fallback database type used to look
 * up native types.
 */
package oracle.dbtools.crest.model.datatype.oracle.v20c;

import oracle.dbtools.crest.model.datatype.oracle.v12c.MDDataTypeFactoryOraclev12c;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.oracle.v20c.StorageDesignOraclev20c;
import oracle.dbtools.crest.util.options.Settings;

/**
 * Makes the native types of Oracle Database 21c.
 */
public class MDDataTypeFactoryOraclev20c extends MDDataTypeFactoryOraclev12c {

    public MDDataTypeFactoryOraclev20c(Settings settings) {
        super(settings);
    }

    /**
     * The inherited createType methods read this through type() whenever no dbtype is set on the
     * factory.
     */
    @Override
    protected RDBMSType getDefaultRDBMSType() {
        return StorageDesignOraclev20c.RDBMS_TYPE;
    }
}
