package oracle.dbtools.crest.model.datatype;

import java.util.Iterator;

import oracle.dbtools.crest.model.design.LogicalDatatype;
import oracle.dbtools.crest.model.design.storage.RDBMSType;
import oracle.dbtools.crest.model.persistence.LogicalDataTypesReader;

/**
 * Lookup of the native types of the system logical types, and the text form of a native type with
 * its parameters.
 */
public class StandardDatatypeNames {

    private StandardDatatypeNames() {
    }

    /**
     * The native type with that name (any case) for the database type, or null.
     */
    public static NativeDBType getNativeDBType(RDBMSType type, String name) {
        if (type == null || name == null) {
            return null;
        }
        String used = getUsedDatatypeName(name);
        // The first match in list order wins if two entries share a name.
        for (Iterator<NativeDBType> it = LogicalDataTypesReader.getSystemNativeTypes().iterator(); it.hasNext();) {
            NativeDBType nt = it.next();
            if (nt.appliesTo(type.getName()) && nt.getName().equalsIgnoreCase(used)) {
                return nt;
            }
        }
        return null;
    }

    /**
     * The logical type a native type name stands for, or null.
     */
    public static LogicalDatatype getLogicalDatatype(RDBMSType type, String name) {
        NativeDBType nt = getNativeDBType(type, name);
        return nt == null ? null : nt.getLogicalDatatype();
    }

    /**
     * The name as used for lookups: upper case with single blanks, e.g. "timestamp  with time
     * zone" gives "TIMESTAMP WITH TIME ZONE".
     */
    public static String getUsedDatatypeName(String name) {
        if (name == null) {
            return null;
        }
        // \s+ also covers tabs and line breaks, so each run becomes one blank.
        return name.trim().replaceAll("\\s+", " ").toUpperCase();
    }

    /**
     * The native type with its parameters: "VARCHAR2 (20 BYTE)", "NUMBER (10,2)",
     * "TIMESTAMP(6) WITH TIME ZONE", "INTERVAL DAY(2) TO SECOND(6)". A null or empty second
     * parameter is left out.
     */
    public static String withParameters(String name, String first, String second) {
        boolean hasSecond = second != null && !second.isEmpty();
        // A null name throws.
        String upper = name.toUpperCase();
        // Only the INTERVAL DAY form takes the second parameter, in SECOND(n).
        if (upper.startsWith("INTERVAL DAY")) { //NOT !10n
            return "INTERVAL DAY(" + first + ") TO SECOND" + (hasSecond ? "(" + second + ")" : ""); //NOT !10n
        }
        if (upper.startsWith("INTERVAL YEAR")) { //NOT !10n
            // The second parameter is ignored for INTERVAL YEAR.
            return "INTERVAL YEAR(" + first + ") TO MONTH"; //NOT !10n
        }
        if (upper.startsWith("TIMESTAMP")) { //NOT !10n
            // The rest of the name keeps its own case and text. Example: TIMESTAMP WITH TIME ZONE
            // with 6 gives TIMESTAMP(6) WITH TIME ZONE.
            return "TIMESTAMP(" + first + ")" + name.substring("TIMESTAMP".length()); //NOT !10n
        }
        // The general form puts a blank before the parenthesis, unlike the TIMESTAMP and INTERVAL
        // forms.
        return name + " (" + first + (hasSecond ? "," + second : "") + ")";
    }
}
