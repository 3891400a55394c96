package oracle.dbtools.crest.model.datatype.oracle.v9i;

import oracle.dbtools.crest.model.datatype.MDDataType;
import oracle.dbtools.crest.model.datatype.MDDataTypeFactory;
import oracle.dbtools.crest.model.datatype.MDUserDefined_NoParams;
import oracle.dbtools.crest.model.datatype.MDUserDefined_PS;
import oracle.dbtools.crest.model.datatype.MDUserDefined_Sized;
import oracle.dbtools.crest.model.datatype.NativeDBType;
import oracle.dbtools.crest.model.datatype.StandardDatatypeNames;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.design.storage.oracle.v9i.StorageDesignOraclev9i;
import oracle.dbtools.crest.util.options.Settings;

/**
 * Makes the native types of Oracle9i. The types without parameters are shared instances; sized
 * and precision types are made per call from the native types of the logical types.
 */
public class MDDataTypeFactoryOraclev9i extends MDDataTypeFactory {

    protected final Settings settings;

    public MDDataTypeFactoryOraclev9i(Settings settings) {
        this.settings = settings;
    }

    protected RDBMSType getDefaultRDBMSType() {
        return StorageDesignOraclev9i.RDBMS_TYPE;
    }

    /**
     * The set database type wins over the default, so subclasses change only the default and never
     * this rule.
     */
    private RDBMSType type() {
        return dbtype != null ? dbtype : getDefaultRDBMSType();
    }

    @Override
    protected void initFlyWeights() {
        // Only these four names are shared instances; every other name gets a new object on each
        // call.
        for (String name : new String[] { DATE, BLOB, CLOB, NCLOB }) {
            flyweights.put(name, new MDUserDefined_NoParams(name));
        }
    }

    @Override
    protected void initHeavyWeights() {
    }

    /**
     * A sized type with the size, or a precision type with the size as precision.
     */
    @Override
    public MDDataType createType(String name, String size) {
        NativeDBType nt = StandardDatatypeNames.getNativeDBType(type(), name);
        // A type with precision but no size takes the size text as its precision, with scale 0. A
        // name the database does not know falls through to a sized type.
        if (nt != null && nt.isHasPrecision() && !nt.isHasSize()) {
            return createType(name, parseSafely(size), 0);
        }
        MDDataType dt = new MDUserDefined_Sized(name);
        dt.setSize(size);
        return dt;
    }

    /**
     * A precision type; types without precision on the database get no parameters.
     */
    @Override
    public MDDataType createType(String name, int precision, int scale) {
        NativeDBType nt = StandardDatatypeNames.getNativeDBType(type(), name);
        // A name the database does not know still gets precision and scale, but its scale flag is
        // not set here.
        if (nt != null && !nt.isHasPrecision()) {
            return new MDUserDefined_NoParams(name);
        }
        MDUserDefined_PS dt = new MDUserDefined_PS(name);
        dt.setPrecision(precision);
        dt.setScale(scale);
        if (nt != null) {
            dt.setHasScale(nt.isHasScale());
        }
        return dt;
    }
}
