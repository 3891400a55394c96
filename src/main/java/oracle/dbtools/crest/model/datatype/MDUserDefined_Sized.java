/*
 * Stores a native type's size as trimmed text, with null kept as empty, and prints it through
 * StandardDatatypeNames.withParameters.
 */
package oracle.dbtools.crest.model.datatype;

/**
 * A native type with a size, such as VARCHAR2(20 BYTE).
 */
public class MDUserDefined_Sized extends AbstractDataType {

    private String size = "";

    public MDUserDefined_Sized(String name) {
        super(name);
    }

    @Override
    public String getSize() {
        return size;
    }

    @Override
    public void setSize(String size) {
        this.size = size == null ? "" : size.trim();
    }

    @Override
    public String toString() {
        // An empty or "0" size prints the bare name; "20 BYTE" on VARCHAR2 gives "VARCHAR2 (20
        // BYTE)".
        if (size.isEmpty() || "0".equals(size)) {
            return getName();
        }
        return StandardDatatypeNames.withParameters(getName(), size, null);
    }
}
