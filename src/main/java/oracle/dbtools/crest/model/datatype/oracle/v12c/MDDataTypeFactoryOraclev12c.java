/*
 * Reuses the 10g factory's type creation and changes only the fallback database type against which
 * native type names are resolved.
 */
package oracle.dbtools.crest.model.datatype.oracle.v12c;

import oracle.dbtools.crest.model.datatype.oracle.v10g.MDDataTypeFactoryOraclev10g;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.oracle.v12c.StorageDesignOraclev12c;
import oracle.dbtools.crest.util.options.Settings;

/**
 * Makes the native types of Oracle Database 12c and 12c Release 2.
 */
public class MDDataTypeFactoryOraclev12c extends MDDataTypeFactoryOraclev10g {

    public MDDataTypeFactoryOraclev12c(Settings settings) {
        super(settings);
    }

    /**
     * type() returns this when dbtype is null, so the size and precision choices in createType
     * follow StorageDesignOraclev12c's database type.
     */
    @Override
    protected RDBMSType getDefaultRDBMSType() {
        return StorageDesignOraclev12c.RDBMS_TYPE;
    }
}
