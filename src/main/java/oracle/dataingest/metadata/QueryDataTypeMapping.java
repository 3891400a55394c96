package oracle.dataingest.metadata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The data types of the database that a copy over a database link can carry: the built-in types,
 * not user defined types or ANYDATA.
 */
public class QueryDataTypeMapping {

    private static final Set<String> BUILT_IN_TYPES = new HashSet<String>(Arrays.asList(
        "VARCHAR2", "NVARCHAR2", "CHAR", "NCHAR", "NUMBER", "FLOAT", "BINARY_FLOAT", "BINARY_DOUBLE", "DATE",
        "RAW", "LONG", "LONG RAW", "ROWID", "UROWID", "CLOB", "NCLOB", "BLOB", "BFILE", "JSON", "BOOLEAN"));

    /**
     * True for a built-in type name, timestamps and intervals with their precision included, as
     * "TIMESTAMP(6) WITH TIME ZONE".
     */
    public boolean isOracleBuiltInDataType(String dataType) {
        if (dataType == null) {
            return false;
        }
        // The root locale keeps the upper-casing from following local case rules, and " varchar2 "
        // matches.
        String type = dataType.trim().toUpperCase(Locale.ROOT);
        // Only TIMESTAMP and INTERVAL match by prefix; any other type must match exactly, so
        // "NUMBER(10,2)" is false.
        return BUILT_IN_TYPES.contains(type) || type.startsWith("TIMESTAMP") || type.startsWith("INTERVAL");
    }
}
