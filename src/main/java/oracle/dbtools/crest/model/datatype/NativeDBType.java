package oracle.dbtools.crest.model.datatype;

import oracle.dbtools.crest.model.design.LogicalDatatype;

/**
 * A native type of a database family ("Oracle") and the logical type it stands for.
 */
public class NativeDBType {

    /**
     * The database family, matched as a case-insensitive prefix of the full database type name.
     */
    private final String rdbms;
    private final String name;
    private final LogicalDatatype logicalDatatype;
    private final boolean hasSize;
    private final boolean hasPrecision;
    private final boolean hasScale;

    /**
     * All fields are final, so an instance never changes after construction.
     */
    public NativeDBType(String rdbms, String name, LogicalDatatype logicalDatatype, boolean hasSize, boolean hasPrecision,
            boolean hasScale) {
        this.rdbms = rdbms;
        this.name = name;
        this.logicalDatatype = logicalDatatype;
        this.hasSize = hasSize;
        this.hasPrecision = hasPrecision;
        this.hasScale = hasScale;
    }

    public String getName() {
        return name;
    }

    public LogicalDatatype getLogicalDatatype() {
        return logicalDatatype;
    }

    public boolean isHasSize() {
        return hasSize;
    }

    public boolean isHasPrecision() {
        return hasPrecision;
    }

    public boolean isHasScale() {
        return hasScale;
    }

    /**
     * True when the native type applies to the named database type, such as "Oracle Database
     * 12c".
     */
    public boolean appliesTo(String rdbmsName) {
        // This is a prefix test, so "Oracle" matches every name starting with Oracle. A null
        // family throws.
        return rdbmsName != null && rdbmsName.toUpperCase().startsWith(rdbms.toUpperCase());
    }

    @Override
    public String toString() {
        return name;
    }
}
