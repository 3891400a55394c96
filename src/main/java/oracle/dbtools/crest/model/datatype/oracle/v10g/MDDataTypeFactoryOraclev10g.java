/*
 * Reuses the Oracle9i type factory as it is and changes only the database type it falls back on
 * when it looks up native types.
 */
package oracle.dbtools.crest.model.datatype.oracle.v10g;

import oracle.dbtools.crest.model.datatype.oracle.v9i.MDDataTypeFactoryOraclev9i;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.oracle.v10g.StorageDesignOraclev10g;
import oracle.dbtools.crest.util.options.Settings;

/**
 * Makes the native types of Oracle Database 10g and 11g.
 */
public class MDDataTypeFactoryOraclev10g extends MDDataTypeFactoryOraclev9i {

    public MDDataTypeFactoryOraclev10g(Settings settings) {
        super(settings);
    }

    /**
     * The inherited createType methods read this through type() whenever the factory has no dbtype
     * set.
     */
    @Override
    protected RDBMSType getDefaultRDBMSType() {
        return StorageDesignOraclev10g.RDBMS_TYPE;
    }
}
