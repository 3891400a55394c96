package oracle.dbtools.crest.model.design;

import java.util.Iterator;

import oracle.dbtools.crest.model.datatype.StandardDatatypeNames;
import oracle.dbtools.crest.model.design.logical.LogicalDesign;

/**
 * The logical types known to a design. It always holds the UNKNOWN type.
 */
public class LogicalDatatypeSet extends DesignObjectSet {

    public static final String UNKNOWN = "UNKNOWN"; //NOT !10n

    public LogicalDatatypeSet(LogicalDesign logicalDesign) {
        super(logicalDesign);
        setElementDescriptor(LogicalDatatype.class);
    }

    /**
     * Adds the UNKNOWN type unless there is one.
     */
    public LogicalDatatype createUnknownType() {
        // The lookup ignores case, so any type named "unknown" in some case is reused.
        LogicalDatatype unknown = getLogTypeByName(UNKNOWN);
        if (unknown == null) {
            // The id is fixed, so every set creates its UNKNOWN type with the same id.
            unknown = new LogicalDatatype("LOGDT043", UNKNOWN); //NOT !10n
            add(unknown);
        }
        return unknown;
    }

    /**
     * The type with that name, ignoring case, or null.
     */
    public LogicalDatatype getLogTypeByName(String name) {
        return (LogicalDatatype) getByName(name, false);
    }

    /**
     * The element with that name; caseSensitive false ignores case.
     */
    public DesignObject getByName(String name, boolean caseSensitive) {
        // A null name matches nothing, not even elements without a name.
        if (name == null) {
            return null;
        }
        for (Iterator it = iterator(); it.hasNext();) {
            DesignObject obj = (DesignObject) it.next();
            // The first match in iteration order is returned.
            if (caseSensitive ? name.equals(obj.getName()) : name.equalsIgnoreCase(obj.getName())) {
                return obj;
            }
        }
        return null;
    }

    /**
     * The logical type of a native type string such as "VARCHAR2(20)" on the named database
     * type, or null.
     */
    public LogicalDatatype getLogTypeByNativeType(String nativeType, String rdbmsName) {
        if (nativeType == null) {
            return null;
        }
        String name = nativeType;
        // "VARCHAR2(20)" becomes "VARCHAR2". Since pos must be above 0, a string starting with "("
        // is kept whole.
        int pos = name.indexOf('(');
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        name = StandardDatatypeNames.getUsedDatatypeName(name);
        for (Iterator it = iterator(); it.hasNext();) {
            LogicalDatatype lt = (LogicalDatatype) it.next();
            // The first logical type in the set that lists the name on that database type wins.
            if (lt.hasNativeType(name, rdbmsName)) {
                return lt;
            }
        }
        return null;
    }

    @Override
    public boolean canSort() {
        return false;
    }
}
