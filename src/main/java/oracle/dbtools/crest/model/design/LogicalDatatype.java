package oracle.dbtools.crest.model.design;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.crest.model.datatype.NativeDBType;
import oracle.dbtools.crest.model.design.datatypes.Datatype;

/**
 * A logical type, such as VARCHAR or NUMERIC, with the native types it maps to. Logical types are
 * system objects shared by all designs.
 */
public class LogicalDatatype extends DesignObject implements Datatype {

    public static final String TYPE_NAME = "LogicalDatatype"; //NOT !10n

    /**
     * The first native type per database family is the one the logical type maps to; the others
     * are other native names of the same type.
     */
    private final List<NativeDBType> nativeTypes = new ArrayList<NativeDBType>();

    /**
     * Id and name stay unset until set.
     */
    public LogicalDatatype() {
    }

    public LogicalDatatype(String id, String name) {
        setObjectID(id);
        setName(name);
    }

    /**
     * Duplicates are not rejected. The order of adding decides which type getNativeType returns
     * for a database type.
     */
    public void addNativeType(NativeDBType nativeType) {
        nativeTypes.add(nativeType);
    }

    /**
     * The native type this logical type maps to on the named database type, or null.
     */
    public NativeDBType getNativeType(String rdbmsName) {
        // The first native type that applies to the database type wins.
        for (NativeDBType nt : nativeTypes) {
            if (nt.appliesTo(rdbmsName)) {
                return nt;
            }
        }
        return null;
    }

    /**
     * True when one of the native names of this type on the database type matches, ignoring case.
     */
    public boolean hasNativeType(String nativeName, String rdbmsName) {
        for (NativeDBType nt : nativeTypes) {
            // Every native type for the database type counts, not only the first, and names ignore
            // case, so "varchar2" matches "VARCHAR2".
            if (nt.appliesTo(rdbmsName) && nt.getName().equalsIgnoreCase(nativeName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSystemObject() {
        return true;
    }

    @Override
    public String getObjectTypeName() {
        return TYPE_NAME;
    }

    @Override
    public String getIDPrefix() {
        // Object ids of logical types start with "LOGDT".
        return "LOGDT"; //NOT !10n
    }
}
