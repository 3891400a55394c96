package oracle.dbtools.crest.imports;

import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.crest.model.design.LogicalDatatype;
import oracle.dbtools.crest.model.design.storage.RDBMSType;

/**
 * Extra mappings from data type names met during import to logical types, per kind of database.
 * Names without a mapping here are resolved through the native types of the logical types.
 */
public class MappingDatatypeNameLogicalDataType {

    private static final Map<String, LogicalDatatype> MAPPINGS = new HashMap<String, LogicalDatatype>();

    private MappingDatatypeNameLogicalDataType() {
    }

    /**
     * The logical type mapped for the type name on the kind of database, or null.
     */
    public static synchronized LogicalDatatype getLogicalDatatype(RDBMSType type, String name) {
        if (type == null || name == null) {
            return null;
        }
        return MAPPINGS.get(key(type, name));
    }

    private static String key(RDBMSType type, String name) {
        // Only the type name is upper-cased, so lookups ignore its case but not the case of the
        // database name. Example: "varchar2" on a site named X gives "X|VARCHAR2".
        return type.getName() + "|" + name.toUpperCase();
    }
}
